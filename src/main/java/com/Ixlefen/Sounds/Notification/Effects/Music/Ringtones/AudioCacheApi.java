package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChange(String key, CacheItem.CacheState status);
    }
}
