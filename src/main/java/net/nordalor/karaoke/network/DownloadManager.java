/*
 * Downloads files over HTTP in the background: single files, the song database and its companion
 * files, song files and background movie files, each on its own AsyncTask. The static factory
 * methods start a task on AsyncTask.THREAD_POOL_EXECUTOR and return it, so the caller can later
 * call StopTask on it. Each doInBackground follows the same order. It checks the network and the
 * stop flags, asks FileDownloader for the remote size, and checks free space. It then downloads
 * into the temp directory, with the task itself passed as FileDownloader's progress and cancel
 * listener, and moves or copies the result into place. Every outcome is stored in a Result that
 * onPostExecute hands to the listener on the UI thread.
 */
package net.nordalor.karaoke.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.data.DownloadFileData;
import net.nordalor.karaoke.data.FavoriteSongData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;

public class DownloadManager 
{
	/**
	 * Size threshold applied to remote lengths from FileDownloader.GetFileLengthFromURL.
	 * DownloadFileTask rejects only sizes below it, so exactly 4000 passes. The other tasks keep
	 * only sizes strictly above it.
	 */
	public static final int MIN_DOWNLOAD_SONG_FILE_SIZE = 4000; //다운로드 파일로 인정하는 최소 사이즈
	
	/**
	 * Progress values come from onProgressUpdate on the UI thread as percentages clamped to 100.
	 * The result callback fires once from onPostExecute.
	 */
	public interface OnDownloadEssentialFileListener 
	{
		public void OnDownloadEssentialFileProgress(int progress);
		public void OnDownloadEssentialFileResult(Result result);
	}
	
	/**
	 * afterOperation is not read by the task; it is stored and passed back unchanged with the
	 * result. downloadPlaySongData is the task's own clone, not the caller's object.
	 */
	public interface OnDownloadSongFileListener 
	{
		public void OnDownloadSongFileProgress(SongInfo downloadSongInfo, int progress);
		public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData downloadPlaySongData);
	}

	/**
	 * Same callback shape as OnDownloadEssentialFileListener, used by
	 * DownloadEssentialBackgroundMovieFileTask. Progress here may repeat the same value, because
	 * that task forwards every update.
	 */
	public interface OnDownloadEssentialBackgroundMovieFileListener 
	{
		public void OnDownloadEssentialFileProgress(int progress);
		public void OnDownloadEssentialFileResult(Result result);
	}

	/**
	 * Used by DownloadFileTask. Its progress callback is invoked straight from FileDownloader's
	 * progress callback rather than through publishProgress.
	 */
	public interface OnDownloadFileListener 
	{
		public void OnDownloadFileProgress(int progress);
		public void OnDownloadFileResult(Result result);
	}
	
	/**
	 * Because of the thread-pool executor, several tasks started here can run in parallel rather
	 * than queuing on AsyncTask's serial executor. The passed list is held by reference and is
	 * trimmed by the task.
	 */
	public static DownloadEssentialFileTask DownloadEssentialFile(Context context, ArrayList<DownloadFileData> downloadFileDataList, OnDownloadEssentialFileListener listener)
	{
		DownloadEssentialFileTask downloadESTask = new DownloadEssentialFileTask(context, downloadFileDataList, listener);
		downloadESTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		return downloadESTask;
	}

	/**
	 * Keep the returned task to query GetDownloadSongNumber or GetLatestDownloadPercent, or to
	 * stop it with StopTask.
	 */
	public static DownloadSongFileTask DownloadSongFile(Context context, int afterOperation, PlaySongData downloadPlaySongData, String downloadFolderPath, OnDownloadSongFileListener listener)
	{
		DownloadSongFileTask downloadSongTask = new DownloadSongFileTask(context, afterOperation, downloadPlaySongData, downloadFolderPath, listener);
		downloadSongTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		return downloadSongTask;
	}

	/**
	 * sourceFilePath is the remote location given to FileDownloader. The file ends up at
	 * destFolderPath/fileName after a stop in the temp directory.
	 */
	public static DownloadFileTask DownloadFile(Context context, String sourceFilePath, String destFolderPath, String fileName, OnDownloadFileListener listener)
	{
		DownloadFileTask downloadFileTask = new DownloadFileTask(context, sourceFilePath, destFolderPath, fileName, listener);
		downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		return downloadFileTask;
	}

	
	public static DownloadEssentialBackgroundMovieFileTask DownloadEssentialBackgroundMovieFile(Context context, ArrayList<DownloadFileData> downloadFileDataList, OnDownloadEssentialBackgroundMovieFileListener listener)
	{
		DownloadEssentialBackgroundMovieFileTask downloadEssentialBackgroundMovieFileTask = new DownloadEssentialBackgroundMovieFileTask(context, downloadFileDataList, listener);
		downloadEssentialBackgroundMovieFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		return downloadEssentialBackgroundMovieFileTask;
	}

	/**
	 * Downloads one file to a fixed destination. Any existing file there is deleted first. The
	 * transfer goes into the temp directory and is then copied over.
	 */
	public static class DownloadFileTask extends AsyncTask<Void, Integer, Void> implements FileDownloader.OnDownloadListener 
	{
		private final String TAG = "DownloadFileTask";

		private Context mContext;
		private OnDownloadFileListener mListener;
		private Result mResult;
		/**
		 * Set by StopTask from the caller's thread and read between steps in doInBackground.
		 * FileDownloader reads it through IsCanceled.
		 */
		private boolean mIsCanceled;

		private String mSourceFilePath;
		private String mDestFolderPath;
		private String mFileName;

		public DownloadFileTask(Context context, String sourceFilePath, String destFolderPath, String fileName, OnDownloadFileListener listener)
		{
			mContext = context;
			mListener = listener;
			mSourceFilePath = sourceFilePath;
			mDestFolderPath = destFolderPath;
			mFileName = fileName;
		}

		@Override
		protected void onPreExecute() 
		{
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			Log.i(TAG, "doInBackground() start");

			// Result code 0 is the default if nothing below overwrites it. The stop flag is
			// cleared here, at the start of doInBackground.
			mResult = new Result(0, null);
			mIsCanceled = false;

			File temp = new File(mDestFolderPath);
			if (!temp.exists()) 
			{
				temp.mkdirs();
			}

			// The old destination file is deleted before any check. A run that later fails on
			// network, size or space therefore still leaves no file at the destination.
			temp = new File(mDestFolderPath + File.separator + mFileName);
			if (temp.exists()) 
			{
				temp.delete();
			}

			// Network and stop checks are repeated before each blocking step: the size query, the
			// space check and the transfer. Each failure stores 7 for no network or -2 for a stop
			// and returns early.
			if(Utils.IsConnectedNetwork(mContext) == false)
			{
				mResult = new Result(7, null);
				return null;
			}

			if (mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted())
			{
				mResult = new Result(-2, null);
				return null;
			}

			// A size below the threshold, including an error value such as a negative length,
			// stores code 4 and stops before anything is downloaded.
			long fileSize = FileDownloader.GetFileLengthFromURL(mContext, mSourceFilePath, false);
			if (fileSize < MIN_DOWNLOAD_SONG_FILE_SIZE) 
			{
				mResult = new Result(4, null);
				return null;
			}

			if (GlobalDefine.IsDebugMode()) 
			{
				Log.i(TAG, "doInBackground() size : " + fileSize);
			}

			temp = new File(GlobalDefine.GetTempDirectory(mContext));
			if (!temp.exists()) 
			{
				temp.mkdirs();
			}

			if (Utils.IsConnectedNetwork(mContext) == false)
			{
				mResult = new Result(7, null);
				return null;
			}

			if (mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted()) 
			{
				mResult = new Result(-2, null);
				return null;
			}

			// Free space is measured on the destination volume with a 104857600-byte (100 MiB)
			// margin. For example, a 5,000,000-byte file needs 109,857,600 bytes available, or the
			// result is code 3 carrying that needed size as a Long.
			long cachedDir = Utils.GetAvailableSpaceSize(new File(mDestFolderPath));
			long neededSize = (fileSize + 104857600L);
			if (cachedDir < neededSize) 
			{
				mResult = new Result(3, new Long(neededSize));
				return null;
			}

			if (Utils.IsConnectedNetwork(mContext) == false)
			{
				mResult = new Result(7, null);
				return null;
			}

			if (mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted()) 
			{
				mResult = new Result(-2, null);
				return null;
			}

			// -1이 리턴되면 성공
			int ret = FileDownloader.DownloadFile(mContext, mSourceFilePath, GlobalDefine.GetTempDirectory(mContext) + File.separator + mFileName, false, false, this);

			// On success (-1) the temp copy is copied to the destination and then deleted. Code 3
			// from the downloader carries only the 100 MiB margin as its payload. Every other code
			// is passed through with no payload.
			if (ret == -1) 
			{
				String fromFilePath = GlobalDefine.GetTempDirectory(mContext) + File.separator + mFileName;
				String toFilePath = mDestFolderPath + File.separator + mFileName;
				Utils.CopyFile(fromFilePath, toFilePath);

				// Only this file is removed from the temp directory.
				new File(fromFilePath).delete();

				Log.i(TAG, "doInBackground() end");
				mResult = new Result(-1, null);

			}
			else if (ret == 3) 
			{
				mResult = new Result(ret, new Long(104857600L));
			}
			else 
			{
				mResult = new Result(ret, null);
			}

			return null;
		}

		/**
		 * Left empty because this task never calls publishProgress; progress reaches the listener
		 * through OnProgress instead.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) 
		{

		}
		@Override
		protected void onPostExecute(Void result)
		{
			// With no listener the result is dropped. A set stop flag replaces whatever
			// doInBackground stored with -2.
			if (mListener != null)
			{
				if(true == mIsCanceled)
				{
					mResult = new Result(-2, null);
				}

				// 파일다운완료시 호출되는 함수 호출
				mListener.OnDownloadFileResult(mResult);
			}
		}

		/**
		 * cancel(true) is only requested while the task is not FINISHED. The flag is set in every
		 * case, so FileDownloader and the checks in doInBackground see it.
		 */
		public void StopTask() 
		{
			Log.i(TAG, "StopTask()");
			if (getStatus() != Status.FINISHED)
			{
				cancel(true);
			}
			mIsCanceled = true;
		}

		/**
		 * Called by FileDownloader during DownloadFile with the percentage of this single file,
		 * forwarded unchanged.
		 */
		@Override
		public void OnProgress(int progress)
		{
			if(null != mListener)
			{
				mListener.OnDownloadFileProgress(progress);
			}
		}

		@Override
		public void OnComplete(int result) 
		{
		}

		/**
		 * Lets FileDownloader see a StopTask request through the OnDownloadListener interface.
		 */
		@Override
		public boolean IsCanceled()
		{
			return mIsCanceled;
		}
	}
	
	/**
	 * Sizes every entry of a file list, drops entries too small to count, and checks space for the
	 * total. It then downloads each entry into temp and installs it according to its file name.
	 * The whole temp directory is deleted on every exit path.
	 */
	public static class DownloadEssentialFileTask extends AsyncTask<Void, Integer, Void> implements FileDownloader.OnDownloadListener
	{

		private final String TAG = "DownloadESFileTask";

		private Context mContext;
		private OnDownloadEssentialFileListener mListener;

		private Result mResult;
		private boolean mIsCanceled;

		private ArrayList<DownloadFileData> mDownloadFileDataList;

		/**
		 * mTotalDownloadFileSize is the sum of the kept entries' remote sizes. mDownloadedFileSize
		 * is the sum of the entries already attempted. mCurrentDownloadingFileSize is the size of
		 * the entry in flight; OnProgress combines all three into one overall percentage.
		 */
		private long mTotalDownloadFileSize;
		private long mDownloadedFileSize;
		private long mCurrentDownloadingFileSize;
		/**
		 * Registration dates of the db entry and the thumbnail zip, captured while sizing. They
		 * are written to GlobalDefine only after that file is installed.
		 */
		private long mDBUpdateDate; 
		private long mThumbnailUpdateDate;
		private int mLatestProgress;

		public DownloadEssentialFileTask(Context context, ArrayList<DownloadFileData> downloadFileDataList, OnDownloadEssentialFileListener listener) 
		{
			mContext = context;
			mListener = listener;
			mDownloadFileDataList = downloadFileDataList;

			mTotalDownloadFileSize = 0;
			mDownloadedFileSize = 0;
			mCurrentDownloadingFileSize = 0;
		}

		@Override
		protected void onPreExecute() 
		{
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			mResult = new Result(0, null);
			mIsCanceled = false;
			// Starting below 0 makes the first publishProgress(0) pass the strictly-increasing
			// test in onProgressUpdate.
			mLatestProgress = -1;
			this.publishProgress(0);

			File temp = new File(GlobalDefine.GetTempDirectory(mContext));
			if(false == temp.exists()) 
			{
				temp.mkdirs();
			}

			//네트워크 확인
			if (Utils.IsConnectedNetwork(mContext) == false) 
			{
				mResult = new Result(7, null);
				// Unlike DownloadFileTask, this task removes the entire temp directory, not only
				// its own files, on every early return and at the end.
				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}
			//Download할 Essential파일들의 url정보 보내고, 서버로부터 파일들의 size 조회함.

			if (mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted())
			{
				mResult = new Result(-2, null);
				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}
			//다운받을 총 파일사이즈 구하기. (DB-DB사이즈, MOVIE-각 사이즈총합)
			for(int i=0; i < mDownloadFileDataList.size();){
				if (null != mDownloadFileDataList && mDownloadFileDataList.size() > 0) 
				{
					DownloadFileData downloadFileData = mDownloadFileDataList.get(i);
					long size = FileDownloader.GetFileLengthFromURL(mContext, downloadFileData.GetDownloadFileURL(), true);
					if (size > MIN_DOWNLOAD_SONG_FILE_SIZE) 
					{
						mTotalDownloadFileSize += size;
						downloadFileData.SetFileSize(size);

						if (null != downloadFileData.GetFileName()) 
						{
							// File names ending in "db" set the database date. Zip names
							// containing "thumbnail" set the thumbnail date. If several entries
							// match, the last one wins.
							if (downloadFileData.GetFileName().endsWith("db")) 
							{
								mDBUpdateDate = downloadFileData.GetRegDate();
							}
							else if (downloadFileData.GetFileName().endsWith("zip") && downloadFileData.GetFileName().contains("thumbnail")) 
							{
								mThumbnailUpdateDate = downloadFileData.GetRegDate();
							}

						}

						i++;
					}
					else{
						mDownloadFileDataList.remove(i);
					}
				}
			}

			// Nothing downloadable is left. The result is -1 if movie files and the song DB
			// already exist locally, and 5 otherwise.
			if (mTotalDownloadFileSize <= 0) 
			{
				if (false == GlobalDefine.HasMovieFiles(mContext) || false == GlobalDefine.HasSongDBFile(mContext))
				{
					mResult = new Result(5, null);
				}
				else
				{
					mResult = new Result(-1, null);
				}

				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}

			if (Utils.IsConnectedNetwork(mContext) == false) {
				mResult = new Result(7, null);
				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}

			if (mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted())
			{
				mResult = new Result(-2, null);
				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}

			//저장 공간 확인
			long cacheSize = Utils.GetAvailableSpaceSize(temp);
			long neededSize = (mTotalDownloadFileSize + 104857600L);
			if (cacheSize < neededSize) 
			{
				mResult = new Result(3, new Long(neededSize));
				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}

			if (Utils.IsConnectedNetwork(mContext) == false) {
				mResult = new Result(7, null);
				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}
			if (mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted())
			{
				mResult = new Result(-2, null);
				Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
				return null;
			}

			File movieFolder = new File(GlobalDefine.GetMovieDirectory(mContext));
			if (!movieFolder.exists()) 
			{
				movieFolder.mkdirs();
			}

			// The size is read once; the loop below does not change the list.
			int downloadFileDataListSize = mDownloadFileDataList.size();

			for (int i = 0; i < downloadFileDataListSize; i++)
			{
				DownloadFileData downloadFileData = mDownloadFileDataList.get(i);

				String fileName = downloadFileData.GetFileName();
				String url = downloadFileData.GetDownloadFileURL();
				String downloadedPath = "";
				downloadedPath = temp.getAbsolutePath() + File.separator  + fileName;

				mCurrentDownloadingFileSize = downloadFileData.GetFileSize();
				if (GlobalDefine.IsDebugMode())
				{
					Log.i(TAG, "start download - url : " + url + ", download path : " + downloadedPath);
				}
				// 리스너(this) 등록
				// url : 각각의 essential 파일
				// downloadedPath : 각각 파일을 임의의 위치에 다운할 때의 주소
				int downloadedRet = FileDownloader.DownloadFile(mContext, url, downloadedPath, true, false, this);
				// Only -1 counts as a successful transfer. Installation depends on the file name,
				// and names that match none of the three patterns stay in temp until it is deleted
				// at the end.
				if (downloadedRet == -1)
				{
					File file = new File(downloadedPath); //다운한 위치 path
					if (file.exists()) 
					{
						// Files ending in "dat" are moved out of temp by rename into the folder
						// carried by their own DownloadFileData.
						if (fileName.endsWith("dat")) 
						{
							String destPath = downloadFileData.GetDestinationFolderPath() + File.separator + fileName;
							//temp에 있던 파일 다운로드폴더로 이동
							file.renameTo(new File(destPath));
						}
						else if (fileName.contains("thumbnail") && fileName.endsWith("zip")) 
						{
							//서버로부터 썸네일 압축 파일을 temp폴더에 임시 다운로드 했으므로 썸네일 폴더를 새로 만들고 압축 파일을 풀어준다.
							File thumbnailFolderPath = new File(GlobalDefine.GetThumbnailDirectory(mContext));
							// The thumbnail directory is wiped and recreated, so the zip's content
							// replaces all earlier thumbnails rather than merging with them.
							if (thumbnailFolderPath.exists()) 
							{
								Utils.DeleteDirectoryRecursive(thumbnailFolderPath.getAbsolutePath());
							}
							thumbnailFolderPath.mkdirs();

							Utils.UncompressZipFile(file, thumbnailFolderPath, null);
							// 하위 폴더에 풀린 파일들을 썸네일 폴더로 옮기고 하위 폴더는 삭제
							File[] fileList = thumbnailFolderPath.listFiles();
							// Flattens one level: files in each top-level subfolder of the
							// unzipped tree are moved up into the thumbnail folder and the
							// subfolder is removed. Loose top-level files stay where they are.
							if(fileList != null)
							{
								if(fileList.length > 0)
								{
									for( int j = 0; j < fileList.length ; j++ )
									{
										File subDir = fileList[j];
										if (fileList[j].isDirectory())
										{
											File[] subFileList = subDir.listFiles();
											// Only regular files are moved. Deeper folders are
											// discarded along with their parent by
											// DeleteDirectoryRecursive.
											for( int k = 0; k < subFileList.length ; k++ )
											{
												File subFile = subFileList[k];

												if (subFile.isFile()) 
												{
													subFile.renameTo(new File(thumbnailFolderPath.getAbsoluteFile() + File.separator + subFile.getName()));
												}
											}

											Utils.DeleteDirectoryRecursive(subDir.getAbsolutePath());
										}
									}
								}
							}
							//썸네일 최신 업데이트 날짜 셋팅
							GlobalDefine.SetThumbnailLatestUpdateDate(mContext, mThumbnailUpdateDate);
							//썸네일압축파일 삭제
							file.delete();
						}

						else if (fileName.endsWith("db")) 
						{
							//즐겨찾기 정보 백업
							ArrayList<FavoriteSongData> favoriteSongDataList = KaraokeSongDBHelper.getInstance(mContext).GetAllFavoriteSongList(mContext, false);

							// Favorites were read from the old database just above, before this
							// copy overwrites karaoke.db with the downloaded file.
							Utils.CopyFile(temp.getAbsolutePath() + File.separator + fileName, GlobalDefine.GetDatabaseDirectory(mContext) + File.separator + "karaoke.db");
							//db 인스턴스 닫기(close)
							KaraokeSongDBHelper.CloseInstance();
							// The old helper instance is closed first, so getInstance opens the
							// newly copied file rather than the old connection.
							KaraokeSongDBHelper db = KaraokeSongDBHelper.getInstance(mContext);

							// The downloaded database may lack the favorites table, so it is
							// created before the backed-up rows are written back.
							if (!db.IsExistTable(db.getReadableDatabase(), "favorite_songs")) 
							{
								db.CreateFavoriteSongTable(db.getWritableDatabase());
							}

							//백업한 즐겨찾기 db삽입.
							if (favoriteSongDataList != null && favoriteSongDataList.size() > 0) 
							{
								// Each backed-up favorite is reinserted with its song number and
								// its original update date.
								for (int j = 0, favoriteSongDataListSize=favoriteSongDataList.size(); j < favoriteSongDataListSize; j++) 
								{
									FavoriteSongData data = favoriteSongDataList.get(j);

									db.InsertFavoriteSong( data.GetSongNumber(), data.GetUpdateDate() );
								}
							}	
							// The database date is stored only after the copy and the favorites
							// restore have run.
							GlobalDefine.SetSongDBLatestUpdateDate(mContext, mDBUpdateDate);
							file.delete();
						}
					}
					if (GlobalDefine.IsDebugMode())
					{
						Log.i(TAG, "success download - url : " + url + ", download path : " + downloadedPath);
					}
				}
				else if (downloadedRet == 3)
				{
					// Code 3 from the downloader ends the whole batch at once, with the margin as
					// its payload, and cleans up temp.
					mResult = new Result(downloadedRet, new Long(104857600L));
					Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
					return null;
				}
				else  
				{
					// Any other failure only logs and moves on to the next entry. Whether the run
					// succeeds is decided at the end by checking the local files.
					if (GlobalDefine.IsDebugMode())
					{
						Log.i(TAG, "fail download - code : " + mResult.GetCode() + ", url : " + url + ", download path : " + downloadedPath);
					}
				}
				// The entry's full size is added whether or not it downloaded, so the overall
				// percentage keeps advancing past failed entries.
				mDownloadedFileSize += mCurrentDownloadingFileSize;
				if (Utils.IsConnectedNetwork(mContext) == false)
				{
					mResult = new Result(7, null);
					Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
					return null;
				}

				if (mIsCanceled || isCancelled() || Thread.currentThread().isInterrupted()) 
				{
					mResult = new Result(-2, null);
					Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());
					return null;
				}
			}

			// 100 is published after the loop, even when single entries failed.
			this.publishProgress(100);

			// The temp directory is removed before the final check, so files that were never moved
			// out of temp are not counted.
			Utils.DeleteDirectoryRecursive(temp.getAbsolutePath());

			//DB와 동영상 파일이 모두 있는지 확인해서 결과 전달
			if (true == GlobalDefine.HasMovieFiles(mContext) && true == GlobalDefine.HasSongDBFile(mContext))
			{
				// Success means both movie files and the song DB are now present locally.
				// Otherwise the result stays 0.
				mResult = new Result(-1, null);
			}
			else
			{
				mResult = new Result(0, null);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			if (null != mListener)
			{
				// Only strictly larger values reach the listener. Repeated or falling percentages
				// coming from OnProgress are dropped.
				if (mLatestProgress < values[0]) 
				{
					mLatestProgress = values[0];

					Log.i(TAG, "progress : " + mLatestProgress);
					mListener.OnDownloadEssentialFileProgress(mLatestProgress);
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			if(mListener != null) 
			{
				mListener.OnDownloadEssentialFileResult(mResult);
			}

		}

		/**
		 * Same stop sequence as DownloadFileTask. Temp cleanup is left to the stop checks in
		 * doInBackground.
		 */
		public void StopTask() 
		{
			Log.i(TAG, "StopTask()");
			if (getStatus() != Status.FINISHED)
			{
				cancel(true);
			}
			mIsCanceled = true;
		}

		@Override
		public void OnProgress(int progress)
		{
			// Overall percentage = (finished bytes + current size × progress / 100) × 100 / total.
			// For example, with total 10,000,000, finished 4,000,000 and a 2,000,000-byte entry at
			// 50%: (4,000,000 + 1,000,000) × 100 / 10,000,000 = 50. The total is above zero here,
			// because the transfers that call this start only after the total ≤ 0 return.
			int temp = (int) (((mDownloadedFileSize + ((mCurrentDownloadingFileSize * progress) / 100)) * 100) / mTotalDownloadFileSize);
			if (temp > 100) 
			{
				temp = 100;
			}

			if (null != mListener) 
			{
				this.publishProgress(temp);
			}
		}

		@Override
		public void OnComplete(int result) 
		{
		}

		@Override
		public boolean IsCanceled() 
		{
			return mIsCanceled;
		}
	}

	/**
	 * Downloads one song file for a cloned PlaySongData into the temp directory, verifies its
	 * length, and copies it into the download folder. When the feature flag is set, it records the
	 * final path on the clone before the clone is returned to the listener.
	 */
	public static class DownloadSongFileTask extends AsyncTask<Void, Integer, Void> implements FileDownloader.OnDownloadListener
	{
		private final String TAG = "DownloadSongFileTask";

		private Context mContext;
		private int mAfterOperation;
		private OnDownloadSongFileListener mListener;

		private Result mResult;
		private boolean mIsCanceled;

		private PlaySongData mPlaySongData;
		private String mDownloadFolderPath;

		/**
		 * Three parallel lists indexed together: remote URL, temp path and expected size. The
		 * branches below add at most one entry.
		 */
		private ArrayList<String> mDownloadSourceFileURLList;
		private ArrayList<String> mDownloadDestFileURLList;
		private ArrayList<Long> mDownloadDestFileSizeList;

		private long mTotalDownloadFileSize;
		/**
		 * Last raw percentage from FileDownloader, read by GetLatestDownloadPercent. It stays 0
		 * until the first progress call.
		 */
		private int mLatestDownloadProgress;

		public DownloadSongFileTask(Context context, int afterOperation, PlaySongData downloadPlaySongData, String downloadFolderPath, OnDownloadSongFileListener listener) 
		{
			mContext = context;
			mAfterOperation = afterOperation;
			mListener = listener;
			// The task works on its own copy, so setting the encryption path later does not touch
			// the caller's PlaySongData.
			mPlaySongData = downloadPlaySongData.Clone();
			mDownloadFolderPath = downloadFolderPath;

			mDownloadSourceFileURLList = new ArrayList<String>();
			mDownloadDestFileURLList = new ArrayList<String>();
			mDownloadDestFileSizeList = new ArrayList<Long>();

			mTotalDownloadFileSize = 0;
		}

		@Override
		protected void onPreExecute() 
		{
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			Log.i(TAG, "doInBackground() start");

			mResult = new Result(0, null);
			mIsCanceled = false;

			File temp = new File(mDownloadFolderPath);
			if (!temp.exists()) 
			{
				temp.mkdirs();
			}

			//1. 네트워크 상태 체크
			if (Utils.IsConnectedNetwork(mContext) == false) 
			{
				mResult = new Result(7, null);
				return null;
			}

			//2. (사용자)강제종료 확인
			if (mIsCanceled || isCancelled() || Thread.currentThread().isInterrupted()) 
			{
				mResult = new Result(-2, null);
				return null;
			}

			// With the v2 feature on, the v2 URL is tried first and the legacy URL only if v2 is
			// not above the threshold. Both map to the same temp path built from the song number.
			if (KaraokeFeatures.FEATURE_USE_VERSION2_FILES)
			{
				String encryptedSongFilePath = GlobalDefine.GetDownloadSongFileURL(mPlaySongData.GetSongInfo().GetSongNumber());

				if (GlobalDefine.IsDebugMode())
				{
					Log.i("HJLEE", "check v2 path = " + encryptedSongFilePath );
				}
				
				//v2용 파일이 있는지 조사한다.
				long fileSize = FileDownloader.GetFileLengthFromURL(mContext, encryptedSongFilePath, false);
				// Only a size strictly above 4000 bytes queues a download. Otherwise the lists
				// stay empty and the total stays 0.
				if (fileSize > MIN_DOWNLOAD_SONG_FILE_SIZE) 
				{
					mTotalDownloadFileSize = fileSize;
					mDownloadSourceFileURLList.add(encryptedSongFilePath);

					mDownloadDestFileURLList.add(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetTempDirectory(mContext), mPlaySongData.GetSongInfo().GetSongNumber())); //temp 폴더에 임시 다운
					mDownloadDestFileSizeList.add(Long.valueOf(fileSize));
				}
				else
				{
					//v2용 파일이 없으므로 legacy용 파일을 검색한다.
					String encryptedLegacySongFilePath = GlobalDefine.GetDownloadSongLegacyFileURL(mPlaySongData.GetSongInfo().GetSongNumber());
					long legacyFileSize = FileDownloader.GetFileLengthFromURL(mContext, encryptedLegacySongFilePath, false);
					if (GlobalDefine.IsDebugMode())
					{
						Log.i("HJLEE", "check legacy path = " + encryptedLegacySongFilePath );
					}

					// If neither URL passes, nothing is queued, and the check on
					// mTotalDownloadFileSize further down returns code 5.
					if (legacyFileSize > MIN_DOWNLOAD_SONG_FILE_SIZE) 
					{
						mTotalDownloadFileSize = legacyFileSize;
						mDownloadSourceFileURLList.add(encryptedLegacySongFilePath);
						mDownloadDestFileURLList.add(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetTempDirectory(mContext), mPlaySongData.GetSongInfo().GetSongNumber())); //temp 폴더에 임시 다운 
						mDownloadDestFileSizeList.add(Long.valueOf(legacyFileSize));
					}
				}
			}
			else
			{
				//legacy용 파일이 있는지 조사한다.
				String encryptedSongFilePath = GlobalDefine.GetDownloadSongLegacyFileURL(mPlaySongData.GetSongInfo().GetSongNumber());
				if (GlobalDefine.IsDebugMode())
				{
					Log.i("HJLEE", "check path = " + encryptedSongFilePath );
				}
				long fileSize = FileDownloader.GetFileLengthFromURL(mContext, encryptedSongFilePath, false);
				if (fileSize > MIN_DOWNLOAD_SONG_FILE_SIZE) 
				{
					mTotalDownloadFileSize = fileSize;
					mDownloadSourceFileURLList.add(encryptedSongFilePath);
					mDownloadDestFileURLList.add(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetTempDirectory(mContext), mPlaySongData.GetSongInfo().GetSongNumber())); //temp 폴더에 임시 다운 
					mDownloadDestFileSizeList.add(Long.valueOf(fileSize));
				}
			}

			if (GlobalDefine.IsDebugMode()) 
			{
				Log.i(TAG, "doInBackground() size : " + mTotalDownloadFileSize);
			}
			// The temp directory must exist before FileDownloader writes the queued temp path into
			// it.
			temp = new File(GlobalDefine.GetTempDirectory(mContext));
			if (!temp.exists()) 
			{
				temp.mkdirs();
			}

			if (Utils.IsConnectedNetwork(mContext) == false) 
			{
				mResult = new Result(7, null);
				return null;
			}

			if (mIsCanceled || isCancelled() || Thread.currentThread().isInterrupted()) 
			{
				mResult = new Result(-2, null);
				return null;
			}

			// Code 5 means no source passed the size check. It is tested after the network and
			// stop checks, so those codes take precedence.
			if (mTotalDownloadFileSize <= 0) 
			{
				mResult = new Result(5, null);
				return null;
			}

			// Free space is measured on the download folder, not on temp, with the same 100 MiB
			// margin.
			long cacheSize = Utils.GetAvailableSpaceSize(new File(mDownloadFolderPath));
			long neededSize = (mTotalDownloadFileSize + 104857600L);
			if (cacheSize < neededSize) 
			{
				mResult = new Result(3, new Long(neededSize));
				return null;
			}

			if (Utils.IsConnectedNetwork(mContext) == false)
			{
				mResult = new Result(7, null);
				return null;
			}

			if (mIsCanceled || isCancelled() || Thread.currentThread().isInterrupted())
			{
				mResult = new Result(-2, null);
				return null;
			}

			// Any result other than -1 returns at once. Code 3 carries the margin, and other codes
			// carry no payload.
			int downloadSourceURLListSize = mDownloadSourceFileURLList.size();
			for (int i = 0; i < downloadSourceURLListSize; i++)
			{
				int ret = FileDownloader.DownloadFile(mContext, mDownloadSourceFileURLList.get(i), mDownloadDestFileURLList.get(i), false, false, this);
				if (ret == -1)
				{		    	
					// Guards against the lists having been cleared or shortened by StopTask while
					// the transfer ran. In that case the result is 0, and the download-folder copy
					// is skipped.
					if (null != mDownloadDestFileURLList && mDownloadDestFileURLList.size() > i && null != mDownloadDestFileSizeList && mDownloadDestFileSizeList.size() > i) 
					{
						File encryptionFile = new File(mDownloadDestFileURLList.get(i));
						// The temp file must exist and match the size reported before the download
						// byte for byte. On a mismatch it is deleted and the run ends with code 0,
						// so no partial file reaches the download folder.
						if (!(encryptionFile.exists() && encryptionFile.length() == mDownloadDestFileSizeList.get(i))) 
						{
							encryptionFile.delete();
							mResult = new Result(0, null);
							return null;
						}

						String fromFilePath = mDownloadDestFileURLList.get(i);
						// The final name is built by the same GenerateSongFilePath from the song
						// number, only under the download folder.
						String toFilePath = GlobalDefine.GenerateSongFilePath(this.mDownloadFolderPath, this.mPlaySongData.GetSongInfo().GetSongNumber());
						Utils.CopyFile(fromFilePath, toFilePath);
					}
					else 
					{
						//예외처리
						mResult = new Result(0, null);
					}

					if (Utils.IsConnectedNetwork(mContext) == false) 
					{
						mResult = new Result(7, null);
						return null;
					}

					if (mIsCanceled || isCancelled() || Thread.currentThread().isInterrupted()) 
					{
						mResult = new Result(-2, null);
						return null;
					}
				} 

				else if (ret == 3) 
				{
					mResult = new Result(ret, new Long(104857600L));
					return null;
				}
				else 
				{
					mResult = new Result(ret, null);
					return null;
				}
			}

			// Only the downloaded files are removed from the temp directory.
			for (int i = 0; i < downloadSourceURLListSize; i++)
			{
				// Each queued temp path is deleted after a successful copy. Other files in temp
				// are left alone.
				new File(mDownloadDestFileURLList.get(i)).delete();
			}

			if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
			{
				// The path set here is the download-folder copy, not the temp file.
				mPlaySongData.GetSongInfo().SetEncryptionFilePath(GlobalDefine.GenerateSongFilePath(mDownloadFolderPath, mPlaySongData.GetSongInfo().GetSongNumber()));
			}
			Log.i(TAG, "doInBackground() end");
			mResult = new Result(-1, null);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A set stop flag replaces the stored result with -2. The cloned song data is passed
			// as is, and it is null if StopTask cleared it.
			if(null != mListener)
			{
				if(true == mIsCanceled)
				{
					mResult = new Result(-2, null);
				}

				mListener.OnDownloadSongFileResult(mResult, mAfterOperation, this.mPlaySongData);
			}
		}

		/**
		 * Besides cancelling, this drops the song data and clears the three lists, deleting every
		 * queued temp file. After a stop, GetDownloadSongInfo returns null and
		 * GetDownloadSongNumber returns 0.
		 */
		public void StopTask() 
		{
			Log.i(TAG, "StopTask()");
			if (getStatus() != Status.FINISHED)
			{
				cancel(true);
			}
			mIsCanceled = true;

			if(null != mPlaySongData)
			{
				mPlaySongData = null;
			}

			mDownloadFolderPath = null;
			if(null != mDownloadSourceFileURLList)
			{
				mDownloadSourceFileURLList.clear();
				mDownloadSourceFileURLList = null;
			}

			if(null != mDownloadDestFileURLList)
			{
				for (int i = 0; i < mDownloadDestFileURLList.size(); i++) 
				{
					File downloadedFile = new File(mDownloadDestFileURLList.get(i));
					downloadedFile.delete();
				}

				mDownloadDestFileURLList.clear();
				mDownloadDestFileURLList = null;
			}

			if(null != mDownloadDestFileSizeList)
			{
				mDownloadDestFileSizeList.clear();
				mDownloadDestFileSizeList = null;
			}
		}

		@Override
		public void OnProgress(int progress)
		{
			// The field is read once into a local, so the null check and the use see the same
			// object even if StopTask clears the field meanwhile.
			PlaySongData playSongData = mPlaySongData;
			if (null != mListener && null != playSongData) 
			{
				mLatestDownloadProgress = progress;
				mListener.OnDownloadSongFileProgress(playSongData.GetSongInfo(), progress);
			}
		}

		@Override
		public void OnComplete(int result)
		{
		}

		@Override
		public boolean IsCanceled() 
		{
			return mIsCanceled;
		}

		/**
		 * Returns a clone of the song info, so callers cannot alter the task's copy. It returns
		 * null after StopTask.
		 */
		public SongInfo GetDownloadSongInfo() 
		{
			if (mPlaySongData != null) 
			{
				return mPlaySongData.GetSongInfo().Clone();
			}
			else 
			{
				return null;
			}
		}

		public int GetLatestDownloadPercent() 
		{
			return mLatestDownloadProgress;
		}

		/**
		 * Returns 0 once StopTask has cleared the song data.
		 */
		public int GetDownloadSongNumber() 
		{
			if (mPlaySongData != null) 
			{
				return mPlaySongData.GetSongInfo().GetSongNumber();
			}
			else 
			{
				return 0;
			}
		}
	}

	/**
	 * Same size-filter, space-check and download loop as DownloadEssentialFileTask, but every
	 * entry is only moved into its destination folder. Temp is not wiped here. A list refresh in
	 * GlobalDefine runs when it finishes.
	 */
	public static class DownloadEssentialBackgroundMovieFileTask extends AsyncTask<Void, Integer, Void> implements FileDownloader.OnDownloadListener
	{
		private final String TAG = "DownloadEBMFile";

		private Context mContext;
		private OnDownloadEssentialBackgroundMovieFileListener mListener;

		private Result mResult;
		private boolean mIsCanceled;

		private ArrayList<DownloadFileData> mDownloadFileDataList;

		private long mTotalDownloadFileSize;
		private long mDownloadedFileSize;
		private long mCurrentDownloadingFileSize;
		private int mLatestProgress;

		public DownloadEssentialBackgroundMovieFileTask(Context context, ArrayList<DownloadFileData> downloadFileDataList, OnDownloadEssentialBackgroundMovieFileListener listener) 
		{
			mContext = context;
			mListener = listener;
			mDownloadFileDataList = downloadFileDataList;

			mTotalDownloadFileSize = 0;
			mDownloadedFileSize = 0;
			mCurrentDownloadingFileSize = 0;
		}

		@Override
		protected void onPreExecute() 
		{
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			mResult = new Result(0, null);
			mIsCanceled = false;
			mLatestProgress = -1;
			this.publishProgress(0);

			File temp = new File(GlobalDefine.GetTempDirectory(mContext));
			if(false == temp.exists()) 
			{
				temp.mkdirs();
			}

			if(Utils.IsConnectedNetwork(mContext) == false)
			{
				mResult = new Result(7, null);
				return null;
			}

			if(mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted()) 
			{
				mResult = new Result(-2, null);
				return null;
			}


			// Same in-place filter as the essential task: the index advances only for kept
			// entries, and removals shrink the caller's list.
			for (int i = 0; i < mDownloadFileDataList.size();) 
			{
				if (null != mDownloadFileDataList && mDownloadFileDataList.size() > 0) 
				{
					DownloadFileData downloadFileData = mDownloadFileDataList.get(i);

					long size = FileDownloader.GetFileLengthFromURL(mContext, downloadFileData.GetDownloadFileURL(), true);
					if (size > MIN_DOWNLOAD_SONG_FILE_SIZE) 
					{
						mTotalDownloadFileSize += size;
						downloadFileData.SetFileSize(size);

						i++;
					}
					else{
						mDownloadFileDataList.remove(i);
					}
				}
			}

			// With nothing to download, the result still depends on both movie files and the song
			// DB being present: -1 if they are, 5 if not.
			if(mTotalDownloadFileSize <= 0) 
			{
				if(false == GlobalDefine.HasMovieFiles(mContext) || false == GlobalDefine.HasSongDBFile(mContext))
				{
					mResult = new Result(5, null);
				}
				else
				{
					mResult = new Result(-1, null);
				}
				return null;
			}

			if(Utils.IsConnectedNetwork(mContext) == false) 
			{
				mResult = new Result(7, null);
				return null;
			}

			if(mIsCanceled|| isCancelled() || Thread.currentThread().isInterrupted()) 
			{
				mResult = new Result(-2, null);
				return null;
			}

			// Space check on the temp volume: total remote size plus the 104857600-byte margin.
			long cacheSize = Utils.GetAvailableSpaceSize(temp);
			long neededSize = (mTotalDownloadFileSize + 104857600L);
			if(cacheSize < neededSize) 
			{
				mResult = new Result(3, new Long(neededSize));
				return null;
			}

			if(Utils.IsConnectedNetwork(mContext) == false) 
			{
				mResult = new Result(7, null);
				return null;
			}

			if(mIsCanceled || isCancelled() || Thread.currentThread().isInterrupted()) 
			{
				mResult = new Result(-2, null);
				return null;
			}

			File movieFolder = new File(GlobalDefine.GetMovieDirectory(mContext));
			if(!movieFolder.exists()) 
			{
				movieFolder.mkdirs();
			}

			for(int i = 0; i < mDownloadFileDataList.size(); i++)
			{
				DownloadFileData downloadFileData = mDownloadFileDataList.get(i);

				String fileName = downloadFileData.GetFileName();
				String url = downloadFileData.GetDownloadFileURL();
				String downloadedPath = temp.getAbsolutePath() + File.separator + fileName;

				mCurrentDownloadingFileSize = downloadFileData.GetFileSize();

				if(GlobalDefine.IsDebugMode()) 
				{
					Log.i(TAG, "start background movie download - url : " + url + ", download path : " + downloadedPath);
				}

				int downloadedRet = FileDownloader.DownloadFile(mContext, url, downloadedPath, true, false, this);
				// Only -1 moves the file. Code 3 aborts the batch with the margin as payload.
				// Other codes log and continue, while the entry's size is still added to the
				// progress base.
				if (downloadedRet == -1)
				{
					File file = new File(downloadedPath);
					if (file.exists()) 
					{
						// Moved by rename from temp into the entry's own destination folder under
						// the same file name.
						String destPath = downloadFileData.GetDestinationFolderPath() + File.separator + fileName;
						file.renameTo(new File(destPath));

					}
					if (GlobalDefine.IsDebugMode()) 
					{
						Log.i(TAG, "success background movie download - url : " + url + ", download path : " + downloadedPath);
					}
				}
				else if (downloadedRet == 3)
				{
					mResult = new Result(downloadedRet, new Long(104857600L));
					return null;
				}
				else 
				{
					if (GlobalDefine.IsDebugMode()) 
					{
						Log.i(TAG, "fail download - code : " + mResult.GetCode() + ", url : " + url + ", download path : " + downloadedPath);
					}
				}
				// Added for every entry, successful or not, so the next entry's OnProgress
				// percentages start from the right base.
				mDownloadedFileSize += mCurrentDownloadingFileSize;

				if(Utils.IsConnectedNetwork(mContext) == false) 
				{
					mResult = new Result(7, null);
					return null;
				}

				if(mIsCanceled || isCancelled() || Thread.currentThread().isInterrupted()) 
				{
					mResult = new Result(-2, null);
					return null;
				}
			}

			this.publishProgress(100);

			//DB와 동영상 파일이 모두 있는지 확인해서 결과 전달
			if (true == GlobalDefine.HasMovieFiles(mContext) && true == GlobalDefine.HasSongDBFile(mContext))
			{
				// As in the essential task, success is judged by the local movie files and song DB
				// after the loop, not by the single transfers.
				mResult = new Result(-1, null);
			}
			else
			{
				mResult = new Result(0, null);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			// The stored value only rises. The listener below is called on every update, so a
			// lower or equal value makes it hear the previous maximum again.
			if (mLatestProgress < values[0]) 
			{
				mLatestProgress = values[0];

				if (GlobalDefine.IsDebugMode()) 
				{
					Log.i(TAG, "background movie download progress : " + mLatestProgress);
				}
			}

			// Forwards the highest progress seen so far on every update, unlike the essential
			// task, which reports only increases.
			if (null != mListener) 
			{
				mListener.OnDownloadEssentialFileProgress(mLatestProgress);
			}
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			if (mListener != null) 
			{
				mListener.OnDownloadEssentialFileResult(mResult);
			}
			// Runs after the listener whether or not a listener was given.
			GlobalDefine.RefreshEssentialBackgroundMovieFileList();
		}

		/**
		 * Calls cancel(true) unconditionally, with any exception printed instead of thrown. The
		 * flag is set afterwards in every case.
		 */
		public void StopTask() 
		{
			Log.i(TAG, "StopTask()");
			try
			{
				this.cancel(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			mIsCanceled = true;
		}

		@Override
		public void OnProgress(int progress) 
		{
			// Same overall-percentage formula as DownloadEssentialFileTask.OnProgress, clamped to
			// 100. Values are published with or without a listener.
			int temp = (int) (((mDownloadedFileSize + ((mCurrentDownloadingFileSize * progress) / 100)) * 100) / mTotalDownloadFileSize);
			if (temp > 100) 
			{
				temp = 100;
			}

			this.publishProgress(temp);
		}

		@Override
		public void OnComplete(int result) 
		{
		}

		@Override
		public boolean IsCanceled() 
		{
			return mIsCanceled;
		}
	}
}
