/*
 * Requests a payment from the server using the product, amount and ref2 extras plus the stored
 * login, then shows the QR code image whose URL the server returns. The flow runs onCreate to
 * RequestPayment to ResponsePayment, which starts a worker thread to download the bitmap, and the
 * worker reports back through mHandler with one of two message codes. The bitmap field is shared
 * by the worker, the handler and the save and share buttons. onDestroy clears the views and the
 * pending call, so late callbacks and messages become no-ops instead of touching a finished
 * screen.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QRPaymentActivity extends BaseActionBarActivity implements View.OnClickListener
{
	private final String	TAG = QRPaymentActivity.class.getSimpleName();

	private ImageView		mQRCodeView;
	private Button			mShareQRCodeButton;
	private Button			mSaveQRCodeButton;
	private ScrollView		mMainLayout;
	private RelativeLayout	mErrorMeaageLayout;

	/**
	 * Written by the download thread and read by the handler and by both buttons; onDestroy
	 * recycles it and sets it to null.
	 */
	private Bitmap			mQRCodeBitmap;

	/**
	 * A non-null value means a request is still pending and its callback should act; onDestroy
	 * cancels it and sets it to null so a late callback does nothing.
	 */
	private Call<JsonObject> mRetrofitPayment;

	private final int MSG_SUCCESS_UPDATE_BITMAP = 100;
	private final int MSG_FAIL_UPDATE_BITMAP = 101;
	private Thread mBitmapThread;
	/**
	 * Receives the download result from the worker thread so the views are changed through the
	 * handler rather than directly from that thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// mMainLayout is null only after onDestroy, so a message that arrives after the screen
			// is gone is dropped here.
			if (mMainLayout == null)
				return;

			switch (msg.what)
			{
				case MSG_SUCCESS_UPDATE_BITMAP:
				{
					// The bitmap may already be recycled if onDestroy ran between the send and
					// this message, so it is drawn only while still usable.
					if(mQRCodeBitmap != null && !mQRCodeBitmap.isRecycled())
					{
						mQRCodeView.setBackground(new BitmapDrawable(getResources(), mQRCodeBitmap));
					}

					mMainLayout.setVisibility(View.VISIBLE);
					mErrorMeaageLayout.setVisibility(View.GONE);

					DismissProgressLayout();
					mBitmapThread = null;

					break;
				}
				case MSG_FAIL_UPDATE_BITMAP:
				{
					mMainLayout.setVisibility(View.GONE);
					mErrorMeaageLayout.setVisibility(View.VISIBLE);

					DismissProgressLayout();
					mBitmapThread = null;

					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate()");

		Intent intent = getIntent();
		// Only the title gets a default; a missing product_id, amount or ref2 comes back as null
		// and is passed to the request unchanged.
		String title = intent.hasExtra("action_bar_title") ? intent.getStringExtra("action_bar_title") : "";
		String product_id = intent.getStringExtra("product_id");
		String amount = intent.getStringExtra("amount");
		String ref2 = intent.getStringExtra("ref2");

		Initialize(R.layout.activity_qr_payment, R.id.toolbar_activity_qr_payment, title);

		mMainLayout = findViewById(R.id.layout_activity_qr_payment_main);
		mQRCodeView = findViewById(R.id.img_activity_qr_payment_qrcode);
		mShareQRCodeButton = findViewById(R.id.btn_activity_qr_payment_share);
		mShareQRCodeButton.setOnClickListener(this);
		mSaveQRCodeButton = findViewById(R.id.btn_activity_qr_payment_save);
		mSaveQRCodeButton.setOnClickListener(this);

		mErrorMeaageLayout = findViewById(R.id.layout_activity_qr_payment_error_message);

		// When offline, only the error layout is shown and no request is made, so the progress
		// layout is never shown and never has to be dismissed.
		if (!Utils.IsConnectedNetwork(this))
		{
			if (mErrorMeaageLayout != null && mErrorMeaageLayout.getVisibility() != View.VISIBLE)
				mErrorMeaageLayout.setVisibility(View.VISIBLE);

			if (mMainLayout != null && mMainLayout.getVisibility() != View.GONE)
				mMainLayout.setVisibility(View.GONE);
		}
		else
		{
			ShowProgressLayout();

			RequestPayment(product_id, amount, ref2);
		}
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume()");

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause()");

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy()");

		super.onDestroy();

		if (mMainLayout != null)
		{
			mMainLayout = null;
		}

		if (mQRCodeView != null)
		{
			mQRCodeView = null;
		}

		if (mShareQRCodeButton != null)
		{
			mShareQRCodeButton.setOnClickListener(null);
			mShareQRCodeButton = null;
		}

		if (mSaveQRCodeButton != null)
		{
			mSaveQRCodeButton.setOnClickListener(null);
			mSaveQRCodeButton = null;
		}

		if (mErrorMeaageLayout != null)
		{
			mErrorMeaageLayout = null;
		}

		if (mQRCodeBitmap != null)
		{
			if (!mQRCodeBitmap.isRecycled())
				mQRCodeBitmap.recycle();

			mQRCodeBitmap = null;
		}

		// Interrupts the download thread so it does not keep running for a destroyed screen.
		if (mBitmapThread != null)
		{
			mBitmapThread.interrupt();
			mBitmapThread = null;
		}

		if (mRetrofitPayment != null)
		{
			mRetrofitPayment.cancel();
			mRetrofitPayment = null;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Regenerates the device UUID after restore.
		KaraokeDefine.GenerateDeviceUUID(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// QR 코드를 외부 디렉토리에 저장한다.
			case R.id.btn_activity_qr_payment_save:
			{
				// 파일명 : qrcode_날짜시간.png
				Date date = new Date(System.currentTimeMillis());
				// This gives names like qrcode_yyyyMMdd_HHmmss.png. A file with the same name is
				// deleted first, so it gets replaced.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss"); 
				String strNow = formatter.format(date);

				String path = GlobalDefine.GetRootDirectory();
				// The timestamp has one-second resolution, so two saves in the same second produce
				// the same name.
				String fileName = path + File.separator + "qrcode_" + strNow + ".png";
				File file = new File(fileName);
				if (file.exists())
				{
					file.delete();
				}

				try (FileOutputStream out = new FileOutputStream(file))
				{
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					mQRCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();

					ShowToastMessage(String.format(getString(R.string.toast_msg_save_qr_code_success), fileName));

					// 갤러리를 리프레시 시킨다.
					Uri uri = Uri.fromFile(new File(fileName));
					// Asks the media scanner to index the new file so it shows up in the gallery.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ShowToastMessage(R.string.toast_msg_save_qr_code_fail);
				}

				break;
			}
			// QR 코드를 내부 디렉토리에 저장 후 공유 기능을 이용한다.
			case R.id.btn_activity_qr_payment_share:
			{
				// 내부 디렉토리에 저장한다.
				String fileName = GlobalDefine.GetInternalDataDirectory(this) + File.separator + "share.png";
				File file = new File(fileName);

				if (file.exists())
				{
					file.delete();
				}

				try (FileOutputStream out = new FileOutputStream(file))
				{
					// If compression fails, break leaves the switch without sharing;
					// try-with-resources still closes the stream.
					if (!mQRCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
						break;
					out.flush();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					break;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Android 7.0 (Nougat) 이상에서는 FileProvider URI 와 읽기 권한 플래그로 파일을 공유한다.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The authority must match a FileProvider declared for this package, otherwise
					// getUriForFile throws and the share fails.
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
						getPackageName() + ".fileprovider", file));
				}
				else
				{
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
				}

				intent.setType("image/png");
				startActivity(Intent.createChooser(intent, getString(R.string.activity_share_qrcode_title)));

				break;
			}
		}
	}

	/**
	 * Sends the payment parameters together with the login ID, password and account type held by
	 * GlobalDefine, and stores the call so onDestroy can cancel it.
	 */
	private void RequestPayment(String product_id, String amount, String ref2)
	{
		HashMap<String, String> param = new HashMap<>();
		param.put("productid", product_id);
		param.put("amount", amount);
		param.put("ref2", ref2);
		param.put("id", GlobalDefine.GetLoginID());
		param.put("pw", GlobalDefine.GetLoginPassword());
		param.put("account_type", GlobalDefine.GetLoginAccountType());

		RetrofitAPIService api = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
		mRetrofitPayment = api.GetPayment(param);
		mRetrofitPayment.enqueue(new Callback<JsonObject>()
		{
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				// mRetrofitPayment is null only if onDestroy already cancelled the request, so the
				// response is ignored in that case.
				if (mRetrofitPayment != null)
				{
					JsonObject jsonObject = response.body();
					if (jsonObject != null)
					{
						ResponsePayment(response.body());
					}
					else
					{
						ResponsePayment(null);
					}
				}

				mRetrofitPayment = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				// A failure after cancellation is likewise skipped; ResponsePayment(null) shows
				// the unknown-error toast and finishes.
				if (mRetrofitPayment != null && t != null)
				{
					ResponsePayment(null);
				}

				mRetrofitPayment = null;
			}
		});
	}

	/**
	 * Only a "success" result keeps the screen open and starts the download; every other result, a
	 * null response or a parsing exception shows a toast and calls finish().
	 */
	public void ResponsePayment(JsonObject response)
	{
		if (response != null)
		{
			try
			{
				// If the "result" key is missing, get returns null and the call throws, which is
				// handled by the catch below as an unknown error.
				String result = response.get("result").getAsString();
				if (result.equals("success"))
				{
					mQRCodeView.setVisibility(View.VISIBLE);

					// QR 코드 다운로드 후 출력 (mQRCodeView)
					JsonObject jsonContent = response.getAsJsonObject("content");
					// "payment_redirect" holds the URL of the QR image; a missing "content" or
					// missing key throws and ends in the unknown-error path.
					final String qrCodeImageURL =  jsonContent.get("payment_redirect").getAsString();

					mBitmapThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// Runs on the worker thread, so the network download does not block
							// the UI; the result is stored in the shared field before the handler
							// is signalled.
							mQRCodeBitmap = Utils.GetBitmapFromURL(qrCodeImageURL);

							if(mQRCodeBitmap != null && !mQRCodeBitmap.isRecycled())
							{
								// A null or recycled result sends the fail code, so the error
								// layout replaces the main layout.
								mHandler.sendEmptyMessage(MSG_SUCCESS_UPDATE_BITMAP);
							}
							else
							{
								mHandler.sendEmptyMessage(MSG_FAIL_UPDATE_BITMAP);
							}
						}
					});
					mBitmapThread.start();
				}
				else
				{
					// 메시지 출력
					if (result.equals("payment_id_error"))
					{
						ShowToastMessage(R.string.toast_msg_payment_fail_payment_id_error);
						finish();
					}
					else if (result.equals("already_used_payment"))
					{
						ShowToastMessage(R.string.toast_msg_payment_fail_already_used_payment);
						finish();
					}
					else if (result.equals("invalid_sale_date_error"))
					{
						ShowToastMessage(R.string.toast_msg_payment_fail_invalid_sale_date_error);
						finish();
					}
					else
					{
						ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
						finish();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();

				ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
				finish();
			}
		}
		else
		{
			ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
			finish();
		}
	}
}
