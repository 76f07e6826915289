/*
 * Enumerates player kinds; STREAM, its only constant, is what PodcastPreferences.getPlayerType
 * returns.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

public enum PlayerType {
    STREAM
}
