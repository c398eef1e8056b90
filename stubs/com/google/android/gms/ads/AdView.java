// Stand-in for the ad service's banner AdView, which no registry here serves. It shows a plain
// grey area and serves no ad: a load is reported to the listener later on the main thread, and a
// tap counts as the user leaving the app through the banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * This extends View, whereas the real AdView is a ViewGroup, so it holds no child views.
 */
public class AdView extends View
{
    private AdListener listener = new AdListener() { };

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A real banner tap also reports onAdOpened before leaving; here only
                // onAdLeftApplication fires.
                listener.onAdLeftApplication();
            }
        });
    }

    public void loadAd(AdRequest request)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Every load succeeds here, whereas the real view can report onAdFailedToLoad
                // instead.
                listener.onAdLoaded();
            }
        });
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }
}
