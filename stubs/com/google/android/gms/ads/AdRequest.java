// Stand-in for the ad service's AdRequest, which no registry here serves: a request that carries
// nothing. Not the ad service itself.
package com.google.android.gms.ads;

public class AdRequest
{
    /**
     * Only build() exists here; the real Builder also offers setters such as addKeyword and
     * addTestDevice.
     */
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
