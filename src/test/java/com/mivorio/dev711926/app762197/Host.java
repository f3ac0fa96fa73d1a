package com.mivorio.dev711926.app762197;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android under Robolectric, shared by the tests and the start: Robolectric
 * runs none of the app's services, so this creates the real ones, registers their binders for the
 * app's bind intents, hands each started intent to its service, and tells the media player how
 * long a data source plays.
 */
final class Host {
    /**
     * Every data source plays this long, so the total time reads "0:03" and advancing past 3000 ms
     * ends a track.
     */
    static final int TRACK_MILLIS = 3000;

    /**
     * Services are created against this one application, so their broadcasts and started intents
     * go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: each service class has at most one instance per Host, as on Android.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    Host() {
        // Applies to every data source opened after this point, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // filterEquals compares the action too, so a start intent for AudioService with any other
        // action is still delivered to onStartCommand.
        bind(new Intent("com.mivorio.dev711926.app762197.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** The running instance of a service, created as Android would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            // Only onCreate runs here; onStartCommand and onBind come from step() and bind().
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    private void bind(Intent intent) {
        bindIntents.add(intent);
        // onBind runs once, here, and this binder is what every matching bindService returns.
        IBinder binder = service(serviceClass(intent)).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an explicit component; step() skips intents without one before reaching here.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers the started intents (Robolectric records binds among them) and runs the main looper once. */
    void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Binds show up in the started list and must not also reach onStartCommand; implicit
            // intents have no service to route to.
            if (intent.getComponent() != null && !isBind(intent)) {
                // Start ids count up from 1 across all services of this Host.
                service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
            }
        }
        // Runs only what is due now; the looper clock does not move.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the host until the condition holds (worker threads run for real), at most 10 s. */
    boolean await(BooleanSupplier condition) {
        // Wall-clock deadline, because worker threads run in real time while the looper clock
        // stands still.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Steps before each check, so the condition sees intents and posts delivered so far.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and gives up, so the caller's assertion fails
                // rather than hangs.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Moves the main looper's clock on, delivering what falls due. */
    void advance(long millis) {
        // The first step delivers intents started before the clock moves; the second delivers
        // those started by what fell due.
        step();
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        step();
    }
}
