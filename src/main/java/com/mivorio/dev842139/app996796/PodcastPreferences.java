/*
 * Reads the player type from the default shared preferences and turns the stored enum name back
 * into a PlayerType.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.preference.PreferenceManager;

// the player settings kept in the default shared preferences
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    // the chosen player type, STREAM when none is stored
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // The stored text must be an exact constant name, or valueOf throws
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
