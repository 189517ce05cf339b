/*
 * Both methods are empty and ignore their arguments.
 */
package com.ElraRia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's loader, which this build cannot have. It shows no ad: the
 * screen's ad layout (contentAdLayout) stays empty.
 */
public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    /**
     * The ad service starts its ads afresh here; with no ads there is nothing to reset.
     */
    public static void reset() {
    }
}
