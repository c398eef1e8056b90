// Stand-in for the ad service's RewardedVideoAd, which no registry here serves. It plays no
// video: a load makes it ready, and show() reports the ad opened and then closed.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request)
    {
        loaded = true;
        // Reports at once, on the caller's thread; a real load is asynchronous and can fail.
        listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        // Ignores loaded and leaves it set; a real show also sends started, completed and
        // onRewarded.
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdClosed();
    }
}
