// Stand-in for the ad service's RewardedVideoAdListener, which no registry here serves.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener
{
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewardedVideoCompleted();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int i);
}
