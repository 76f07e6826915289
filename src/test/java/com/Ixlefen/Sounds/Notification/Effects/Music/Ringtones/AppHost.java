package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the app under Robolectric, which starts and binds no service by
 * itself: each service intent the app starts runs on the real service class (one instance per
 * class, destroyed once it stops itself unless bound), bindService gets the real service's binder, and the
 * media player reports a length for every sound it is given.
 */
public final class AppHost {
    /** The length the media player reports for each sound. */
    public static final int TRACK_MILLIS = 1500;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    /** Robolectric lists each bindService intent among the started ones: these are not starts. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    public AppHost() {
        // Each test is a fresh start of the app's process: no state is left from an earlier one
        for (String[] field : new String[][] {{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {AudioCacheService.class.getName(), "cacheMaps"}, {Audio462650_PlaylistManager.class.getName(), "loadedPlaylist"},
                {AudioService.class.getName(), "instance"}}) {
            try {
                Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screen binds these two, the audio service by its START intent (or, before that
        // binding is made, by a PLAY intent: the default binder).
        Intent audio = bindable(AudioService.class, "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START");
        bindable(AudioCacheService.class, null);
        shadowApp.setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class).onBind(audio));
    }

    private Intent bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        bound.add(serviceClass);
        bindIntents.add(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service(serviceClass, intent).onBind(intent));
        return intent;
    }

    /** The running instance of a service class, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass, Intent intent) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    public <T extends Service> T service(Class<T> serviceClass) {
        return service(serviceClass, new Intent(app, serviceClass));
    }

    /** Starts the launcher screen, as a tap on the app's icon does, and lets it settle. */
    public ActivityController<Audio462650> launch(Intent intent) {
        ActivityController<Audio462650> controller = Robolectric.buildActivity(Audio462650.class, intent).setup();
        pump();
        return controller;
    }

    public ActivityController<Audio462650> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).setClass(app, Audio462650.class));
    }

    /**
     * Runs everything that is due: the main looper, each started service intent, the services'
     * worker loopers; a service that stopped itself and is not bound is destroyed.
     */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            busy = intent != null;
            if (busy && bindIntents.stream().noneMatch(intent::filterEquals)) {
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass, intent).onStartCommand(intent, 0, ++startId);
                    lastStartIds.put(serviceClass, startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException e) {
                        // The looper quit while it was being idled
                    }
                }
            }
            for (Map.Entry<Class<?>, Integer> started : new HashMap<>(lastStartIds).entrySet()) {
                if (bound.contains(started.getKey()))
                    continue;
                ServiceController<? extends Service> controller = services.get(started.getKey());
                ShadowService shadow = shadowOf(controller.get());
                if (shadow.isStoppedBySelf() || shadow.getStopSelfId() == started.getValue()) {
                    lastStartIds.remove(started.getKey());
                    services.remove(started.getKey());
                    controller.destroy();
                    busy = true;
                }
            }
        }
    }

    /** Pumps until the condition holds, for work on other threads; fails after ten seconds. */
    public void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
            pump();
        }
    }

    /** Lets the given time pass on the device's clock, so playback moves on. */
    public void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }
}
