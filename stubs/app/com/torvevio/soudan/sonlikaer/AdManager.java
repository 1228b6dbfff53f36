package com.torvevio.soudan.sonlikaer;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: no ad is ever loaded, so the ad layout
 * stays empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    static void refreshAds()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }
}
