/*
 * Reads the player type, stored by name, from the app's default preferences file.
 */
package com.mivorio.dev547329.app554478;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's player settings, kept in its default shared preferences. No screen offers a way to
 * change them, so they keep their defaults.
 */
final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    // The player type stored by name; STREAM when none is stored
    static PlayerType getPlayerType(Context context) {
        // The package name plus "_preferences" is the file that PreferenceManager's default
        // preferences use.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text matches no PlayerType name.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
