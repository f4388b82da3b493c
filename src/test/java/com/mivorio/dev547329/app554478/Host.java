/*
 * Keeps one Robolectric ServiceController per service class name, built on first use. Every start,
 * bind and app-queued start of a class therefore reaches the same instance until stop destroys it.
 * runUntil is the pump the tests wait with: each round it delivers every service start the app has
 * queued, idles the main looper and checks the condition. It tries up to 1000 rounds with 10 ms
 * sleeps before failing.
 */
package com.mivorio.dev547329.app554478;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Does the host's part under Robolectric: runs the services the app starts and its main looper. */
final class Host {

    /**
     * Keyed by class name; the intent given when a controller is first built is the one create()
     * sees.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rises on every start, so each onStartCommand gets a new id.
     */
    private int startId;

    private ServiceController<? extends Service> controller(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate on first use only; later starts and binds skip it.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    /** Starts the service an intent names, or hands the intent to the one already running. */
    <S extends Service> S start(Class<S> type, Intent intent) {
        ServiceController<? extends Service> controller = controller(type, intent);
        // withIntent swaps in this intent, so a running service sees the new action and not the
        // one it was built with.
        controller.withIntent(intent).startCommand(0, ++startId);
        return type.cast(controller.get());
    }

    /** Creates the service, so that binding to it connects, and a start reaches the same one. */
    <S extends Service> S bindable(Class<S> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        S service = type.cast(controller(type, intent).get());
        // Registers this instance's onBind result for the component, so the app's bindService to
        // this class connects to the same service that starts reach.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Destroys a running service, so that the next start makes a new one. */
    void stop(Class<? extends Service> type) {
        // remove returns null for a class never started or bound, so destroy then throws
        // NullPointerException.
        services.remove(type.getName()).destroy();
    }

    /** Runs the app's started services and its main looper until the condition holds. */
    void runUntil(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // At most 1000 rounds with a 10 ms sleep each, so roughly 10 s plus the work done, before
        // the wait fails.
        for (int i = 0; i < 1000; i++) {
            Intent intent;
            // Drains every start queued since the last round, including starts a service makes,
            // before the looper runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            }
            // idle runs only tasks already due and doesn't move the looper clock; tests that need
            // time to pass call idleFor themselves.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep gives work on other threads, such as downloads or the local servers, time
            // between checks.
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }
}
