// Stand-in for the ad service's AdListener, which no registry here serves: banner events that do
// nothing until overridden.
package com.google.android.gms.ads;

/**
 * Only two callbacks are declared here; the real AdListener also has onAdOpened, onAdClosed and
 * onAdFailedToLoad.
 */
public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdLeftApplication()
    {
    }
}
