/*
 * Renders a string as a QR code image on a worker thread and shows it as this view's background.
 * SetQRCodeData encodes the data with ZXing, replaces the shared bitmap field, then messages the
 * handler. The handler runs on the looper of the thread that built the view and applies that
 * bitmap. DestoryValues recycles the bitmap and clears the context.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class QRCodeView extends ImageView {
    /**
     * Edge length in pixels used by the one-argument overload, giving a square 500 by 500 image.
     */
    private final int QR_DEFAULT_SIZE = 500;
    private Context mContext = null;

    private Bitmap mQRCodeBitmap;

    private Thread mBitmapThread;
    private final int MSG_UPDATE_BITMAP = 100;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_BITMAP) {
                // A null or recycled bitmap, or a view already destroyed, leaves the current
                // background unchanged.
                if (mContext != null && mQRCodeBitmap != null && !mQRCodeBitmap.isRecycled()) {
                    setBackground(new BitmapDrawable(mContext.getResources(), mQRCodeBitmap));
                }

                mBitmapThread = null;
            }
        }
    };

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public void SetQRCodeData(String data) {
        SetQRCodeData(data, QR_DEFAULT_SIZE);
    }

    public void SetQRCodeData(final String data, final int qrImageSize) {
        mBitmapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

                try {
                    BitMatrix bitMatrix = multiFormatWriter.encode(data, BarcodeFormat.QR_CODE, qrImageSize, qrImageSize);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

                    // The old bitmap is recycled only once encoding has succeeded; if encode
                    // throws, the previous bitmap stays and is simply re-applied.
                    if (mQRCodeBitmap != null) {
                        if (!mQRCodeBitmap.isRecycled()) {
                            mQRCodeBitmap.recycle();
                        }

                        mQRCodeBitmap = null;
                    }

                    mQRCodeBitmap = barcodeEncoder.createBitmap(bitMatrix);
                } catch (Exception e) {
                    // doNothing
                }

                // Sent on success and failure alike, so the handler always runs and clears
                // mBitmapThread.
                mHandler.sendEmptyMessage(MSG_UPDATE_BITMAP);
            }
        });

        mBitmapThread.start();
    }

    public Bitmap GetQRCodeBitmap() {
        return mQRCodeBitmap;
    }

    /**
     * Any update message still pending after this call changes nothing, since mContext is null.
     */
    public void DestoryValues() {
        if (mQRCodeBitmap != null) {
            if (!mQRCodeBitmap.isRecycled()) mQRCodeBitmap.recycle();

            mQRCodeBitmap = null;
        }

        mContext = null;
    }
}
