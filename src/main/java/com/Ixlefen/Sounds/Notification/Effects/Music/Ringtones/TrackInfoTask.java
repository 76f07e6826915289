package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups. doInBackground returns whether the lookup worked; the answer
 * goes to onSuccess or onFailure on the main thread. A cancelled task answers nothing (AsyncTask
 * then calls onCancelled instead of onPostExecute).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {

    @Override
    protected final void onPostExecute(Boolean ok) {
        if (isCancelled()) return;
        if (ok != null && ok) {
            onSuccess();
        } else {
            onFailure();
        }
    }

    protected abstract void onSuccess();

    protected abstract void onFailure();

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Nothing more to free
        }
    }
}
