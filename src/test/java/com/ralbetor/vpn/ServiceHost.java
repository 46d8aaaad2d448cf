package com.ralbetor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's part for the service: starts it with intents and reads its broadcasts. */
final class ServiceHost {
    /** Requests that the check servers have answered. */
    static final AtomicInteger checks = new AtomicInteger();

    final ServiceController<AnbyVpnService> controller = Robolectric.buildService(AnbyVpnService.class).create();
    final AnbyVpnService service = controller.get();
    private int startId;

    /** Sends the action, with the profile as "config" when given, and waits for the service's work. */
    void send(String action, String profile) throws Exception {
        Intent intent = new Intent(action);
        if (profile != null) {
            intent.putExtra("config", profile);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        drain();
    }

    void drain() throws Exception {
        if (service.getExecutor().isShutdown()) {
            service.getExecutor().awaitTermination(30, TimeUnit.SECONDS);
        } else {
            service.getExecutor().submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
    }

    /** Every com.ralbetor.vpn.STATE broadcast so far. */
    static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> AnbyVpnService.ACTION_STATE.equals(i.getAction())).toList();
    }

    static List<String> states() {
        return broadcasts().stream().map(i -> i.getStringExtra("state")).toList();
    }

    /** A loopback server answering every request with the code, standing in for the check endpoint. */
    static HttpServer checkServer(int port, int code) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            checks.incrementAndGet();
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
