// Stand-in for Google Mobile Ads (19.x API): a rewarded ad with no ad network behind it. Loading always
// succeeds; show() runs opened, earned reward and closed on the main thread, so the app's reward path runs.
// The reward amount is the system property "karaoke.ads.reward" (default 1).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mLoaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        mHandler.post(() -> {
            mLoaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!mLoaded) {
            callback.onRewardedAdFailedToShow(new AdError(3, "The ad has not loaded"));
            return;
        }
        mLoaded = false;
        final int amount = Integer.getInteger("karaoke.ads.reward", 1);
        mHandler.post(() -> {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem() {
                @Override
                public String getType() {
                    return "play";
                }

                @Override
                public int getAmount() {
                    return amount;
                }
            });
            callback.onRewardedAdClosed();
        });
    }
}
