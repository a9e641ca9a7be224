/*
 * Reads the stored player type from the app's default shared preferences.
 */
package com.velvibex.jekafo.mali;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type stored under "player_type", STREAM when none is stored. */
    static PlayerType getPlayerType(final Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant; only a missing key falls back to STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
