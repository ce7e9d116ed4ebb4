package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;

public class SongPlayWithRecordCameraActivity extends Activity implements  CameraView.OnCameraViewListener,
                                                                            View.OnClickListener,
                                                                            ScoreLayout.OnScoreLayoutListener,
                                                                            SongInfoLayout.OnSongInfoListener,
                                                                            SongPlayer.OnSongPlayerListener,
                                                                            LyricsView.OnLyricsSurfaceViewListener,
                                                                            SongPlayer.OnVoiceRecordListener,
                                                                            View.OnTouchListener,
                                                                            PlayListAdapter.OnItemClickListener,
                                                                            DownloadSongManager.OnDownloadSongManagerListener,
                                                                            HeadSetConnectReceiver.OnHeadSetConnectListener
{
    private static final String TAG = "SongPlayWActivity";

    private SongPlayer mSongPlayer;
    private LyricsView mLyricsView;
    private SongInfoLayout mSongInfoLayout;

    private VideoSurfaceView mVideoSurfaceView;
    private RelativeLayout mControlMainLayout;
    private ProgressCircleView mProgressCircleView;
    private RelativeLayout mProgressLayout;
    private boolean mIsConnectedHeadSetToPlaySong;
    private RelativeLayout mPlayListLayout;
    private boolean mLimitAppUse;
    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;
    private int mSongDownloaderPreviousSongNumber;
    private KaraokeSongDBHelper mKaraokeSongDBHelper;

    private long mSavedDuration;

    private ArrayList<String> mBackgroundFileList;
    private int mVideoFileIndex;
    private String mCurrentPlayMusicVideoPath;
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;

    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;

    /**
     * Plays the given song from a local file if one exists, otherwise downloads it first. Null
     * data or a null SongInfo closes the activity.
     */
    private void CheckSongFile( PlaySongData playSongData )
    {
        if (playSongData == null || playSongData.GetSongInfo() == null)
        {
            finish();
            return;
        }

        Log.i(TAG, "CheckSongFile(), songInfo :" + playSongData.GetSongInfo().GetSongNumber());

        if (IsPlayMusicVideo() && mVideoSurfaceView != null)
        {
            mVideoSurfaceView.setVisibility(View.GONE);
            mVideoSurfaceView.setVisibility(View.VISIBLE);
            mVideoSurfaceView.pause();
        }

        // A song that is still playing is cancelled before the new one is looked up, so two songs
        // never play at once.
        if (IsPlayingSong())
        {
            CancelSong();
        }

        String songFilePath = null;
        String songFileName = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());


        // The song directory is checked before the cache. The found path is stored on the
        // SongInfo, and the broken-file handling later relies on it to tell a cache file from a
        // song-directory file.
        if (songFileName != null && new File(songFileName).exists())
        {
            songFilePath = songFileName;
            playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
        }
        else
        {
            songFileName = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), playSongData.GetSongInfo().GetSongNumber());

            if (songFileName != null && new File(songFileName).exists())
            {
                songFilePath = songFileName;
                playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
            }
        }

        if (songFilePath != null)
        {
            StartSong(playSongData);
        }
        else
        {
            // Media type 1 is the download-then-play branch of DownloadSongFile. On success it
            // calls StartSong.
            int mediaType = 1;

            String downloadFolderPath = null;
            // Favorite songs download into the song directory, which CheckSongFile checks first.
            // Other songs go to the size-limited cache.
            if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber()))
            {
                downloadFolderPath = GlobalDefine.GetSongDirectory(this);
            }
            else
            {
                downloadFolderPath = GlobalDefine.GetSongCacheDirectory(this);
                // Trim the cache folder so that it holds fewer than ten files before the download
                File cacheFolder = new File(downloadFolderPath);
                File cacheFiles[] = cacheFolder.listFiles();
                // The cache is trimmed only when it already holds 10 or more files. A null
                // listing, such as a missing folder, skips trimming. Favorite songs go to the song
                // directory and are never trimmed here.
                if (cacheFiles != null && cacheFiles.length >= 10)
                {
                    cacheFiles = Utils.SortFileList(cacheFiles, 1, 0);

                    int size = cacheFiles.length;
                    // The loop deletes from the front of the sorted array so that one slot stays
                    // free. For example, 12 cached files give 12 - 10 + 1 = 3 deletions, leaving
                    // 9, and the new download brings the count back to 10.
                    int fileCount = size - 10 + 1;
                    for (int i = 0; i < fileCount; i++)
                    {
                        cacheFiles[i].delete();
                    }
                }
            }

            DownloadSongFile(playSongData, downloadFolderPath, mediaType);

        }

    }

    /**
     * Prepares the song and decides its play limit in the prepared callback. The progress layout
     * shows "preparing" until that callback runs.
     */
    private void StartSong( final PlaySongData playSongData )
    {
        mLyricsView.SetSelectSong(playSongData.GetSongInfo());

        mSongPlayer.SetSongInfo(playSongData.GetSongInfo(), playSongData.GetType());
        mSongPlayer.SetOnPreparedListener(new SongPlayer.OnPreparedListener()
        {
            @Override
            public void OnPrepared( boolean isVaild )
            {
                // The default is limited play. Only a logged-in user who is online and not
                // expired, or offline with plays left, clears it.
                boolean needToStopInTheMiddle = true;

                if (GlobalDefine.IsLogined())
                {
                    if (Utils.IsConnectedNetwork(getApplicationContext()))
                    {
                        if (GlobalDefine.IsExpired())
                        {
                            needToStopInTheMiddle = true;
                        }
                        else
                        {
                            needToStopInTheMiddle = false;
                        }
                    }
                    else
                    {
                        if (GlobalDefine.GetContentExpireState(getApplicationContext()))
                        {
                            needToStopInTheMiddle = true;
                            ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);
                            GlobalDefine.SetContentExpireState(getApplicationContext(), true);
                            GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
                        }
                        else
                        {
                            // Offline play uses a stored counter. Each prepared song takes one
                            // play, and the toast shows what remains. For example, a stored 3 is
                            // saved back as 2, while a stored 1 shows 0 and marks the content
                            // expired. At 0 or below, play is limited instead.
                            int count = GlobalDefine.GetContentPlayCount(getApplicationContext());
                            if (count > 0)
                            {
                                count -= 1;

                                ShowCommonToastMessage(String.format(getString(R.string.toast_msg_offline_mode), count));

                                if (count > 0)
                                {
                                    GlobalDefine.SetContentExpireState(getApplicationContext(), false);
                                    GlobalDefine.SetContentPlayCount(getApplicationContext(), count);
                                }
                                else
                                {
                                    GlobalDefine.SetContentExpireState(getApplicationContext(), true);
                                    GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
                                }

                                needToStopInTheMiddle = false;
                            }
                            else
                            {
                                ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);
                                GlobalDefine.SetContentExpireState(getApplicationContext(), true);
                                GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
                                needToStopInTheMiddle = true;
                            }
                        }
                    }
                }
                else
                {
                    needToStopInTheMiddle = true;
                }

                if (mLimitAppUse)
                {
                    // 60000 ms caps play at one minute. -1 means no cap, and
                    // StartTheFirstSongInPlayList checks for that same -1 before calling
                    // RequestChangeConnectionDelete.
                    mSongPlayer.SetPlayLimitTime(60000L);
                }
                else
                {
                    if (needToStopInTheMiddle)
                    {
                        mSongPlayer.SetPlayLimitTime(60000L);
                    }
                    else
                    {
                        mSongPlayer.SetPlayLimitTime(-1L);
                    }
                }

                mSavedDuration = mSongPlayer.GetDuration();

                if (GlobalDefine.IsDebugMode()) Log.i("HJLEE", "check duration :" + mSavedDuration);

                int songType = playSongData.GetSongInfo().GetSongTypeToInt();
                // Types 200 to 299 take the video path. Types 300 to 399 take neither branch, so
                // the progress layout is not dismissed here for them.
                if(songType >= 200 && songType <= 299){
                    CommonPreparedVideo(playSongData.GetSongInfo(), isVaild);
                }else if( songType < 300 || songType > 399 ){

                    DismissProgressLayout();

                    if (isVaild)
                    {

                        mSongInfoLayout.SetSongInfo( playSongData.GetSongInfo());

                        mLyricsView.PlayLyrics();
                        mSongInfoLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ShowOneButtonDialog(getString(R.string.error_broken_default_file));

                        CancelSong();

                        // Only a file under the cache directory is deleted. Then the next
                        // CheckSongFile finds no cached copy and downloads it again. A broken file
                        // in the song directory is kept.
                        if( playSongData != null
                                && playSongData.GetSongInfo() != null
                                && playSongData.GetSongInfo().GetEncryptionFilePath() != null
                                && playSongData.GetSongInfo().GetEncryptionFilePath().startsWith( GlobalDefine.GetSongCacheDirectory(getApplicationContext()) ) ) {

                            File cacheFile = new File(playSongData.GetSongInfo().GetEncryptionFilePath());
                            cacheFile.delete();
                        }

                    }

                }

                // Records that a headset was already connected when this song became prepared.
                if(mHeadSetConnectReceiverTask.IsConnectedHeadSet()){
                    Log.i(TAG, "start song : OnConnectHeadSet()");
                    mIsConnectedHeadSetToPlaySong = true;
                }
            }
        });
        // EchoAudio is created only once. The headphone flag is read at that first creation, and
        // later songs reuse the instance as it is.
        if (EchoAudio.getInstance() == null)
        {
            boolean isUserHeadphone = false;
            if(mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet() )
                isUserHeadphone = true;

            EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3f, isUserHeadphone);
        }

        // The prepared listener is set above before Prepare is called, so the callback has a
        // handler when it arrives.
        mSongPlayer.Prepare();
        ShowProgressLayout();
        SetProgressText(R.string.activity_song_play_preparing);
    }


    /**
     * Handles the prepare result for video songs. On success the movie from the current song info
     * is played. On failure the broken cache file is removed. In both cases the progress layout is
     * dismissed.
     */
    private void CommonPreparedVideo( SongInfo songInfo, boolean result ){

        if (result)
        {
            // A prepared video song plays its own movie, so the shuffled background list filled by
            // CancelSong is dropped.
            if( mBackgroundFileList != null ){
                mBackgroundFileList.clear();
                mBackgroundFileList = null;
            }

            mVideoFileIndex = 0;
            mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetMovieFilePath();
            // With FEATURE_CONTROL_KEY_WITH_MOVIE, playback is not started here. Without it,
            // ChangeStateToStart starts the song right after the video player is set up.
            if( KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE ){
                InitVideoPlayer( mCurrentPlayMusicVideoPath, true, 1 );
                RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
            }else{
                InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 0 );
                RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
                mSongPlayer.ChangeStateToStart();
            }
        }
        else
        {
            ShowOneButtonDialog(getString(R.string.error_broken_default_file));

            CancelSong();

            if( songInfo.GetEncryptionFilePath() != null && songInfo.GetEncryptionFilePath().startsWith( GlobalDefine.GetSongCacheDirectory(getApplicationContext()) ) ) {

                File cacheFile = new File(songInfo.GetEncryptionFilePath());
                cacheFile.delete();
            }

        }

        DismissProgressLayout();

    }



    /**
     * Stops scoring, media and lyrics. Every member is null-checked, so this can run before setup
     * is complete.
     */
    private void CancelSong()
    {
        if (EchoAudio.getInstance() != null)
        {
            EchoAudio.getInstance().stopJudgeScore();
        }

        // Cancelling a music video refills the shuffled "Movies" background list and restarts it
        // at index 0.
        if (IsPlayMusicVideo())
        {
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList( getApplicationContext(), "Movies", null );
            mVideoFileIndex = 0;
        }

        if (mSongPlayer != null)
        {
            mSongPlayer.StopMedia();
        }

        if (mLyricsView != null)
        {
            mLyricsView.CancelLyricsSurface();
        }

        // Cleared after the player and lyrics are stopped. A failed play download also clears it.
        mCurrentPlayMusicVideoPath = null;

    }


    private void StartTheFirstSongInPlayList()
    {
        if (mControlMainLayout != null && mControlMainLayout.getVisibility() != View.GONE)
        {
            mControlMainLayout.setVisibility(View.GONE);
        }

        if (mPlayListLayout != null && mPlayListLayout.getVisibility() != View.GONE)
        {
            mPlayListLayout.setVisibility(View.GONE);
        }

        // Entry 0 of the play list is the next song. A null entry means the list is empty, so the
        // activity finishes.
        PlaySongData firstPlaySong = GlobalDefine.GetPlaySongData(0);
        if (firstPlaySong != null)
        {
            boolean needToStopInTheMiddle = false;

            if (GlobalDefine.IsLogined())
            {
                if (GlobalDefine.IsExpired())
                {
                    // An expired login can still play while the stored expire state is false and
                    // plays remain. In that case a connection is requested as for an unexpired
                    // user.
                    if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
                    {
                        int playCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                        if (playCount <= 0)
                        {
                            needToStopInTheMiddle = true;
                        }
                        else
                        {
                            needToStopInTheMiddle = false;

                            ShowProgressLayout();
                            RequestGetConnection();
                        }
                    }
                    else
                    {
                        needToStopInTheMiddle = true;
                    }
                }
                else
                {
                    needToStopInTheMiddle = false;

                    ShowProgressLayout();
                    RequestGetConnection();
                }
            }
            else
            {
                needToStopInTheMiddle = true;
            }

            // Limited users request ban-song info instead of a connection.
            if (needToStopInTheMiddle)
            {
                RequestGetBanSongInfo();
            }
        }
        else
        {
            if (mSongPlayer != null)
            {
                if (mSongPlayer.GetPlayLimitTime() == -1)
                {
                    RequestChangeConnectionDelete();
                }

                mSongPlayer.StopMedia();
            }

            finish();
        }

    }

    private void ShowProgressLayout()
    {
        if (mProgressLayout != null && mProgressLayout.getVisibility() != View.VISIBLE)
        {
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        // Spinning is started only when it is not already running, so repeated calls do not
        // restart it. The maximum of 360 is set only at that start.
        if (mProgressCircleView != null && !mProgressCircleView.IsAutoSpinning())
        {
            mProgressCircleView.SetMax(360);
            mProgressCircleView.StartAutoSpin();
        }

    }

    private void SetProgressText( int id )
    {
        SetProgressText( getString( id ) );
    }

    private void SetProgressText( String message )
    {
        if (mProgressCircleView != null)
        {
            mProgressCircleView.SetText(message);
        }
    }


    private void DismissProgressLayout()
    {
        if (mProgressLayout != null && mProgressLayout.getVisibility() != View.GONE)
        {
            mProgressLayout.setVisibility(View.GONE);
        }

        if (mProgressCircleView != null)
        {
            mProgressCircleView.StopAutoSpin();
        }

    }

    /**
     * Operation 1 downloads and then plays. Operation 2 downloads and then adds to favorites. Any
     * other value does nothing.
     */
    private void DownloadSongFile( final PlaySongData playSongData, String downloadFolerPath, int afterOperation)
    {
        if (afterOperation == 1)
        {
            // Only one play download is kept. A running one is stopped and replaced, so the newest
            // selection wins.
            if (mDownloadSongFileTask != null && mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mDownloadSongFileTask.StopTask();
                mDownloadSongFileTask = null;
            }

            ShowProgressLayout();

            mDownloadSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolerPath,
                    new DownloadManager.OnDownloadSongFileListener()
                    {
                        @Override
                        public void OnDownloadSongFileProgress( SongInfo songInfo, int progress )
                        {
                            SetProgressText(progress + "%");
                        }

                        @Override
                        public void OnDownloadSongFileResult( Result result, int afterOperation, PlaySongData resultPlaySongData )
                        {
                            if (result != null)
                            {
                                // A result code of -1 is treated as success in both listeners.
                                if (result.GetCode() == -1)
                                {
                                    StartSong(resultPlaySongData);
                                }
                                else
                                {
                                    mCurrentPlayMusicVideoPath = null;
                                    DismissProgressLayout();
                                    ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                                }
                            }

                            // These are reset for every result, including a null one. A null
                            // result leaves the progress layout shown.
                            mSongDownloaderPreviousSongNumber = 0;
                            mDownloadSongFileTask = null;
                        }
                    });
        }
        else if (afterOperation == 2)
        {
            // An add-favorite download is never replaced. While one runs, a second request only
            // shows a toast.
            if (mAddFavoriteSongFileTask != null && mAddFavoriteSongFileTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail_downloading);
            }
            else
            {
                ShowProgressLayout();

                mAddFavoriteSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolerPath,
                        new DownloadManager.OnDownloadSongFileListener()
                        {
                            @Override
                            public void OnDownloadSongFileProgress( SongInfo songInfo, int progress )
                            {
                                SetProgressText(progress + "%");
                            }

                            @Override
                            public void OnDownloadSongFileResult( Result result, int afterOperation, PlaySongData resultPlaySongData )
                            {
                                if (result != null)
                                {
                                    // Both downloads share the progress layout. It is hidden only
                                    // when no play download is still running, so a play download
                                    // keeps its progress on screen.
                                    if (mDownloadSongFileTask == null || mDownloadSongFileTask.getStatus() != AsyncTask.Status.RUNNING)
                                    {
                                        DismissProgressLayout();
                                    }

                                    if (result.GetCode() == -1)
                                    {
                                        AddFavoriteSongOperation(resultPlaySongData.GetSongInfo());
                                    }
                                    else if (result.GetCode() == 7 || result.GetCode() == 8)
                                    {
                                        ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                                    }
                                    else
                                    {
                                        ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail);
                                    }
                                }

                                mAddFavoriteSongFileTask = null;
                            }
                        });
            }
        }

    }

    /**
     * Once the song is a favorite, its cached copies are deleted. With an encryption extension
     * there is one file. Otherwise separate mp3, mid and lyrics files are removed.
     */
    private void AddFavoriteSongOperation( final SongInfo songInfo )
    {
        if (mKaraokeSongDBHelper != null)
        {
            mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
        }

        ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);

        if( KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0 ) {
            File file = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber()));
            if (file.exists())
            {
                file.delete();
            }
        }else {

            File mp3File = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mp3"));
            if (mp3File.exists()) {
                mp3File.delete();
            }

            File midFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mid"));
            if (midFile.exists()) {
                midFile.delete();
            }

            // Only the first supported lyrics extension is checked.
            File lyricsFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0]));
            if (lyricsFile.exists()) {
                lyricsFile.delete();
            }
        }

        ChangePlayPauseButtonBackground();
    }

}
