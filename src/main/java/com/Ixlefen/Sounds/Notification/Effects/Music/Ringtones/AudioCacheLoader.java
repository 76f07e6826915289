/*
 * Loads a saved cache map on a worker thread and registers it for the rest of the app. It then
 * announces the outcome as a local broadcast whose action is BROADCAST plus the result word.
 * Requests run one at a time in arrival order, as an IntentService does. A null intent is skipped
 * and sends no broadcast.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by extra FILENAME, registers its map under that name
 * (AudioCacheService.putCache) and broadcasts LOADED, or FILE_NOT_FOUND, ERROR or CANCELLED.
 * Every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Not acted on here; it is read from the request and copied into the result unchanged.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy; a load that has not finished by then is reported CANCELLED.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;

        // A missing or empty name gives ERROR without reading storage.
        if ((fileName == null) || (fileName.length() == 0))
            result = "ERROR";
        else {
            try {
                AudioCacheMap map = AudioCacheMap.readFile(this, fileName, AudioCacheService.getDefaultCapacity());

                // Checked after the read, so a map that finishes loading while the service is
                // being destroyed is dropped, not registered.
                if (destroyed)
                    result = "CANCELLED";
                else {
                    AudioCacheService.putCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (Exception e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;

        super.onDestroy();
    }
}
