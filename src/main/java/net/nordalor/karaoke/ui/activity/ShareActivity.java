/*
 * Shows a QR code that encodes the share URL for the logged-in ID and offers two ways to pass it
 * on through the system share chooser. onCreate looks up the views, feeds the URL into the QR view
 * and makes this activity the click listener for both buttons. onClick then either sends the URL
 * as text or writes the QR bitmap to a PNG in the internal data directory and sends that file as a
 * stream.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.view.QRCodeView;

public class ShareActivity extends BaseActionBarActivity implements View.OnClickListener {

	private final String TAG = ShareActivity.class.getSimpleName();

	private QRCodeView mQRCodeView;
	private Button mLinkShareButton;
	private Button mQRCodeShareButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		Initialize(R.layout.activity_share, R.id.toolbar_activity_share, R.string.activity_share_title);

		mQRCodeView = findViewById(R.id.img_activity_share_qrcode);
		// The URL is built here from the current login ID, and the link button rebuilds it the
		// same way, so both shares carry the same address while the ID stays unchanged.
		mQRCodeView.SetQRCodeData(GlobalDefine.GetShareURL(GlobalDefine.GetLoginID()));

		mLinkShareButton = findViewById(R.id.btn_activity_share_link);
		mLinkShareButton.setOnClickListener(this);

		mQRCodeShareButton = findViewById(R.id.btn_activity_share_qrcode);
		mQRCodeShareButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();

		if (mQRCodeView != null) {
			mQRCodeView.DestoryValues();
			mQRCodeView = null;
		}

		if (mLinkShareButton != null) {
			mLinkShareButton.setOnClickListener(null);
			mLinkShareButton = null;
		}

		if (mQRCodeShareButton != null) {
			mQRCodeShareButton.setOnClickListener(null);
			mQRCodeShareButton = null;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_activity_share_link: {
				String dialog_title = getString(R.string.activity_share_link_title);

				Intent sharing_intent = new Intent(android.content.Intent.ACTION_SEND);
				sharing_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The URL is inserted into the message resource with String.format, so that
				// resource needs one string placeholder to receive it.
				sharing_intent.putExtra(android.content.Intent.EXTRA_TEXT,
						String.format(getString(R.string.activity_share_link_message), GlobalDefine.GetShareURL(GlobalDefine.GetLoginID())));
				sharing_intent.setType("text/plain");
				startActivity(Intent.createChooser(sharing_intent, dialog_title));
			} break;

			case R.id.btn_activity_share_qrcode: {
				Bitmap bitmap = mQRCodeView.GetQRCodeBitmap();
				// The image always goes to the same share.png path, and any earlier file there is
				// deleted first, so each tap replaces the previous image.
				String shard_image_path = GlobalDefine.GetInternalDataDirectory(this) + File.separator + "share.png";

				File shard_image_file = new File(shard_image_path);
				if (shard_image_file.exists()) {
					shard_image_file.delete();
				}

				try (OutputStream save_file_stream = new FileOutputStream(shard_image_file)) {
					// PNG is lossless, so the quality value of 100 has no effect; if compress
					// reports failure the method returns without sharing, and try-with-resources
					// still closes the stream.
					boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, save_file_stream);
					save_file_stream.flush();
					if (!saved) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				Intent sharing_intent = new Intent(android.content.Intent.ACTION_SEND);
				sharing_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= 24) {
					sharing_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sharing_intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", shard_image_file));
				} else {
					File share_image_file = new File(shard_image_path);
					Uri shard_image_uri = Uri.fromFile(share_image_file);
					sharing_intent.putExtra(Intent.EXTRA_STREAM, shard_image_uri);
				}
				sharing_intent.setType("image/png");
				startActivity(Intent.createChooser(sharing_intent, getString(R.string.activity_share_qrcode_title)));
			} break;

			default: break;
		}
	}
}
