/*
 * Keeps one active song-file download plus a first-in-first-out waiting queue, and relays download
 * progress and results to registered listeners. Callers enqueue songs through the add methods. The
 * first song starts a download task at once, and later songs wait in three parallel lists. When
 * the task reports a result, the manager notifies listeners with finish or error, then starts the
 * head of the queue. Every public method locks on a shared object that getInstance creates. After
 * DestroyDownloadSongManager clears it, getInstance must be called again before any other method.
 */
package net.nordalor.karaoke.network;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.util.Result;

/**
 * Acts as the download callback target itself, so each task it creates reports back through
 * OnDownloadSongFileProgress and OnDownloadSongFileResult.
 */
public class DownloadSongManager implements DownloadManager.OnDownloadSongFileListener {
	/**
	 * Lock object that every synchronized block below uses; it is created together with the
	 * instance and set back to null on destroy.
	 */
	private static Object mSingletonObject = null;
	private static DownloadSongManager mInstance = null;

	private Context mContext = null;
	/**
	 * Task for the song being downloaded right now; null means nothing is downloading.
	 */
	private DownloadManager.DownloadSongFileTask mDownloadSongFileTask = null;

	private DownloadSongManager(Context context) {
		mContext = context;

		mDownloadSongManagerListenerList = new ArrayList<DownloadSongManager.OnDownloadSongManagerListener>();
		mDownloadWaitingSongInfoList = new ArrayList<SongInfo>();
		mDownloadWaitingAfterOperationList = new ArrayList<Integer>();
		mDownloadWaitingDownloadFolderPathList = new ArrayList<String>();
	}

	/**
	 * The context passed on the first call is kept for the lifetime of the instance; context
	 * arguments on later calls are ignored.
	 */
	public synchronized static DownloadSongManager getInstance(Context context) {
		if (null == mInstance) {
			// 객체 생성
			mInstance = new DownloadSongManager(context);
			// 동기에 사용할 객체를 생성
			mSingletonObject = new Object();
		}
		return mInstance;
	}

	// Manager Listener
	private ArrayList<OnDownloadSongManagerListener> mDownloadSongManagerListenerList = null;

	public interface OnDownloadSongManagerListener {

		/**
		 * 노래 다운로드 시작를 처리하기 위한 리스너
		 * 
		 * @param nSongNumber
		 *            노래 번호
		 * @return void
		 */
		void OnDownloadSongStart(int nSongNumber);

		/**
		 * 노래 다운로드 진행률를 처리하기 위한 리스너
		 * 
		 * @param nSongNumber
		 *            노래 번호
		 * @param nDownloadProgress
		 *            다운로드 진행률(%)
		 * @return void
		 */
		void OnDownloadSongProgress(int nSongNumber, int nDownloadProgress);

		/**
		 * 노래 다운로드 완료를 처리하기 위한 리스너
		 * 
		 * @param nSongNumber
		 *            노래 번호
		 * @return void
		 */
		void OnDownloadSongFinish(int nSongNumber);

		/**
		 * 노래 다운로드 에러를 처리하기 위한 리스너
		 * 
		 * @param nSongNumber
		 *            노래 번호
		 * @return void
		 */
		void OnDownloadSongError(int nSongNumber, Result result);
	}

	// Add Manager Listener
	public void AddDownloadSongManagerListener(OnDownloadSongManagerListener listener) {
		// Adds the listener only if no equal listener is already registered. For example, with [A,
		// B] and listener C, the loop reaches i = 1 without a match, sees i + 1 == size and
		// appends C; with listener B it breaks at i = 1 before reaching the append.
		synchronized (mSingletonObject) {
			if (null != mDownloadSongManagerListenerList) {
				if (mDownloadSongManagerListenerList.size() <= 0) {
					mDownloadSongManagerListenerList.add(listener);
				} else {
					for (int i = 0; i < mDownloadSongManagerListenerList.size(); i++) {
						if (mDownloadSongManagerListenerList.get(i).equals(listener)) {
							break;
						}

						if ((i + 1) == mDownloadSongManagerListenerList.size()) {
							mDownloadSongManagerListenerList.add(listener);
						}
					}
				}
			}
		}
	}

	// Remove Manager Listener
	public void RemoveDownloadSongManagerListener(OnDownloadSongManagerListener listener) {
		// Removes only the first listener that equals the argument; an unknown listener leaves the
		// list unchanged.
		synchronized (mSingletonObject) {
			if (null != mDownloadSongManagerListenerList) {
				if (mDownloadSongManagerListenerList.size() > 0) {
					for (int i = 0; i < mDownloadSongManagerListenerList.size(); i++) {
						if (mDownloadSongManagerListenerList.get(i).equals(listener)) {
							mDownloadSongManagerListenerList.remove(i);
							break;
						}
					}
				}
			}
		}
	}

	// Destroy Download Song Manager
	public void DestroyDownloadSongManager() {
		// Stops any running task and drops all queues and listeners, then clears the static
		// instance and lock so the next getInstance call builds a new manager.
		synchronized (mSingletonObject) {
			if (null != mDownloadSongFileTask) {
				mDownloadSongFileTask.StopTask();
				mDownloadSongFileTask = null;
			}

			if (null != mDownloadSongManagerListenerList) {
				mDownloadSongManagerListenerList.clear();
				mDownloadSongManagerListenerList = null;
			}

			if (null != mDownloadWaitingSongInfoList) {
				mDownloadWaitingSongInfoList.clear();
				mDownloadWaitingSongInfoList = null;
			}

			if (null != mDownloadWaitingAfterOperationList) {
				mDownloadWaitingAfterOperationList.clear();
				mDownloadWaitingAfterOperationList = null;
			}

			if (null != mDownloadWaitingDownloadFolderPathList) {
				mDownloadWaitingDownloadFolderPathList.clear();
				mDownloadWaitingDownloadFolderPathList = null;
			}

			mInstance = null;
			mSingletonObject = null;
			mContext = null;
		}
	}

	// Initialize Download Song File List
	public void InitializeDownloadSongFileList() {
		// Cancels the running download and empties the waiting queue. All three waiting lists are
		// recreated as empty lists, so they are non-null afterwards.
		synchronized (mSingletonObject) {
			// Stop Download Song File Task
			if (null != mDownloadSongFileTask) {
				mDownloadSongFileTask.StopTask();
				mDownloadSongFileTask = null;
			}

			// Clear Waiting List
			if ((null != mDownloadWaitingSongInfoList) && (mDownloadWaitingSongInfoList.size() > 0)) {
				mDownloadWaitingSongInfoList.clear();
				mDownloadWaitingSongInfoList = null;
			}

			if ((null != mDownloadWaitingAfterOperationList) && (mDownloadWaitingAfterOperationList.size() > 0)) {
				mDownloadWaitingAfterOperationList.clear();
				mDownloadWaitingAfterOperationList = null;
			}

			if ((null != mDownloadWaitingDownloadFolderPathList) && (mDownloadWaitingDownloadFolderPathList.size() > 0)) {
				mDownloadWaitingDownloadFolderPathList.clear();
				mDownloadWaitingDownloadFolderPathList = null;
			}

			// Create Download Waiting Song List On Memory
			mDownloadWaitingSongInfoList = new ArrayList<SongInfo>();
			mDownloadWaitingAfterOperationList = new ArrayList<Integer>();
			mDownloadWaitingDownloadFolderPathList = new ArrayList<String>();
		}
	}

	// Restore To Download Song File List For Favorite Song List
	public void RestoreDownloadSongFileList(Context context) {
		// Re-queues favorite songs whose local file is missing or cannot be used. Calling
		// AddDownloadSongFileList inside this block is possible because Java monitors are
		// reentrant on the same lock.
		synchronized (mSingletonObject) {
			// Get Favorite Song List
			ArrayList<SongInfo> rootList = KaraokeSongDBHelper.getInstance(mContext).GetAllFavoriteSongList(context);

			if ((null != rootList) && (rootList.size() > 0)) {
				ArrayList<SongInfo> reDownloadFavoriteSongInfoList = new ArrayList<SongInfo>();

				for (int i = 0; i < rootList.size(); i++) {
					// Expected file path is the song directory plus the converted song number with
					// a ".tbo" extension.
					File FavoriteSongFile = new File(GlobalDefine
							.GetSongDirectory(context) + File.separator
							+ GlobalDefine.ConvertSongNumber(rootList.get(i).GetSongNumber()) + ".tbo");
					if (!FavoriteSongFile.exists()) {
						// 3D 구분
						int song1 = rootList.get(i).GetSongTypeToInt();
						// Songs whose type number lies from 300 through 399 are not queued when
						// their file is missing.
						if ((song1 >= 300) && (song1 <= 399)) {
							continue;
						} else {
							reDownloadFavoriteSongInfoList.add(rootList.get(i).Clone());
						}
					} else {
						// Only when this feature flag is on is an existing file checked for its
						// encryption version; with the flag off, any existing file is kept.
						if (KaraokeFeatures.FEATURE_USE_VERSION2_FILES) {
							byte song1 = KaraokeDefine.GetEncryptionFileVersion(FavoriteSongFile.getAbsolutePath());
							// Files of a supported encryption version are kept, others are downloaded again
							if ((song1 == -79) || (song1 == -78) || (song1 == -77)
									|| (song1 == -76) || (song1 == -75) || (song1 == -71)) {
								// Nothing
							} else {
								// The file is deleted before it is queued again, so the new
								// download does not meet the old file.
								FavoriteSongFile.delete();
								reDownloadFavoriteSongInfoList.add(rootList.get(i).Clone());
							}
						}
					}
				}

				// Each song is queued with after-operation 2 into the song directory, through the
				// same path as a normal user request.
				if (reDownloadFavoriteSongInfoList.size() > 0) {
					for (int i = 0; i < reDownloadFavoriteSongInfoList.size(); i++) {
						// Add Download Song File List
						AddDownloadSongFileList(context, reDownloadFavoriteSongInfoList.get(i), 2, GlobalDefine.GetSongDirectory(context));
					}
				}
			}
		}
	}

	// Download Song File List
	private ArrayList<SongInfo> mDownloadWaitingSongInfoList = null;
	/**
	 * Parallel to the song list: index i of each of the three lists describes the same waiting
	 * song, so every insert and remove below touches all three at the same index.
	 */
	private ArrayList<Integer> mDownloadWaitingAfterOperationList = null;
	private ArrayList<String> mDownloadWaitingDownloadFolderPathList = null;

	// Add Download Song File List
	public Result AddDownloadSongFileList(Context context, SongInfo songInfo, int nAfterOperation, String szDownloadFolderPath) {
		// Returns code -1 when the song was started or queued, and code 10 when it is already
		// downloading or already waiting.
		synchronized (mSingletonObject) {
			// When idle, the download starts immediately and no OnDownloadSongStart is sent;
			// listeners get that callback only for songs taken from the waiting queue.
			if (null == mDownloadSongFileTask) {
				// Create Download Object
				PlaySongData playSongData = new PlaySongData(0, songInfo);
				mDownloadSongFileTask = DownloadManager.DownloadSongFile(context, nAfterOperation, playSongData, szDownloadFolderPath, this);

				return new Result(-1, 0);
			} else {
				// Check Waiting List
				if (songInfo.GetSongNumber() == mDownloadSongFileTask.GetDownloadSongNumber()) {
					// Duplicate request for the song already being downloaded; nothing changes.
					return new Result(10, 0);
				} else {
					if (null == mDownloadWaitingSongInfoList) {
						mDownloadWaitingSongInfoList = new ArrayList<SongInfo>();
					}

					if (mDownloadWaitingSongInfoList.size() > 0) {
						for (int i = 0; i < mDownloadWaitingSongInfoList.size(); i++) {
							if (mDownloadWaitingSongInfoList.get(i).GetSongNumber() == songInfo.GetSongNumber()) {
								return new Result(10, 0);
							}
						}
					}

					// Add To Song Information To Waiting List
					mDownloadWaitingSongInfoList.add(songInfo.Clone());
					mDownloadWaitingAfterOperationList.add(nAfterOperation);
					mDownloadWaitingDownloadFolderPathList.add(szDownloadFolderPath);

					return new Result(-1, 0);
				}
			}
		}
	}

	// Add Download Song File List
	public Result AddDownloadSongFileList(Context context, SongInfo songInfo, int nAfterOperation, String szDownloadFolderPath, int previousSongNumber) {
		// Places the song right after previousSongNumber in the waiting queue, or at the front
		// when that song is not queued or previousSongNumber is 0 or less. For example, with queue
		// [5, 7, 9] and previousSongNumber 7, song 8 gives [5, 7, 8, 9]. With previousSongNumber
		// 0, song 8 gives [8, 5, 7, 9]. This overload never starts a task itself.
		synchronized (mSingletonObject) {
			if (null != mDownloadWaitingSongInfoList && mDownloadWaitingSongInfoList.size() > 0 && previousSongNumber > 0) {
				for (int i = 0; i < mDownloadWaitingSongInfoList.size(); ++i) {
					if (mDownloadWaitingSongInfoList.get(i).GetSongNumber() == previousSongNumber) {
						mDownloadWaitingSongInfoList.add(i + 1, songInfo.Clone());
						mDownloadWaitingAfterOperationList.add(i + 1, nAfterOperation);
						mDownloadWaitingDownloadFolderPathList.add(i + 1, szDownloadFolderPath);

						return new Result(-1, 0);
					}
				}
			}

			mDownloadWaitingSongInfoList.add(0, songInfo.Clone());
			mDownloadWaitingAfterOperationList.add(0, nAfterOperation);
			mDownloadWaitingDownloadFolderPathList.add(0, szDownloadFolderPath);

			return new Result(-1, 0);
		}
	}

	// Remove Download Song File List
	public void RemoveDownloadSongFileList(int nSongNumber) {
		synchronized (mSingletonObject) {
			// Cancelling the active song promotes the head of the waiting queue; cancelling a
			// waiting song only removes its entry.
			if ((null != mDownloadSongFileTask) && (mDownloadSongFileTask.GetDownloadSongNumber() == nSongNumber)) {
				// Stop Download Song File Task
				mDownloadSongFileTask.StopTask();
				mDownloadSongFileTask = null;

				// Check Waiting List
				if ((null != mDownloadWaitingSongInfoList) && (mDownloadWaitingSongInfoList.size() > 0)) {
					// Start Next Download Song From Waiting List
					int nAfterOperation = mDownloadWaitingAfterOperationList.get(0);
					SongInfo nextSongInfo = mDownloadWaitingSongInfoList.get(0).Clone();
					String szDownloadFolderPath = mDownloadWaitingDownloadFolderPathList.get(0);

					PlaySongData playSongData = new PlaySongData(0, nextSongInfo);
					// The stored context is used here because this method gets no context
					// argument.
					mDownloadSongFileTask = DownloadManager.DownloadSongFile(mContext, nAfterOperation, playSongData, szDownloadFolderPath, this);

					// Remove Information To Waiting List
					mDownloadWaitingAfterOperationList.remove(0);
					mDownloadWaitingSongInfoList.remove(0);
					mDownloadWaitingDownloadFolderPathList.remove(0);

					if (null != mDownloadSongManagerListenerList) {
						if (mDownloadSongManagerListenerList.size() > 0) {
							for (int i = 0; i < mDownloadSongManagerListenerList.size(); i++) {
								try {
									mDownloadSongManagerListenerList.get(i).OnDownloadSongStart(nextSongInfo.GetSongNumber());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} else {
				// Check Waiting List
				if ((null != mDownloadWaitingSongInfoList) && (mDownloadWaitingSongInfoList.size() > 0)) {
					// Removes only the first matching entry, which is enough because the add
					// methods refuse or place entries by song number.
					for (int i = 0; i < mDownloadWaitingSongInfoList.size(); i++) {
						if (mDownloadWaitingSongInfoList.get(i).GetSongNumber() == nSongNumber) {
							// Remove Information To Waiting List
							mDownloadWaitingSongInfoList.remove(i);
							mDownloadWaitingAfterOperationList.remove(i);
							mDownloadWaitingDownloadFolderPathList.remove(i);

							break;
						}
					}
				}
			}
		}
	}

	// To Know To Download Song
	public boolean IsDownloadSongFile(int nSongNumber) {
		// True when the song is downloading now or waiting in the queue.
		synchronized (mSingletonObject) {
			// Check Download Song File Task
			if ((null != mDownloadSongFileTask) && (mDownloadSongFileTask.GetDownloadSongNumber() == nSongNumber)) {
				return true;
			}

			// Check Download Waiting Song File
			if ((null != mDownloadWaitingSongInfoList) && (mDownloadWaitingSongInfoList.size() > 0)) {
				for (int i = 0; i < mDownloadWaitingSongInfoList.size(); i++) {
					if (mDownloadWaitingSongInfoList.get(i).GetSongNumber() == nSongNumber) {
						return true;
					}
				}
			}

			return false;
		}
	}

	// To Know To Download Song
	public boolean IsCurrentDownloadSongFile(int nSongNumber) {
		synchronized (mSingletonObject) {
			if ((null != mDownloadSongFileTask) && (mDownloadSongFileTask.GetDownloadSongNumber() == nSongNumber)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Gives the task's last reported percent only for the active song; any other song, or no task
	 * at all, gives 0.
	 */
	public int GetCurrentDownloadLatestProgress(int nSongNumber) {
		synchronized (mSingletonObject) {
			if ((null != mDownloadSongFileTask) && (mDownloadSongFileTask.GetDownloadSongNumber() == nSongNumber)) {
				return mDownloadSongFileTask.GetLatestDownloadPercent();
			}
		}

		return 0;
	}

	// To Know To Download Song
	public int GetPreviousSongNumber(int songNo) {
		// Returns the number of the song queued just before songNo. It returns 0 when songNo is at
		// the head or not queued, which makes the second AddDownloadSongFileList insert at the
		// front.
		synchronized (mSingletonObject) {
			if (null != mDownloadWaitingSongInfoList && mDownloadWaitingSongInfoList.size() > 0) {
				for (int i = 0; i < mDownloadWaitingSongInfoList.size(); ++i) {
					if (mDownloadWaitingSongInfoList.get(i).GetSongNumber() == songNo) {

						if (i > 0) {
							return mDownloadWaitingSongInfoList.get(i - 1).GetSongNumber();
						} else {
							return 0;
						}

					}
				}
			}

			return 0;
		}
	}

	/**
	 * Forwards each progress report to every listener; an exception from one listener is logged
	 * and the rest are still called.
	 */
	@Override
	public void OnDownloadSongFileProgress(SongInfo songInfo, int nProgressPercent) {
		if (null != mDownloadSongManagerListenerList) {
			if (mDownloadSongManagerListenerList.size() > 0) {
				for (int i = 0; i < mDownloadSongManagerListenerList.size(); i++) {
					try {
						mDownloadSongManagerListenerList.get(i).OnDownloadSongProgress(songInfo.GetSongNumber(), nProgressPercent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void OnDownloadSongFileResult(Result result, int nAfterOperation, PlaySongData playSongData) {
		Object lock = mSingletonObject;
		if (null == lock) {
			return;
		}
		synchronized (lock) {
			// Call On Download Song Finish To Download Song Manager Listener
			if (null != mDownloadSongManagerListenerList) {
				if (mDownloadSongManagerListenerList.size() > 0) {
					for (int i = 0; i < mDownloadSongManagerListenerList.size(); i++) {
						try {
							// Success Result Code!!!
							if (result.GetCode() == -1) {
								mDownloadSongManagerListenerList.get(i).OnDownloadSongFinish(playSongData.GetSongInfo().GetSongNumber());
							} else {
								mDownloadSongManagerListenerList.get(i).OnDownloadSongError(playSongData.GetSongInfo().GetSongNumber(), result);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Listeners hear about the finished song before the next download starts, so they see
			// finish or error, then start.
			if ((null != mDownloadWaitingSongInfoList) && (mDownloadWaitingSongInfoList.size() > 0)) {
				// Start Next Download Song From Waiting List
				int nNextAfterOperation = mDownloadWaitingAfterOperationList.get(0);
				SongInfo nextSongInfo = mDownloadWaitingSongInfoList.get(0).Clone();
				String szDownloadFolderPath = mDownloadWaitingDownloadFolderPathList.get(0);

				PlaySongData nextPlaySongData = new PlaySongData(0, nextSongInfo);
				// Replaces the finished task with a new one for the queue head, using that entry's
				// own after-operation and folder.
				mDownloadSongFileTask = DownloadManager.DownloadSongFile(mContext, nNextAfterOperation, nextPlaySongData, szDownloadFolderPath, this);

				// Remove Information To Waiting List
				mDownloadWaitingAfterOperationList.remove(0);
				mDownloadWaitingSongInfoList.remove(0);
				mDownloadWaitingDownloadFolderPathList.remove(0);

				if (null != mDownloadSongManagerListenerList) {
					if (mDownloadSongManagerListenerList.size() > 0) {
						for (int i = 0; i < mDownloadSongManagerListenerList.size(); i++) {
							try {
								mDownloadSongManagerListenerList.get(i).OnDownloadSongStart(nextSongInfo.GetSongNumber());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				// With an empty queue the manager becomes idle, so the next
				// AddDownloadSongFileList starts a download directly.
				mDownloadSongFileTask = null;
			}
		}
	}
}
