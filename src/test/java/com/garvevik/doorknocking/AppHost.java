package com.garvevik.doorknocking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Does for the app under Robolectric what Android does and Robolectric leaves to the test: runs
 * the services that were started (one instance a class, as Android keeps one), hands a bound
 * service's binder to its connection, runs the main looper and the services' worker threads, and
 * gives the media player its sources' length (two seconds each).
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    AppHost() {
        // Each test is a new process: statics that would outlive a test start empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio93390_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, SoundboardService.class),
            service(SoundboardService.class).onBind(new Intent()));
        bindable(AudioCacheService.class);
    }

    // Calls back for each local broadcast of the action.
    void listen(String action, Consumer<Intent> onReceive) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        }, filter);
    }

    // Sets the playlist manager's status as the manager keeps it.
    void setManagerStatus(PlaylistStatus status) {
        app.getSharedPreferences("com.garvevik.doorknocking.Audio93390.PlaylistManager", Context.MODE_PRIVATE)
            .edit().putString("STATUS", status.name()).commit();
    }

    // Opens the soundboard screen as the launcher does and lets it settle.
    ActivityController<Audio93390> launch() {
        ActivityController<Audio93390> controller = Robolectric.buildActivity(Audio93390.class).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);

        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }

        return (T) service;
    }

    // Replaces the running instance, as Android does after the service was destroyed.
    <T extends Service> T restart(Class<T> serviceClass) {
        Service old = services.remove(serviceClass);
        if (old != null) old.onDestroy();
        T service = service(serviceClass);
        bindable(serviceClass);
        return service;
    }

    private void bindable(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            intent.getComponent(), service(serviceClass).onBind(intent));
    }

    // Runs everything that is due until nothing more happens.
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent started;

            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric lists bindService's intents with the started ones. The app binds the
                // cache service with a plain intent and the soundboard with its START action; a
                // bind runs no start command.
                if (started.getAction() == null
                        ? started.getComponent().getClassName().equals(AudioCacheService.class.getName())
                        : started.getAction().equals("com.garvevik.doorknocking.soundboard.action.START")) continue;

                try {
                    Class<? extends Service> serviceClass =
                        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass).onStartCommand(started, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }

            for (Service service : new ArrayList<Service>(services.values())) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();

                    // A service that stopped itself is destroyed; a later start makes a new one.
                    if (shadowOf(service).isStoppedBySelf()) {
                        services.remove(service.getClass());
                        service.onDestroy();
                    }
                }
            }

            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }
}
