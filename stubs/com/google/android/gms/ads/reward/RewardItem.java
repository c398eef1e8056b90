// Stand-in for the ad service's RewardItem, which no registry here serves: the code reads nothing
// from it.
package com.google.android.gms.ads.reward;

/**
 * An empty class; the real RewardItem is an interface offering getType and getAmount.
 */
public class RewardItem
{
}
