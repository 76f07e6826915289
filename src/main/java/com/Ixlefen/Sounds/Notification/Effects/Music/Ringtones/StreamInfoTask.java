/*
 * Reads a track's tags with a MediaMetadataRetriever on the URL in the first parameter, off the
 * main thread, and passes title, artist, album and year to a MediaInfoCallback. doInBackground
 * fills info and returns true only after the read works; TrackInfoTask then calls onSuccess or
 * onFailure on the main thread, so onSuccess never reads an unset info.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a track's metadata from its URL. */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final MediaInfoCallback callback;
    private String[] info;

    public StreamInfoTask(MediaInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // With no parameters the URL is null and still goes to setDataSource; any exception there
        // ends in onFailure.
        String url = params != null && params.length > 0 ? params[0] : null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            info = readMetadata(retriever);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onSuccess() {
        if (callback != null) callback.onMediaInfo(info[0], info[1], info[2], info[3]);
    }

    @Override
    protected void onFailure() {
        if (callback != null) callback.onMediaInfoError();
    }
}
