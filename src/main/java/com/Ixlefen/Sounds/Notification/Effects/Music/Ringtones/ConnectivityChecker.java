package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers network questions from the ConnectivityManager of the context handed to setContext
 * (AudioCacheService.onCreate does that). Without a context, or without the
 * ACCESS_NETWORK_STATE permission, every answer is false.
 */
public final class ConnectivityChecker {
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    /**
     * Keeps the application context, so no activity or service is held.
     */
    public static void setContext(Context context) {
        Context app = (context != null) ? context.getApplicationContext() : null;

        appContext = (app != null) ? app : context;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable() {
        return isConnected(getManager());
    }

    /**
     * True when an automatic download is allowed now: connected and not metered.
     */
    public static boolean canAutoDownload() {
        ConnectivityManager manager = getManager();

        try {
            return isConnected(manager) && !manager.isActiveNetworkMetered();
        } catch (SecurityException e) {
            return false;
        }
    }

    private static ConnectivityManager getManager() {
        Context context = appContext;

        if (context == null)
            return null;

        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isConnected(ConnectivityManager manager) {
        if (manager == null)
            return false;

        try {
            NetworkInfo info = manager.getActiveNetworkInfo();

            return (info != null) && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }
}
