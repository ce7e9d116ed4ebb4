/*
 * Displays one PDF, taken either from an absolute file path or from an app asset name in the
 * launching intent, with the toolbar titled from another extra. ShowPDFFile builds the load
 * request from whichever source is set and opens at mPageNumber, which onPageChanged keeps
 * current. When a file load fails, mErrorListener schedules ShowPDFFile again a second later, up
 * to MAX_RETRY times, before giving up. After a load, the document's metadata and bookmark tree
 * are written to the log.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;

public class PDFViewerActivity extends BaseActionBarActivity implements OnPageChangeListener, OnLoadCompleteListener
{

	private final String TAG = "PDFViewerActivity";

	/**
	 * Number of delayed retries allowed; with 5, the sixth error ends the activity.
	 */
	private static final int MAX_RETRY = 5;

	private int mRetryCount;
	/**
	 * Last page shown, so a retry reopens the document where the reader was.
	 */
	private int mPageNumber;
	private String mPDFFilePath;
	private String mPDFFileName;
	private PDFView mPDFView;

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : Lifecycle
	/**************************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		// Activity 구동 파라미터 가져오기
		Intent intent = getIntent();

		// Component Initialize
		Initialize(R.layout.activity_pdfviewer, R.id.toolbar_activity_pdfviewer, intent.hasExtra("action_bar_title") ? intent.getStringExtra("action_bar_title") : "");
		mRetryCount = 0;
		mPageNumber = 0;

		mPDFView = findViewById(R.id.pdfView_activity_pdfviewer);
		// A file path takes precedence when both extras are present; with neither, both fields
		// stay null, ShowPDFFile loads nothing, and the view stays empty.
		if (intent.hasExtra("pdf_file_path") == true)
		{
			// PDF 파일 절대경로를 가지고 있을 경우
			mPDFFilePath = intent.getStringExtra("pdf_file_path");
			mPDFFileName = null;
		}
		else if (intent.hasExtra("pdf_file_name") == true)
		{
			// PDF 파일이름을 가지고 있을 경우
			mPDFFileName = intent.getStringExtra("pdf_file_name");
			mPDFFilePath = null;
		}

		// Display PDF
		ShowPDFFile();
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

		// Component Clear
		if (mPDFView != null)
		{
			// A pending retry checks this field, so nulling it here stops retries once the
			// activity is destroyed.
			mPDFView = null;
		}
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : PDFView Listener Method
	/**************************************************************************************************/
	@Override
	public void loadComplete(int nbPages)
	{
		// Runs once the document has loaded; logs its metadata and then the bookmark tree,
		// starting with one dash for top-level entries.
		PdfDocument.Meta meta = mPDFView.getDocumentMeta();
		Log.e(TAG, "title = " + meta.getTitle());
		Log.e(TAG, "author = " + meta.getAuthor());
		Log.e(TAG, "subject = " + meta.getSubject());
		Log.e(TAG, "keywords = " + meta.getKeywords());
		Log.e(TAG, "creator = " + meta.getCreator());
		Log.e(TAG, "producer = " + meta.getProducer());
		Log.e(TAG, "creationDate = " + meta.getCreationDate());
		Log.e(TAG, "modDate = " + meta.getModDate());

		printBookmarksTree(mPDFView.getTableOfContents(), "-");
	}

	@Override
	public void onPageChanged(int page, int pageCount)
	{
		mPageNumber = page;
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Public Method : 
	/**************************************************************************************************/
	public void ShowPDFFile()
	{
		// Both sources open at mPageNumber and report page changes and load completion to this
		// activity; only the file branch registers mErrorListener, so the retry logic applies to
		// file loads.
		if (mPDFFilePath != null && mPDFFilePath.length() > 0)
		{
			// PDF 파일 절대경로를 가지고 있을 경우
			mPDFView.fromFile(new File(mPDFFilePath))
					.defaultPage(mPageNumber)
					.onPageChange(this)
					.enableAnnotationRendering(true)
					.onLoad(this)
					.onError(mErrorListener)
					.scrollHandle(new DefaultScrollHandle(this))
					.load();
		}
		else if (mPDFFileName != null && mPDFFileName.length() > 0)
		{
			// PDF 파일이름을 가지고 있을 경우
			mPDFView.fromAsset(mPDFFileName)
					.defaultPage(mPageNumber)
					.onPageChange(this)
					.enableAnnotationRendering(true)
					.onLoad(this)
					.scrollHandle(new DefaultScrollHandle(this))
					.load();
		}
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : OnErrorListener Method
	/**************************************************************************************************/
	OnErrorListener mErrorListener = new OnErrorListener()
	{

		@Override
		public void onError(Throwable t)
		{
			t.printStackTrace();

			// mRetryCount is set only in onCreate, so the limit covers the activity's whole life:
			// errors one to five each schedule a reload 1000 ms later, and the sixth shows a toast
			// and finishes.
			if (mRetryCount >= MAX_RETRY)
			{
				Toast.makeText(getApplicationContext(), "PDF error", Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				mRetryCount++;
				new Handler().postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						// Skips the reload if onDestroy has already cleared the view.
						if (mPDFView != null)
						{
							ShowPDFFile();
						}
					}
				}, 1000);
			}
		}
	};

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Private Method : 
	/**************************************************************************************************/
	private void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep)
	{
		// Walks the bookmarks depth first, adding one dash per level, so a top entry logs as "-
		// title, p 0" and its child as "-- title, p 2".
		for (PdfDocument.Bookmark b : tree)
		{
			Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));
			if (b.hasChildren())
			{
				printBookmarksTree(b.getChildren(), sep + "-");
			}
		}
	}

}
