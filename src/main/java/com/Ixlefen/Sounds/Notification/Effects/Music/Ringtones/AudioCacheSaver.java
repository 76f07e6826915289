package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under extra FILENAME (AudioCacheService.getCache) to the app file of
 * that name, then broadcasts SAVED, ERROR or CANCELLED with FILENAME. Started with
 * startForegroundService, so it shows a small notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String BROADCAST = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set by onDestroy; a save that has not started by then is reported CANCELLED.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On Android O and up a service started with startForegroundService must call startForeground
     * soon; it is done here, on the main thread, for every start. The channel "audio_cache" is
     * normally made by AudioCacheService; it is made here if missing.
     */
    static void startForegroundCompat(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            String title = service.getString(R.string.audio_manager_notification_channel);

            if ((manager != null) && (manager.getNotificationChannel("audio_cache") == null))
                manager.createNotificationChannel(new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));

            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundCompat(this, NOTIFICATION_ID);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result;

        if (map == null)
            result = "ERROR";
        else if (destroyed)
            result = "CANCELLED";
        else {
            try {
                map.writeFile(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);

        super.onDestroy();
    }
}
