/*
 * A test creates one host and calls listen before starting services. It then drives the app with
 * runUntil or await, which keep idling the main looper and passing queued startService intents to
 * start. stop at the end destroys each created service and shuts the HTTP server.
 */
package com.ixvino.lgucacahandkaoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper that plays Android's part under Robolectric: it hands each started service its
 * intent (one instance a class, as Android keeps it), runs the main looper, records local
 * broadcasts and serves audio from 127.0.0.1.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, so received returns the earliest match.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name; stop destroys these instances but leaves them in the map.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so the first start gets id 1.
     */
    private int startId;
    private HttpServer server;

    ServiceHost() {
        try {
            // LocalBroadcastManager is a process singleton; each test gets a fresh one.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // A missing field becomes an AssertionError, failing the test at once.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records every local broadcast with one of these actions. */
    ServiceHost listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter lists each of its categories, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Bounded by runUntil's ten-second limit; returns the first matching broadcast.
     */
    Intent await(String action) {
        runUntil(() -> received(action) != null);
        return received(action);
    }

    /** Starts a service as Android would: the running instance of its class takes the intent. */
    Service start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        try {
            if (service == null) {
                // create runs onCreate once per class; later intents reuse this instance, as the
                // map lookup above ensures.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    void runUntil(BooleanSupplier done) {
        // The condition is checked before each round, so one that is already true returns at once
        // without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            }
            // Runs posted work, then starts services it requested, then idles again for work those
            // starts posted; the short sleep lets background threads such as downloads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Serves path "/slow.mp3" a byte every 50 ms, "/page" as HTML, unknown paths as 404 and any
     * other path the given bytes as audio/mpeg; returns the base URL.
     */
    String serve(byte[] audio) throws java.io.IOException {
        // Port 0 lets the system pick a free port, which the returned URL reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            // Any path starting with "/missing" gets a 404; length -1 means no body is sent.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = path.equals("/page") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The slow path announces 200 bytes and sends them one per 50 ms (the low byte of i),
            // about ten seconds in all, then writes nothing more.
            exchange.sendResponseHeaders(200, slow ? 200 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; slow && i < 200; i++) {
                    out.write(i);
                    out.flush();
                    Thread.sleep(50);
                }
                out.write(slow ? new byte[0] : body);
            } catch (java.io.IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
