/*
 * Drives the app's services and broadcasts from a Robolectric test. start() and bind() hand
 * requests to one ServiceController per service class. runUntil alternates between handing over
 * queued starts and idling the main looper, so replies that the workers post get delivered. A
 * receiver registered at construction records every broadcast whose action was passed in, and
 * await() and find() search that record.
 */
package com.syvavio.marshmello_wallpaper_songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part for the app under Robolectric: each service the app starts is handed on
 * to Robolectric, one instance per class as Android keeps it, and local broadcasts are delivered on
 * the main looper. Broadcasts with the actions given are recorded, and printed when asked.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order and never cleared, so find returns the earliest match.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    boolean print;
    /**
     * Keyed by class name, so repeated starts reach the same instance, as Android would deliver
     * them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before use, so the first start gets id 1.
     */
    private int startId;

    AndroidHost(String... actions) {
        // Each test is a new process: statics that outlive a Robolectric application go.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The workers' replies carry CATEGORY_DEFAULT, and a filter must list every category of an
        // intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    StringBuilder line = new StringBuilder(intent.getAction());
                    if (intent.getExtras() != null) {
                        for (String key : intent.getExtras().keySet()) {
                            line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                        }
                    }
                    System.out.println(line);
                }
            }
        }, filter);
    }

    /** Starts a service as Context.startService does, and runs until the app is idle. */
    void start(Intent intent) throws InterruptedException {
        // Under Robolectric this only queues the intent; the loop in runUntil hands it to the
        // service.
        app.startService(intent);
        // An always-true condition runs passes until no started service is left queued.
        runUntil(() -> true);
    }

    /** Binds as a client in the app's process does, and hands back the service's binder. */
    IBinder bind(Intent intent) throws InterruptedException {
        // Creates the service if needed and calls onBind directly; no ServiceConnection is
        // involved.
        IBinder binder = controller(intent).get().onBind(intent);
        runUntil(() -> true);
        return binder;
    }

    /** Hands on started services and delivers broadcasts until done is true, 60 s at most. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Also picks up services started during an earlier start or broadcast.
                // IntentService runs the work on its own thread, so the loop must keep going
                // afterwards.
                controller(intent).withIntent(intent).startCommand(0, ++startId);
            }
            // LocalBroadcastManager posts deliveries to the main looper, so receivers run only
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            // Also requires an empty start queue, so a service started by a receiver is still
            // handed on before returning.
            if (done.getAsBoolean() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            // Gives worker threads time between passes.
            Thread.sleep(5);
        }
    }

    /** Runs until a broadcast with this action has arrived, and returns the first. */
    Intent await(String action) throws InterruptedException {
        runUntil(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Serves body as contentType on 127.0.0.1 once gate is open; the URL is base + any path. */
    static HttpServer serve(String contentType, byte[] body, CountDownLatch gate) throws IOException {
        // Port 0 lets the system pick a free port; base() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Holds every response until the test counts the latch down, so a test can cancel
                // while a request is pending.
                gate.await();
            } catch (InterruptedException e) {
                // An interrupt restores the flag and the response is still sent.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body length is passed, so the client sees a Content-Length header.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once.
            throw new AssertionError(e);
        }
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        // The intent must name an explicit component.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create() runs onCreate once, when the class is first seen.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller;
    }
}
