/*
 * Reads a bundled track's metadata on a background task and passes four values from it to a
 * MediaInfoCallback, or tells the callback it failed. doInBackground fills info from the
 * descriptor's byte range and always releases the retriever and closes the descriptor. onSuccess
 * and onFailure then report to the callback and do nothing when it is null.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's metadata from its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MediaInfoCallback callback;
    private String[] info;

    public AssetInfoTask(MediaInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... params) {
        // With no argument afd stays null; the NullPointerException at setDataSource is caught
        // below and gives false.
        AssetFileDescriptor afd = params != null && params.length > 0 ? params[0] : null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out this track's bytes within the file the descriptor points
            // into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            info = readMetadata(retriever);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            release(retriever);
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception ignored) {
                    // Already closed
                }
            }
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
