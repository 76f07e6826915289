package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player to use; streaming is the only one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
