package net.nordalor.karaoke.ui.activity;

import android.animation.Animator;
import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;

public class BattleSongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener
		, BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener
		, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener
		, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener
{
	private SongInfoLayout mSongInfoLayout;
	private VideoSurfaceView mVideoSurfaceView;
	
	private Handler mHandler;

	private LinearLayout mLayoutUsedItem;

	private LinearLayout mLayoutAttackItem;
	private GridLayout mLayoutBattleItemList;
	private RelativeLayout mLayoutBattleBackgroundUsed;

	private RelativeLayout mLayoutBattleLockChainUsed;
	private ImageView mIvBattleDoubleUsed;	
	private ImageView mIvBattleEraserUsed;	
	private ImageView mIvBattleStarUsed;
	private ImageView mIvBattleItemUsed;	
	private ImageView mIvBattleItemHammerActivate;	
	private ImageView mIvBattleItemHammerEffect;	
	private ImageView mIvBattleItemLockChainUsed;
	

	private ImageView mIvBattleItemUfoUsed;
	private RelativeLayout mLayoutBattleItemUfoUsed;

	private FrameLayout mLayoutNoteRoot;
	private LyricsSurfaceView mLyricsSurfaceView;
	private Animation mAnimationBattleItemBg;
	
	private PlaySongData mPlaySongData;

	private boolean isBattleResult;
	private boolean isReadyOwn, isReadyEnenmy;	
	
	private ArrayList<String> mBackgroundFileList;
	private int mVideoFileIndex;

	private boolean mIsDuringBattleItemStar;
	
	private void checkPrepareBattle() {
		Log.e("YDLEE", "checkPrepareBattle() isReadyOwn:"+isReadyOwn + " isReadyEnenmy:" + isReadyEnenmy);
		// AI mode starts at once with no handshake, and startBattle runs on the calling thread, so
		// the caller must already be on the UI thread. In network mode startBattle is posted to
		// the UI thread.
		if(GlobalDefine.sIsBattleAIMode) {//AI모드
			startBattle();	
		} else {
			if(isReadyOwn && isReadyEnenmy) {
				// State 2 is sent only when both sides are ready. State 1 is sent when only this
				// side is ready, and nothing is sent before this side is ready.
				GameSocketManager.getInstance().sendState(2); // 서로 생성이 준비됨을 알림
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						startBattle();
					}
				});
			} else if(isReadyOwn && !isReadyEnenmy) {
				GameSocketManager.getInstance().sendState(1); // 생성이 준비됨을 알림
			}
		}		
	}
	
	private void startBattle() {
		Log.e("YDLEE", "startBattle()");
		DismissProgressLayout();
		if(isBattleResult) {
			mSongInfoLayout.SetSongInfo(mPlaySongData.GetSongInfo());
			
			// The count and the current video are captured before the list is replaced, because
			// the index is reset to 0 below.
			int nVideoFileCount = (mBackgroundFileList != null)? mBackgroundFileList.size() : 0;
			String firstVideo = (mVideoFileIndex >= 0 && nVideoFileCount > mVideoFileIndex)? mBackgroundFileList.get(mVideoFileIndex) : null;

			if(mBackgroundFileList != null && mBackgroundFileList.size() > 0 && mVideoFileIndex >=0 && mBackgroundFileList.size() > mVideoFileIndex )
			{
				mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), Environment.DIRECTORY_MOVIES, mBackgroundFileList.get(mVideoFileIndex));
			}
			else
			{
				mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), Environment.DIRECTORY_MOVIES, null);
			}
			
			mVideoFileIndex = 0;
			if(mBackgroundFileList != null && mBackgroundFileList.size() > 0 )
			{
				// When both the old and the new list hold one file and it is the same video,
				// playback is left running instead of restarting.
				if(!(mBackgroundFileList.size() == 1 && nVideoFileCount == 1 && mBackgroundFileList.get(mVideoFileIndex).equals(firstVideo)))	//패턴 1개일때 바로 전의 곡과 같으면 중지
				{
					mVideoSurfaceView.pause();
					InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
				}
			}
			
			mLyricsSurfaceView.PlayLyrics();
			mSongInfoLayout.setVisibility(View.VISIBLE);
		}else {
			ShowOneButtonDialog(getString(R.string.error_broken_default_file));
			CancelSong();
			// Only a file under the song cache directory is deleted; an encrypted song stored
			// anywhere else is kept.
			if(mPlaySongData != null && mPlaySongData.GetSongInfo() != null && mPlaySongData.GetSongInfo().GetEncryptionFilePath() != null && mPlaySongData.GetSongInfo().GetEncryptionFilePath().startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext())))
			{
				File fileErrorSong = new File(mPlaySongData.GetSongInfo().GetEncryptionFilePath());
				fileErrorSong.delete();
			}
		}
	}
	

	/**
	 * Plays the centre icon for item index what (0 star to 7 lock); any other value throws
	 * ArrayIndexOutOfBoundsException. When isJustAnimation is true only the icon is shown and no
	 * effect starts.
	 */
	private void StartAnimationBattleItemUsed(int what, boolean isJustAnimation)
	{
		// The order of this array must match the switch cases below, because both are indexed by
		// the same what value.
		int[] imgResId = {
				R.drawable.img_battle_item_star_center,
				R.drawable.img_battle_item_hammer_center,
				R.drawable.img_battle_item_shield_center,
				R.drawable.img_battle_item_double_center,
				R.drawable.img_battle_item_ufo_center,
				R.drawable.img_battle_item_soundoff_center,
				R.drawable.img_battle_item_eraser_center,
				R.drawable.img_battle_item_lock_center
		};
		
		mIvBattleItemUsed.setBackgroundResource(imgResId[what]);
		YoYo.with(Techniques.FadeInUp)
		.duration(500)
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				mIvBattleItemUsed.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animator) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				StartAnimationFadeOut(mIvBattleItemUsed);
				if (!isJustAnimation)
				{
					switch (what) {
					case 0: //별 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_star);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						StartAnimationStar();
						// Each timed item posts a start message now and its end message 10500 ms
						// later. The pairs are 5000/5100 for star, 5200/5300 for shield, 5400/5500
						// for double and 4600/4700 for sound off.
						mHandler.sendEmptyMessage(5000);
						mHandler.sendEmptyMessageDelayed(5100, 10500);
						break;
					case 1: //해머 아이템
						SetHammerActivateLocation();
						SetHammerEffectLocation();
						StartAnimationActivateHammer();
						break;
					case 2: //방패 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_shield);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						mHandler.sendEmptyMessage(5200);
						mHandler.sendEmptyMessageDelayed(5300, 10500);
						break;
					case 3: //더블 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_double);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						StartAnimationDouble();
						mHandler.sendEmptyMessage(5400);
						mHandler.sendEmptyMessageDelayed(5500, 10500);
						break;
					case 4: //UFO 아이템
						// UFO is the exception: 4000 is posted after 500 ms and 4100 after 9500
						// ms.
						mHandler.sendEmptyMessageDelayed(4000, 500);
						mHandler.sendEmptyMessageDelayed(4100, 9500);
						break;
					case 5: //음소거 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_soundoff);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						mHandler.sendEmptyMessageDelayed(4600, 0);
						mHandler.sendEmptyMessageDelayed(4700, 10500);
						break;
					case 6: //지우개 아이템
						StartAnimationEraser();
						break;
					case 7: //자물쇠
						StartAnimationLock();
					default:
						break;
					}
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {}
		})
		.playOn(mIvBattleItemUsed);
	}

	/*
	 * UFO 아이템
	 */
	private void StartAnimationBattleItemUfo(boolean isStart, int delay)
	{
		// Slide Transition 생성
		Transition slide = new Slide(Gravity.TOP);
		slide.setDuration(2000);
		slide.addTarget(mIvBattleItemUfoUsed);
		
		//UFO start&end
		TransitionManager.beginDelayedTransition(mLayoutBattleItemUfoUsed, slide);
		mIvBattleItemUfoUsed.setVisibility((isStart)? View.VISIBLE : View.GONE);

		if(isStart) {
			// Item buttons stay unclickable for as long as the UFO is shown.
			EnableBattletleItemList(mLayoutBattleItemList, false);	//UFO가 시작하면 아이템 박스 잠시 잠금
		}else {
			EnableBattletleItemList(mLayoutBattleItemList, true);	//UFO가 끝나면 아이템 박스 잠금 풀림
		}

		//Background start&end
		Transition fade = new Fade();
		fade.setDuration(1000);
		fade.setStartDelay(500);
		fade.addTarget(mLayoutBattleItemUfoUsed);
		
		TransitionManager.beginDelayedTransition(mLayoutNoteRoot, fade);
		
		mLayoutBattleItemUfoUsed.setVisibility((isStart)? View.VISIBLE : View.GONE);
	}
	
	/*
	 * 자물쇠 아이템
	 */
	private void StartAnimationLock()
	{
		YoYo.with(Techniques.DropOut)
		.duration(1000)
		.withListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// The item list is locked for the drop (1000 ms) plus the pulse below (500 ms with
				// 17 repeats), and is unlocked only in the inner onAnimationEnd.
				mLayoutBattleLockChainUsed.setVisibility(View.VISIBLE);
				EnableBattletleItemList(mLayoutBattleItemList, false);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				YoYo.with(Techniques.Pulse)
				.duration(500)
				.repeat(17)
				.withListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						StartAnimationFadeOut(mIvBattleItemLockChainUsed);
						mLayoutBattleLockChainUsed.setVisibility(View.INVISIBLE);
						EnableBattletleItemList(mLayoutBattleItemList, true);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				})
				.playOn(mIvBattleItemLockChainUsed);
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleItemLockChainUsed);
	}
	
	/**
	 * Only the direct children are toggled. Setting a click listener on a child afterwards makes
	 * it clickable again.
	 */
	private void EnableBattletleItemList(GridLayout v, boolean isEnable)
	{
		int size = v.getChildCount();
		GridLayout mGridLayout = (GridLayout)v;
		for (int i=0; i<size; i++)
		{
			mGridLayout.getChildAt(i).setClickable(isEnable);
		}
	}
	
	/**
	 * The hammer chain runs in order: activate (1000 ms), then effect, then
	 * RemoveBattleItemByHammer when the effect ends.
	 */
	public void StartAnimationActivateHammer()
	{
		YoYo.with(Techniques.RotateInDownRight)
		.duration(1000)
		.interpolate(new AnticipateInterpolator())
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				 mIvBattleItemHammerActivate.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animator) {}
			@Override
			public void onAnimationEnd(Animator animator) {
				StartAnimationFadeOut(mIvBattleItemHammerActivate);
				StartHammerEffect();
			}
			@Override
			public void onAnimationCancel(Animator animator) {}
		})
		.playOn(mIvBattleItemHammerActivate);
	}
	
	public void StartHammerEffect()
	{
		YoYo.with(Techniques.RubberBand)
		.duration(500)
		.repeat(1)
		.interpolate(new AnticipateInterpolator())
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				mIvBattleItemHammerEffect.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animator) {}
			@Override
			public void onAnimationEnd(Animator animator) {
				StartAnimationFadeOut(mIvBattleItemHammerEffect);
				RemoveBattleItemByHammer();
			}
			@Override
			public void onAnimationCancel(Animator animator) {}
		})
		.playOn(mIvBattleItemHammerEffect);
	}
	
	private void StartAnimationFadeOut(View view)
	{
		YoYo.with(Techniques.FadeOut)
		.duration(600)
		.playOn(view);
	}
	
	/**
	 * 해머로 적용 중인 아이템 효과를 제거한다.
	 */
	private void RemoveBattleItemByHammer()
	{
		// Pending 4800 messages are dropped, and 4700 and 4900 are posted, so the sound-off and
		// eraser end handlers run early after 100 ms.
		if(mHandler.hasMessages(4800)){
			mHandler.removeMessages(4800);
		}
		if(mHandler.hasMessages(4800)){
			mHandler.removeMessages(4800);
		}

		mHandler.sendEmptyMessageDelayed(4700, 100);
		mHandler.sendEmptyMessageDelayed(4900, 100);

		if(mAnimationBattleItemBg!=null){
			mAnimationBattleItemBg.cancel();
		}
		
		mLayoutBattleBackgroundUsed.clearAnimation();
		
		for (int i=0; i<mLayoutAttackItem.getChildCount(); i++)
		{
			Message msg = new Message();
			msg.what = 2100;
			// The tag of every child of mLayoutAttackItem must be an Integer; a null or other tag
			// makes this cast fail.
			msg.arg1 = (int) mLayoutAttackItem.getChildAt(i).getTag();
			msg.arg2 = 1;
			mHandler.sendMessageDelayed(msg, 100);
		}
		
		Message msg = new Message();
		msg.what = 2200;
		msg.arg1 = 1;
		msg.arg2 = 0;
		// This is sent without delay, so it is handled before the 100 ms messages queued above.
		mHandler.sendMessage(msg);
	}
	
	private void SetHammerActivateLocation()
	{	
		float offset = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_offset);
		float start = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_start);
		float topMargin = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_topmargin);
		float width = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_width);
		float height = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_height);
		
		int count_item = mLayoutUsedItem.getChildCount();	
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)width, (int)height);
		param.topMargin = (int) topMargin;
		// The hammer moves right by one offset per used item. For example, with start 100 px,
		// offset 40 px and 3 items, leftMargin is 100 + 3 × 40 = 220 px; getDimension gives pixels
		// and the cast truncates.
		param.leftMargin = (int) (start + (count_item*offset));
		mIvBattleItemHammerActivate.setLayoutParams(param);
	}
	
	private void SetHammerEffectLocation()
	{
		float offset = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_offset);
		float start = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_start);
		float topMargin = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_topmargin);
		float width = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_width);
		float height = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_height);
		
		int count_item = mLayoutUsedItem.getChildCount();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)width, (int)height);
		param.topMargin = (int) topMargin;
		param.leftMargin = (int) (start + (count_item*offset));
		mIvBattleItemHammerEffect.setLayoutParams(param);
	}

	private void StartAnimationBackground(final View view, int i) {
		// One Animation object is shared by every background effect. It is reset so it can
		// restart, and the listener below replaces the one from the previous item.
		mAnimationBattleItemBg.reset();
		view.startAnimation(mAnimationBattleItemBg);
		
		view.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The background view is hidden once the shared animation ends.
				view.setVisibility(View.GONE);
			}
		});
	}
	
	private void StartAnimationEraser()
	{
		YoYo.with(Techniques.Shake)
		.duration(1000)
		.repeat(1)
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mIvBattleEraserUsed.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				StartAnimationFadeOut(mIvBattleEraserUsed);
				// The eraser effect starts with 4800 after the shake and ends with 4900 9500 ms
				// later.
				mHandler.sendEmptyMessageDelayed(4800, 0);
				mHandler.sendEmptyMessageDelayed(4900, 9500);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleEraserUsed);
	}
	
	private void StartAnimationDouble()
	{
		YoYo.with(Techniques.DropOut)
		.duration(500)
		.repeat(18)
		.withListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				mIvBattleDoubleUsed.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				mIvBattleDoubleUsed.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleDoubleUsed);

	}
	
	private void StartAnimationStar()
	{
		YoYo.with(Techniques.Pulse)
		.duration(500)
		.repeat(18)
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mIvBattleStarUsed.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				mIvBattleStarUsed.setVisibility(View.GONE);
				// The star flag is cleared only when the pulse ends, and it is never cleared by
				// the 5100 message.
				mIsDuringBattleItemStar = false;
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleStarUsed);
	}
		
	/*
	 * 배틀모드 아이템 제거 메세지 등록
	 */
	private void SendMsgRemoveBattleItem(int what, int item_code, int who, long delay) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = item_code;
		msg.arg2 = who;
		mHandler.sendMessageDelayed(msg, delay);
	}
	

	/*
	 * 배틀 메세지를 제거하고 에코 오디오 엔진을 해제한다.
	 */
	private void DestroyEchoAudioEngine(){
		//핸들러 메세지 제거
		ClearBattleMessage();

		//에코 오디오 엔진 해제
		if(EchoAudio.getInstance() != null) {
			EchoAudio.getInstance().DestroyEchoAudio(true);
		}		
	}
	
	private void CheckSkipInterlude() {}

	@Override
	public void OnVoiceFinish() {}

}
