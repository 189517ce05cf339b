/*
 * Reads which player the user chose, stored by PlayerType name under PLAYER_TYPE, or STREAM when
 * nothing is stored; a stored name that matches no constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.ElraRia;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the default shared preferences. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
