package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

/** Receives the result of an AssetInfoTask or StreamInfoTask, on the main thread. */
public interface MediaInfoCallback {
    /** Any value may be null when the file does not carry it. */
    void onMediaInfo(String title, String artist, String album, String year);

    void onMediaInfoError();
}
