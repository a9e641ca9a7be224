/*
 * Base for interstitial ad helpers that runs a caller's callback at most once around an ad, at the
 * point each subclass picks through getState(), and then notifies AdManager. A static broadcast
 * receiver, registered once through registerReceiver, watches audio service state changes and
 * captures the current item on a pause.
 */
package com.velvibex.jekafo.mali;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean interstitialShown;

    static Context appContext;

    /**
     * While true, the next Paused broadcast stores its item in currentItem and resets this flag,
     * so only one item is captured per request.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;

    private static AudioServiceReceiver stateReceiver;

    boolean enabled = true;

    protected abstract int getState();

    protected abstract boolean isReady(Activity activity);

    protected void onPrepare(Activity activity) {
    }

    protected final void onResume() {
        if (getState() == AdState.ON_PAUSE_OR_RESUME) {
            runPendingCallback();
        }
        AdManager.onInterstitialDone();
    }

    protected final void onPause() {
        if (getState() == AdState.ON_PAUSE || getState() == AdState.ON_PAUSE_OR_RESUME) {
            runPendingCallback();
        }
        AdManager.onInterstitialDone();
    }

    public final boolean showInterstitial(Activity activity, Runnable runnable) {
        pendingCallback = runnable;

        // BEFORE_SHOW runs the callback before the subclass is asked to show the ad.
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingCallback();
            AdManager.onInterstitialDone();
        }

        boolean shown = shouldShow(activity);
        // When nothing is shown or the state is AFTER_SHOW, the callback runs now; if it already
        // ran, runPendingCallback finds null and does nothing.
        if (!shown || getState() == AdState.AFTER_SHOW) {
            runPendingCallback();
            AdManager.onInterstitialDone();
        }
        return shown;
    }

    protected abstract boolean shouldShow(Activity activity);

    private Runnable pendingCallback;

    /**
     * Clearing after running makes each stored callback fire at most once across showInterstitial,
     * onPause and onResume.
     */
    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    protected abstract boolean isAdLoaded();


    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && "com.velvibex.jekafo.mali.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String action = intent.getStringExtra("com.velvibex.jekafo.mali.extra.STATE");
                // Missing or unknown state names are ignored, since valueOf throws for names
                // outside the enum.
                if (action == null) {
                    return;
                }
                final AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(action);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                    case Paused: {
                        if (awaitingItem) {
                            final Object item = intent.getParcelableExtra("com.velvibex.jekafo.mali.extra.CURRENT_ITEM");
                            // An extra that is absent or not an AudioItem leaves currentItem null.
                            currentItem = item instanceof AudioItem ? (AudioItem) item : null;
                            awaitingItem = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
