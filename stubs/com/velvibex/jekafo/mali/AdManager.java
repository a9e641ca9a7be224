// Stand-in for the ad network: no ad is loaded or shown, so the ad layout stays empty.
package com.velvibex.jekafo.mali;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; the stand-in leaves it empty. */
    public static void showContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    /** Would refresh the ads when a screen comes back; the stand-in has none. */
    public static void onRestart() {
    }

    /** Would release the interstitial once its callback ran or was skipped. */
    public static void onInterstitialDone() {
    }
}
