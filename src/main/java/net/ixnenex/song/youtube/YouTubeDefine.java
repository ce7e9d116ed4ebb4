/*
 * Builds YouTube thumbnail paths and resolves a video URL into playable streams off the main
 * thread. GetYouTubeStream creates a YouTubeStreamTask and starts it on the shared thread pool.
 * The task asks the NewPipe extractor for StreamInfo in doInBackground and keeps either the HLS
 * URL of a live stream or the video stream list of a regular video. It then reports to the
 * YouTubeStreamListener on the main thread. StopTask drops the listener and results, so a fetch
 * that finishes afterwards reports nothing.
 */
package net.ixnenex.song.youtube;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class YouTubeDefine {
	private static final String YOUTUBE_THUMBNAIL_PREFIX = "https://img.youtube.com/vi/";
	private static final String YOUTUBE_THUMBNAIL_POSTFIX = "/sddefault.jpg";
	private static final String YOUTUBE_LIVE_THUMBNAIL_POSTFIX = "/sddefault_live.jpg";
	public static final String YOUTUBE_LINK = "http://youtube.com/watch?v=";
	

	public static final int ITAG_144_MP4 = 91;
	public static final int ITAG_144_3GP = 17;
	public static final int ITAG_240_MP4 = 92;
	public static final int ITAG_240_3GP = 36;
	public static final int ITAG_360_MP4_1 = 18;
	public static final int ITAG_360_MP4_2 = 93;
	public static final int ITAG_360_WEBM = 43;
	public static final int ITAG_480 = 94;
	public static final int ITAG_720_MP4_1 = 22;
	public static final int ITAG_720_MP4_2 = 95;

	public static final int QUALITY_CHECK_LIST[] = {
			ITAG_720_MP4_1, //US : 1
			ITAG_720_MP4_2, //US : 2
			ITAG_480,       //US : 3
			ITAG_360_MP4_1, //US : 4
			ITAG_360_MP4_2, //US : 5
			ITAG_360_WEBM,  //US : 6
			ITAG_240_MP4, 	//US : 7
			ITAG_240_3GP, 	//US : 8
			ITAG_144_MP4, 	//US : 9
			ITAG_144_3GP, 	//US : 10
	};

	public interface YouTubeStreamListener {
		/**
		 * Called at most once per task, on the main thread from onPostExecute, and never after
		 * StopTask has run.
		 */
		public void onResult(final int resultCode, final List<VideoStream> videoStreamList, final String liveUrl);
	}

	/**
	 * Joins the prefix, the key and the non-live postfix without checking the key; by Java string
	 * concatenation a null key puts the text null between them.
	 */
	public static String GetYouTubeThumbnailPath(final String youTubeKey) {
		return YOUTUBE_THUMBNAIL_PREFIX + youTubeKey +
				YOUTUBE_THUMBNAIL_POSTFIX;
	}


	public static class YouTubeStreamTask extends AsyncTask<Void, Void, Void> {
		private Context mContext;
		private String mUrl;
		private String mLiveUrl;
		private YouTubeStreamListener mListener;
		/**
		 * Starts empty, so a failed fetch, or a stream type that is neither live nor video, leaves
		 * an empty non-null list that onPostExecute treats as failure.
		 */
		private List<VideoStream> mVideoStreamList;

		public YouTubeStreamTask(final Context context, final String YouTubeKeyUrl, final YouTubeStreamListener listener) {
			mContext = context;
			mUrl = YouTubeKeyUrl;
			mListener = listener;
			mVideoStreamList = new ArrayList<VideoStream>();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// Blocking network extraction. IOException and ExtractionException are only
				// printed, which leaves both results unset, so the listener gets -1.
				StreamInfo streamInfo = StreamInfo.getInfo(mUrl);
				if(streamInfo.getStreamType() == StreamType.LIVE_STREAM) { //라이브 스트리밍인 경우
					mLiveUrl = streamInfo.getHlsUrl();
				}else if(streamInfo.getStreamType() == StreamType.VIDEO_STREAM){ //일반적인 동영상 스트리밍의 경우
					mVideoStreamList = streamInfo.getVideoStreams();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ExtractionException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A listener that was passed as null, or cleared by StopTask, means the result is
			// dropped silently.
			if(mListener != null) {
				// Success means a non-empty video list or a live URL. Code 0 carries them, and every
				// other case sends -1 with nulls.
				if((mVideoStreamList != null && mVideoStreamList.size() > 0) || (mLiveUrl != null && mLiveUrl.length() > 0)) {
					mListener.onResult(0, mVideoStreamList, mLiveUrl);
				}else {
					mListener.onResult(-1, null, null);
				}
			}
		}

		/**
		 * Does not cancel the background fetch; it only clears references, so a fetch that
		 * completes later reaches onPostExecute with no listener.
		 */
		public void StopTask() {
			mContext = null;
			mListener = null;
			mUrl = null;
			if(mVideoStreamList != null) {
				mVideoStreamList.clear();
				mVideoStreamList = null;
			}
			mVideoStreamList = null;
			mLiveUrl = null;
		}
	}

	public static YouTubeDefine.YouTubeStreamTask GetYouTubeStream(final Context context, final String videoUrl, final YouTubeDefine.YouTubeStreamListener listener) {
		YouTubeDefine.YouTubeStreamTask task = new YouTubeDefine.YouTubeStreamTask(context, videoUrl, listener);
		// The thread pool lets several fetches run in parallel instead of queuing on the serial
		// executor; like any AsyncTask, it must be started from the main thread.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

}
