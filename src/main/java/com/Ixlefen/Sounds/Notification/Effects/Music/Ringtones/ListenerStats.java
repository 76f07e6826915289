package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

/** The statistics a SHOUTcast server reports on its /7.html page. */
public class ListenerStats {
    private static final ListenerStats UNKNOWN = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String streamTitle;

    ListenerStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The title of the song now playing; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** One shared instance meaning "no statistics"; callers compare against it by identity. */
    public static ListenerStats unknown() {
        return UNKNOWN;
    }
}
