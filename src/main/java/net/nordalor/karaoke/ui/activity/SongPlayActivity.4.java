package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

/**
 * Song playback screen. It coordinates the song player, lyrics, background or music video,
 * downloads, scoring and headset events.
 */
public class SongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener
{
    private boolean mIsConnectedHeadSetToPlaySong;
    private SongInfoLayout mSongInfoLayout;
    
    private VideoSurfaceView mVideoSurfaceView;
    private boolean IsPlayMusicVideo()
    {
        // Music video mode is on exactly while a music video path is set, and SetNotExistSongFile
        // clears it.
        return mCurrentPlayMusicVideoPath != null;
    }

	private ArrayList<String> mBackgroundFileList;
	private int mVideoFileIndex;
    private boolean HasMovieFiles() 
    {
    	boolean result = false;
    	
    	// Any entry in the movie directory counts, including subfolders. A null from listFiles
    	// counts as none.
    	File folder = new File(GlobalDefine.GetMovieDirectory(this));
    	if (folder.exists()) 
        {
        	File[] files = folder.listFiles();
        	if (files != null && files.length > 0) 
        	{
        		result = true;
        	}
        }
    	
    	return result;
    }

    private void PlayBackgroundResource()
	{
        if (mVideoSurfaceView != null)
        {
			if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
            {
				// mVideoFileIndex must already be within the list.
				InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
			}
		}
	}
    private void InitVideoPlayer(final String filePath, final boolean isMute, final int afterOperation)
    {
        // http and https paths are passed on without a file check. A local path must exist, and
        // otherwise the call does nothing.
        if (filePath != null && (filePath.startsWith("http://") || filePath.startsWith("https://") || (new File(filePath).exists())))
        {
            mVideoSurfaceView.setVideoPath(filePath);
            mVideoSurfaceView.SetOnPlayListener(new VideoSurfaceView.OnPlayListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    boolean result = false;

                    Log.i("SongPlayActivity", "onError()");

                    String nextFielPath = null;
                    if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                    {
                        // With a single background file the same file is retried. Otherwise the
                        // next one is tried, wrapping back to index 0.
                        if (mBackgroundFileList.size() <= 1)
                        {
                            nextFielPath = mBackgroundFileList.get(0);
                        } else
                        {
                            mVideoFileIndex++;
                            if( mVideoFileIndex >= mBackgroundFileList.size() ) mVideoFileIndex = 0;
                            nextFielPath = mBackgroundFileList.get(mVideoFileIndex);
                        }

                        InitVideoPlayer(nextFielPath, true, 0);
                    }

                    return result;
                }

                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    Log.i("SongPlayActivity", "videoplayer onPrepared() ");
                    // Background clips play silent. Music videos play at full volume, except types
                    // 300-399 with VCD melody "Y", which play at 0.9.
                    if (isMute)
                    {
                        mediaPlayer.setVolume(0.0f, 0.0f);
                    } else
                    {
                        SongInfo currentSongInfo = mSongPlayer.GetCurrentSongInfo();

                        if (currentSongInfo != null && currentSongInfo.GetSongTypeToInt() >= 300 && currentSongInfo.GetSongTypeToInt() <= 399)
                        {
                            String VCD_melody_YN = currentSongInfo.GetVCDMelodyYN();
                            if (VCD_melody_YN != null && VCD_melody_YN.equals("Y"))
                            {
                                Log.i("HJLEE", "1 VCD_melody_YN : " + VCD_melody_YN);
                                mediaPlayer.setVolume(0.9f, 0.9f);
                            } else
                            {
                                Log.i("HJLEE", "2 VCD_melody_YN : " + VCD_melody_YN);
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                        } else
                        {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                    }

                    mediaPlayer.start();

                    // 1, 3: 영상 준비가 끝나면 노래 시작
                    if (afterOperation == 1 || afterOperation == 3)
                    {
                        if (EchoAudio.getInstance() != null)
                        {
                            // Score judging gets the parsed note infos and starts before the song
                            // player, so judging is ready when the song begins.
                            EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
                            EchoAudio.getInstance().startJudgeScore();
                        } else
                        {
                            Log.i("SongPlayActivity", "StartSong() , instance is null");
                        }

                        mSongPlayer.Start();
                    }
                }

                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    Log.i("SongPlayActivity", "onCompletion()");
                    // When a music video ends, the head of the play list is removed and scoring
                    // runs with the song duration.
                    if (IsPlayMusicVideo())
                    {
                        GlobalDefine.RemovePlayList(0);

                        CheckScoreAndNextPlay(false, mSongPlayer.GetDuration());
                    } else
                    {
                        String nextFielPath = null;
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                        {

                            // Past the end of the list, a reshuffle is requested with the
                            // just-finished clip. If the new first entry is that same clip and
                            // there is more than one, it is skipped so the same clip never plays
                            // twice in a row. For example, with 3 clips at index 2 the index
                            // becomes 3, item 2 is the previous clip, and the list is reshuffled.
                            mVideoFileIndex++;
                            String previousFileName = mBackgroundFileList.get(mVideoFileIndex - 1);
                            if (mBackgroundFileList.size() <= mVideoFileIndex)
                            {
                                mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(
                                        getApplicationContext(), "Movies", previousFileName);
                                mVideoFileIndex = 0;
                                if (mBackgroundFileList != null && mBackgroundFileList.size() > 1
                                        && mBackgroundFileList.size() > 1)
                                {
                                    if (mBackgroundFileList.get(mVideoFileIndex).equals(previousFileName))
                                    {
                                        mVideoFileIndex++;
                                    }
                                }
                                nextFielPath = mBackgroundFileList.get(mVideoFileIndex);
                            } else
                            {
                                nextFielPath = mBackgroundFileList.get(mVideoFileIndex);
                            }
                        }

                        if (nextFielPath != null && nextFielPath.length() > 0)
                        {
                            Log.i("SongPlayActivity", "onCompletion() - nextFileName : " + nextFielPath);

                            InitVideoPlayer(nextFielPath, true, 0);
                        }
                    }
                }
            });
        }
    }

    private LyricsSurfaceView mLyricsSurfaceView;
    private SeekBar mSbSongduration;

    private SongPlayer mSongPlayer;

    private KaraokeSongDBHelper mKaraokeSongDBHelper;

    private boolean IsPlayingSong()
    {
        boolean result = false;

        if (mLyricsSurfaceView != null)
        {
            result = IsShowingSongInfo();
        }

        if (mSongPlayer != null)
        {
            result |= mSongPlayer.IsPlayingSong();
        }

        // Song info being set also counts as playing, even when the player has stopped.
        result |= mSongPlayer.GetCurrentSongInfo() != null;

        return result;
    }

    private boolean IsShowingSongInfo()
    {
        return mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE;
    }

    private boolean IsPreparingSong()
    {
        boolean result = false;

        if (mSongPlayer != null)
        {
            result = mSongPlayer.IsPreparingSong();
        }

        return result;
    }

    private String mCurrentPlayMusicVideoPath;
    
    private boolean mLimitAppUse;
    
    private void CheckSongFile(PlaySongData playSongData)
    {
        if (playSongData != null && playSongData.GetSongInfo() != null)
        {
            Log.i("SongPlayActivity", "CheckSongFile(), songInfo :" + playSongData.GetSongInfo().GetSongNumber());


            if (IsPlayMusicVideo())
            {
                if (mVideoSurfaceView != null)
                {
                    mVideoSurfaceView.setVisibility(View.GONE);
                    mVideoSurfaceView.setVisibility(View.VISIBLE);
                    mVideoSurfaceView.pause();
                }
            }

            // Any current song is cancelled before a new one is prepared.
            if (IsPlayingSong())
            {
                CancelSong();
            }

            int songType = playSongData.GetSongInfo().GetSongTypeToInt();
            // Types 300-399 need the network and use no local file.
            if (songType >= 300 && songType <= 399)
            {
                boolean result = Utils.IsConnectedNetwork(getApplicationContext());
                if (!result)
                {
                    ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                    DismissProgressLayout();

                    CancelSong();
                } else
                {
                    StartSong(playSongData);
                }
            } else
            {
                // The song directory is searched first, then the cache. A null songFilePath means
                // neither holds the file.
                String songFilePath = GlobalDefine.GenerateSongFilePath(
                        GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());
                if (songFilePath != null && (new File(songFilePath)).exists())
                {
                    playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
                } else
                {
                    songFilePath = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this),
                            playSongData.GetSongInfo().GetSongNumber());
                    if (songFilePath != null && (new File(songFilePath)).exists())
                    {
                        playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
                    } else
                    {
                        songFilePath = null;
                    }
                }

                if (songFilePath != null)
                {
                    StartSong(playSongData);
                } else
                {
                    String downloadFolerPath = null;
                    // Favorite songs are downloaded to the song directory. Others go to the capped
                    // cache.
                    if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber()))
                    {
                        downloadFolerPath = GlobalDefine.GetSongDirectory(this);
                    } else
                    {
                        downloadFolerPath = GlobalDefine.GetSongCacheDirectory(this);
                        // 캐시 파일이 10개 이상이면 정렬 후 앞쪽부터 지우기
                        File cacheFolder = new File(downloadFolerPath);
                        File[] cacheFileList = cacheFolder.listFiles();
                        if (cacheFileList != null && cacheFileList.length >= 10)
                        {
                            cacheFileList = Utils.SortFileList(cacheFileList, 1, 0);
                            // Keeps at most 9 cached songs so the download brings the cache back
                            // to 10. With 12 files, 12 - 10 + 1 = 3 are deleted, namely the first
                            // three after SortFileList.
                            int deleteCount = cacheFileList.length - 10 + 1;
                            for (int i = 0; i < deleteCount; i++)
                            {
                                cacheFileList[i].delete();
                            }
                        }
                    }

                    DownloadSongFile(playSongData, downloadFolerPath, 1);
                }
            }
        } else
        {
            // Without song data there is nothing to play, so the activity closes.
            finish();
        }
    }

    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;

    private long mSavedDuration;

    private void StartSong(final PlaySongData playSongData)
    {
        mLyricsSurfaceView.SetSelectSong(playSongData.GetSongInfo());
        mSongPlayer.SetSongInfo(playSongData.GetSongInfo(), playSongData.GetType());
        mSongPlayer.SetBattleMode(GlobalDefine.GetBattleMode(), GlobalDefine.GetCurrentGameMode());
        mSongPlayer.SetOnPreparedListener(new SongPlayer.OnPreparedListener()
        {
            @Override
            public void OnPrepared(boolean result)
            {
            	boolean onlinePlay = false;
            	// Only a logged-in user can get full play. Offline, each play draws on a stored
            	// count, and online, IsExpired decides.
            	if ((true == GlobalDefine.IsLogined())) //오프라인 플레이조건
            	{
            		if (false == Utils.IsConnectedNetwork(getApplicationContext()))
            		{
            			// The do-while(false) runs exactly once and serves as a block that break
            			// can leave. A break skips the remaining checks but keeps the onlinePlay
            			// value set just before it.
            			do
            			{
		            		// An expired state is never cleared on the offline path, and the count
		            		// is forced back to 0 each time it is seen.
		            		if (true == GlobalDefine.GetContentExpireState(getApplicationContext())) //이미 만료된 이력이 있으면 종료. 
		            		{
		            			ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);
		            			GlobalDefine.SetContentExpireState(getApplicationContext(), true);
		            			GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
		            			onlinePlay = false;		
		            			break;
		            		}
		            		else //만료이력 체크
		            		{
			            		int leftCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
			            		if( leftCount <= 0 ) //남은 횟수가 없는 경우
			            		{
			            			ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);				
			            			GlobalDefine.SetContentExpireState(getApplicationContext(), true);			            
			            			GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
			            			onlinePlay = false;
			            			break;
			            		}
			            		else 
			            		{
			            			// One offline play is used up here. With 1 play left, the
			            			// toast shows 0, this song still plays, and the state is
			            			// marked expired so the next offline start is refused.
			            			--leftCount;
			                		ShowCommonToastMessage(String.format(getString(R.string.toast_msg_offline_mode), leftCount));
			                		if (leftCount > 0) //노래나옴.
			                		{
			                			GlobalDefine.SetContentExpireState(getApplicationContext(), false);
			                			GlobalDefine.SetContentPlayCount(getApplicationContext(), leftCount);
			                			onlinePlay = true;
			                		}
			                		else //노래 마지막곡을 플레이함.
			                		{
			                			GlobalDefine.SetContentExpireState(getApplicationContext(), true);	
			                			GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);	
			                			onlinePlay = true;
			                			break;
			                		}		            			
			            		}
		            		}
            			}while(false);
            		}
            		else //온라인
            		{
            			if( true == GlobalDefine.IsExpired())
            			{
	            			onlinePlay = false;
            			}
            			else
            			{
            				onlinePlay = true;
            			}
            		}
            	}
            	else
            	{
        			onlinePlay = false;
            	}
            	
            	// Available ad plays grant full play whatever the login, network and expiry checks
            	// above decided.
            	if( true == GlobalDefine.isAvailableAdsPlay() ) {
       			 	onlinePlay = true;
       		 	}
            	
            	// A one-minute limit (60 * 1000 ms) applies when app use is limited, even if full
            	// play was granted. Otherwise it applies only when onlinePlay is false, and -1 is
            	// passed instead of a limit.
            	if (mLimitAppUse) 
            	{
            		mSongPlayer.SetPlayLimitTime(60 * 1000);
            	}
            	else 
            	{
            		if(  onlinePlay == false ) {
            			mSongPlayer.SetPlayLimitTime(60 * 1000);
            		}
            		else
            		{
            			mSongPlayer.SetPlayLimitTime(-1);
            		}
            	}
            	
            	mSavedDuration = mSongPlayer.GetDuration();

            	if( GlobalDefine.IsDebugMode())
            		Log.i("HJLEE", "check duration :" +  mSavedDuration );


            	// The seek bar counts whole seconds. A duration of 215500 ms gives a maximum of
            	// 215.
            	mSbSongduration.setMax((int) (mSavedDuration/1000));
            	Log.i("HJLEE", "getMax : " +  mSbSongduration.getMax());

                int songType = playSongData.GetSongInfo().GetSongTypeToInt();
                // Types 200-299 and 300-399 take their own prepared paths. Every other type plays
                // over the shuffled background clips.
                if (songType >= 200 && songType <= 299)
                {
                    CommonPreparedVideo(playSongData.GetSongInfo(), result);
                } else if (songType >= 300 && songType <= 399)
                {
                    CommonPreparedYouTube(playSongData.GetSongInfo(), result);
                } else
                {
                    DismissProgressLayout();

                    if (result)
                    {
                    	String originalBackgroundFileName = null;
                    	int beforeBackFileCount = 0;

                        mSongInfoLayout.SetSongInfo(playSongData.GetSongInfo());

                    	if( mBackgroundFileList != null ) 
                    	{
                    		beforeBackFileCount = mBackgroundFileList.size();
                    		// The current clip name and list size are captured before the
                    		// reshuffle so the check below can tell whether the lone clip is
                    		// unchanged.
                    		originalBackgroundFileName = mBackgroundFileList.get(mVideoFileIndex);
                    	}
                    	
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0 && mVideoFileIndex >= 0
                        		&& mBackgroundFileList.size() > mVideoFileIndex) 
                        {
                            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", mBackgroundFileList.get(mVideoFileIndex));
                        } else {
                            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
                        }
                        
                        // The index restarts at 0 because the list was just replaced.
                        mVideoFileIndex = 0;
                        
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                        {
                        	//배경 파일이 전후 모두 같은 한 개뿐이면 재생 중인 영상을 그대로 둔다.
                        	if( !((mBackgroundFileList.size() == 1 && beforeBackFileCount == 1) && 
                        			originalBackgroundFileName.equals(mBackgroundFileList.get(mVideoFileIndex))) )
                        	{
                        		// The running clip is paused before a new one is set on the same
                        		// surface.
                        		mVideoSurfaceView.pause();
	                        InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                        	}
                        }

                        mLyricsSurfaceView.PlayLyrics();
                        mSongInfoLayout.setVisibility(View.VISIBLE);
                    } else
                    {
                        ShowOneButtonDialog(getString(R.string.error_broken_default_file));

                        CancelSong();

                        // Only a file inside the cache directory is deleted, so a broken cached
                        // song is fetched again next time. Files in the song directory are kept.
                        if (playSongData != null && playSongData.GetSongInfo() != null
                                && playSongData.GetSongInfo().GetEncryptionFilePath() != null)
                        {
                            if (playSongData.GetSongInfo().GetEncryptionFilePath()
                                    .startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext())))
                            {
                                File cacheFile = new File(playSongData.GetSongInfo().GetEncryptionFilePath());
                                cacheFile.delete();
                            }
                        }
                    }
                }
                
                // The headset state is recorded at song start, separately from the state passed to
                // EchoAudio.
                if (mHeadSetConnectReceiverTask.IsConnectedHeadSet())
                {

                    Log.i("SongPlayActivity", "start song : OnConnectHeadSet()");
                    mIsConnectedHeadSetToPlaySong = true;
                }
                
                // Ad plays are consumed only outside battle mode.
                if( GlobalDefine.GetBattleMode() == false ) {
                	GlobalDefine.useAdsPlayCount();	
                }
            }
        });

        // EchoAudio is created once, using the headset state at that moment. The note listener is
        // reattached on every start.
        if (EchoAudio.getInstance() == null)
        {


            boolean isConnectedHeadSet = false;
            if (mHeadSetConnectReceiverTask != null)
            {
                isConnectedHeadSet = mHeadSetConnectReceiverTask.IsConnectedHeadSet();
            }
            EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3f, isConnectedHeadSet);
        }
        EchoAudio.getInstance().SetOnCurrentNoteInfoListener(this);
        
        // Prepare runs after the OnPrepared listener is set, so the callback above handles its
        // result.
        mSongPlayer.Prepare();

        ShowProgressLayout();
        SetProgressText(R.string.activity_song_play_preparing);
    }

    private void SetNotExistSongFile()
    {
        ShowCommonToastMessage(R.string.error_not_song_file);
        mCurrentPlayMusicVideoPath = null;

        // The background list is loaded only when none exists, so a clip already playing keeps
        // running.
        if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0)
        {
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
			mVideoFileIndex = 0;
            if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
            {
				InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
            }
        }
    }

}
