package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

/** Receives the result of a ShoutcastInfoTask, on the main thread. */
public interface ListenerStatsCallback {
    void onListenerStats(ListenerStats stats);

    void onListenerStatsError();
}
