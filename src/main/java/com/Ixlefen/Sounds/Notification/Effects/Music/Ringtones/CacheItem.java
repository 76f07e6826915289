package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One cached URL: where its file lives, whether the file is there, and its download/play state.
 */
public class CacheItem {
    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public String key = "";
    public String fileName = "";
    public String path = "";
    public boolean cached;
    public boolean markedForDelete;
    public int progress;
    public CacheState state = CacheState.NONE;

    /**
     * A fresh item each call, so a caller changing it never affects another.
     */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
