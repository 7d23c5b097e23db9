/*
 * Lets tests take the system's part: startRequestedServices drains the service starts the app has
 * queued and runs each on a controller kept per class, and waitFor repeats that and idles the main
 * looper until a condition holds. Together they let work begun on worker threads post its results
 * back to the test thread and be seen.
 */
package com.brilaRia.hamidelkasri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the host's part under Robolectric: starts each service that the app asks for, one
 * running instance per service class, and runs the main looper while work goes on elsewhere.
 */
final class Host {
    /**
     * Keyed by class name; an instance built on the first start is reused, so later intents reach
     * the same running service, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * One counter for all services, incremented before use, so ids start at 1 and never repeat
     * within a Host.
     */
    private int startId;

    /**
     * Delivers each intent that the app has started a service with since the last call.
     */
    void startRequestedServices() throws ClassNotFoundException {
        // Each call takes the next queued start off the application's list and gets null once none
        // are left.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
                        .create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Starts requested services and runs the main looper until the condition holds, for ten
     * seconds at most.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 passes with a 10 ms sleep each, about ten seconds plus the work done in each pass.
        for (int i = 0; i < 1000; i++) {
            startRequestedServices();
            // Runs tasks posted to the main looper, such as broadcast deliveries from worker
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }
}
