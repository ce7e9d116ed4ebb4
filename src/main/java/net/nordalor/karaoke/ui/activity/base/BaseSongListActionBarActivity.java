package net.nordalor.karaoke.ui.activity.base;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.ui.fragment.SongListFragment;

/**
 * BaseSongListActionBarActivity
 * 액션바 아래에 SongListFragment 하나를 보여주는 액티비티들이 상속받는 베이스 액티비티
 * The fragment's progress requests drive the progress layout of BaseActionBarActivity.
 */
public class BaseSongListActionBarActivity extends BaseActionBarActivity
		implements SongListFragment.OnListRefreshListener, SongListFragment.OnProgressListener {

	protected SongListFragment mSongListFragment;

	/**
	 * 액티비티 초기 설정
	 *
	 * @param layoutResID       레이아웃 리소스 아이디
	 * @param toolBarResID      ToolBar 리소스 아이디
	 * @param titleResID        title 텍스트 리소스 아이디
	 * @param containerResID    SongListFragment가 들어갈 레이아웃 리소스 아이디
	 * @param listType          SongListFragment 리스트 타입
	 */
	protected void Initialize(int layoutResID, int toolBarResID, int titleResID, int containerResID, int listType) {
		Initialize(layoutResID, toolBarResID, titleResID);

		mSongListFragment = SongListFragment.newInstance(this, 0, listType);
		mSongListFragment.SetOnListRefreshListener(this);
		mSongListFragment.SetOnProgressListener(this);
		mSongListFragment.SetOnAdsListener(onAdsListener);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(containerResID, mSongListFragment);
		ft.commit();
	}

	@Override
	public void OnListRefreshStart() {

	}

	@Override
	public void OnListRefreshFinish() {

	}

	@Override
	public void OnShowProgress() {
		ShowProgressLayout();
	}

	@Override
	public void OnDismissProgress() {
		DismissProgressLayout();
	}

	@Override
	public void OnProgressText(String message) {
		SetProgressMessage(message);
	}

	// The rewarded ad the fragment's "no ticket" dialog offers for a free play, as in SearchSongActivity
	private RewardedAd mRewardedAd;
	private int adsListType = 0;

	private SongListFragment.OnAdsListener onAdsListener = new SongListFragment.OnAdsListener() {
		@Override
		public void OnLoadAds(int listType) {
			adsListType = listType;
			mRewardedAd = new RewardedAd(BaseSongListActionBarActivity.this, GlobalDefine.GetAdsId());
			mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		}

		@Override
		public boolean OnShowAds(int listType) {
			if (adsListType == listType && mRewardedAd.isLoaded()) {
				mRewardedAd.show(BaseSongListActionBarActivity.this, adCallback);
				return true;
			}
			return false;
		}
	};

	private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
		@Override
		public void onRewardedAdLoaded() {
			mSongListFragment.setAvailableShowAds(true);
		}

		@Override
		public void onRewardedAdFailedToLoad(LoadAdError adError) {
			mSongListFragment.setAvailableShowAds(false);
		}
	};

	private RewardedAdCallback adCallback = new RewardedAdCallback() {
		@Override
		public void onRewardedAdFailedToShow(AdError adError) {
			mSongListFragment.finishAds(false);
		}

		@Override
		public void onRewardedAdClosed() {
			if (GlobalDefine.isAvailableAdsPlay()) {
				mSongListFragment.finishAds(true);
			}
		}

		@Override
		public void onUserEarnedReward(RewardItem reward) {
			if (reward != null) {
				GlobalDefine.SetAdsPlayCount(reward.getAmount());
			}
		}
	};
}
