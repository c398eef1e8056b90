// Stand-in for the ad service's MobileAds entry point, which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds
{
    /**
     * Does nothing; the real call starts the SDK.
     */
    public static void initialize(Context context)
    {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        // Returns a new object per call; the real method returns a singleton.
        return new RewardedVideoAd();
    }
}
