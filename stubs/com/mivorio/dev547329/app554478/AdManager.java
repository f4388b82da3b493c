package com.mivorio.dev547329.app554478;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service, which cannot be had here. It loads nothing and sends
 * nothing over the network: the screens' ad box stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would fill the ad box of the activity with a content ad; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would drop the loaded ads so that the next load fetches new ones; there are none. */
    public static void reset() {
    }
}
