package com.mivorio.dev711926.app762197;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The player type stored in the default preferences; STREAM when none, or an unknown one, is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is STREAM's own name, so a missing key parses without falling into the
        // catch.
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws for a name that matches no constant; such a stored name falls back to
        // STREAM.
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return PlayerType.STREAM;
        }
    }
}
