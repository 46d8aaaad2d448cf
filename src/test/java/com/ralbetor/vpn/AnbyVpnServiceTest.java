package com.ralbetor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import tun.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class AnbyVpnServiceTest {
    /**
     * Every failed start must broadcast this error text along with the error state.
     */
    private static final String FAILED = "Не удалось подключиться через VPN. Попробуйте другую локацию.";

    /**
     * JUnit builds a new test instance per test method, so each test gets its own service.
     */
    private final ServiceHost host = new ServiceHost();
    private HttpServer check;

    @Before
    public void setUp() throws Exception {
        // The state is static and would otherwise carry one test's connection into the next, so it
        // is set back to disconnected here.
        AnbyVpnService.state = "disconnected";
        // LibXray keeps its DNS statically, and the failure and stop tests assert that it is null.
        LibXray.resetDNS();
        // The counter is static and shared by every check server; startConnectsThroughTunAndCore
        // expects exactly one request.
        ServiceHost.checks.set(0);
        // Port 0 lets the system pick a free port, and profile() reads the real port back from
        // getAddress.
        check = ServiceHost.checkServer(0, 204);
    }

    @After
    public void tearDown() {
        check.stop(0);
    }

    private String profile(String dns) throws Exception {
        return new JSONObject()
                .put("anbyDns", dns)
                .put("verificationUrl", "http://127.0.0.1:" + check.getAddress().getPort() + "/204")
                .put("outbounds", new JSONArray().put(new JSONObject().put("protocol", "freedom")))
                .toString();
    }

    private void connect() throws Exception {
        host.send(AnbyVpnService.ACTION_START, profile(" 127.0.0.1 "));
    }

    @Test
    public void startConnectsThroughTunAndCore() throws Exception {
        connect();

        assertEquals(List.of("connecting", "connected"), ServiceHost.states());
        for (Intent intent : ServiceHost.broadcasts()) {
            assertEquals("com.ralbetor.vpn", intent.getPackage());
        }
        ShadowService shadow = shadowOf(host.service);
        // 42 is the notification id that Api34Compat passes to startForeground.
        assertEquals(42, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("anby_vpn", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        // A /32 IPv4 address, a /128 IPv6 address and default routes for both families send all
        // traffic into the tunnel.
        assertEquals(List.of("10.0.0.2/32", "fd00:1::2/128"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("127.0.0.1"), tun.dnsServers);

        JSONObject config = LibXray.config;
        JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("tun", inbound.getString("protocol"));
        assertEquals("127.0.0.1", inbound.getJSONObject("settings").getJSONArray("dns").getString(0));
        assertEquals(String.valueOf(host.service.tunFd.getFd()), config.getJSONObject("env").getString("xray.tun.fd"));
        // The two service-only profile keys must be removed before the config reaches the core.
        assertFalse(config.has("anbyDns") || config.has("verificationUrl"));
        // An IPv4 DNS server gets port 53 appended.
        assertEquals("127.0.0.1:53", LibXray.dns);
        assertSame(host.service.eventHandler, LibXray.dialerController);
        assertEquals("the profile's check URL is used", 1, ServiceHost.checks.get());
    }

    @Test
    public void profileRules() throws Exception {
        JSONObject tunInbound = new JSONObject().put("protocol", "tun").put("tag", "own");
        JSONObject profile = new JSONObject(profile("::1"))
                .put("inbounds", new JSONArray().put(tunInbound));
        host.send(AnbyVpnService.ACTION_START, profile.toString());

        // An IPv6 server is bracketed before the port is added: "::1" becomes "[::1]:53".
        assertEquals("[::1]:53", LibXray.dns);
        // The profile already has a tun inbound, so it is kept as the only inbound and no second
        // one is added.
        assertEquals(1, LibXray.config.getJSONArray("inbounds").length());
        assertEquals("own", LibXray.config.getJSONArray("inbounds").getJSONObject(0).getString("tag"));

        JSONObject socks = new JSONObject().put("protocol", "socks");
        JSONObject config = new JSONObject().put("inbounds", new JSONArray().put(socks));
        // With fd 7, the tun inbound is appended after the existing socks inbound.
        AnbyVpnService.addTunInbound(config, 7, "127.0.0.1");
        assertSame("an existing inbound stays", socks, config.getJSONArray("inbounds").getJSONObject(0));
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(1).getString("protocol"));
    }

    @Test
    public void startWhileConnectedOrSupersededDoesNothing() throws Exception {
        // A task that waits on the gate holds up the executor, so both start commands below are
        // queued before either one runs.
        CountDownLatch gate = new CountDownLatch(1);
        host.service.getExecutor().execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Start id 1 carries an empty config and is superseded by id 2; only one
        // connecting/connected pair may appear, so the superseded start must broadcast nothing.
        host.controller.withIntent(new Intent(AnbyVpnService.ACTION_START).putExtra("config", "{}")).startCommand(0, 1);
        host.controller.withIntent(new Intent(AnbyVpnService.ACTION_START).putExtra("config", profile("127.0.0.1")))
                .startCommand(0, 2);
        gate.countDown();
        host.drain();
        assertEquals(List.of("connecting", "connected"), ServiceHost.states());

        connect();
        // A start while already connected adds no broadcast.
        assertEquals(2, ServiceHost.states().size());
    }

    @Test
    public void failuresEndInErrorAndReleaseEverything() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port that refuses connections, for the
        // unreachable check case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpServer failing = ServiceHost.checkServer(0, 503);
        // The failing cases are: no config, unparsable text, a blank DNS, no outbounds, a check
        // answering 503, and a check on the closed port.
        String[] profiles = {
            null,
            "not json",
            profile(" "),
            new JSONObject(profile("127.0.0.1")).put("outbounds", new JSONArray()).toString(),
            new JSONObject(profile("127.0.0.1"))
                    .put("verificationUrl", "http://127.0.0.1:" + failing.getAddress().getPort() + "/").toString(),
            new JSONObject(profile("127.0.0.1")).put("verificationUrl", "http://127.0.0.1:" + closedPort + "/").toString(),
        };
        try {
            for (String profile : profiles) {
                // A fresh service per case keeps one failure's leftovers out of the next case.
                ServiceHost one = new ServiceHost();
                // Broadcasts accumulate across the loop, so only those sent after this count
                // belong to this case.
                int before = ServiceHost.broadcasts().size();
                one.send(AnbyVpnService.ACTION_START, profile);

                List<Intent> sent = ServiceHost.broadcasts().subList(before, ServiceHost.broadcasts().size());
                // The profile is the assertion message so the failing case can be identified, and
                // a null profile prints as "null".
                assertEquals(profile, List.of("connecting", "error"), sent.stream().map(i -> i.getStringExtra("state")).toList());
                assertEquals(FAILED, sent.get(1).getStringExtra("error"));
                assertNull(one.service.tunFd);
                assertFalse(one.service.connected);
                assertNull(LibXray.dns);
            }
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void stopReleasesAndBroadcastsDisconnected() throws Exception {
        connect();
        host.send(AnbyVpnService.ACTION_STOP, null);

        // The third broadcast comes after connecting and connected.
        assertEquals("disconnected", ServiceHost.states().get(2));
        assertNull(host.service.tunFd);
        assertNull(LibXray.dns);
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(LibXray.invoke("{\"method\":\"getXrayState\",\"payload\":{}}").contains("\"running\":false"));
    }

    @Test
    public void stopWithNothingRunningStillBroadcasts() throws Exception {
        host.send(AnbyVpnService.ACTION_STOP, null);
        // With nothing to release, stop still broadcasts disconnected and nothing else.
        assertEquals(List.of("disconnected"), ServiceHost.states());
    }

    @Test
    public void revokeBroadcastsErrorAndStops() throws Exception {
        connect();
        // onRevoke is called directly, and drain waits for the work it queued.
        host.service.onRevoke();
        host.drain();

        Intent revoked = ServiceHost.broadcasts().get(2);
        assertEquals("error", revoked.getStringExtra("state"));
        // A revoke ends in the error state with its own message, not the connect failure text.
        assertEquals("VPN-доступ был отозван.", revoked.getStringExtra("error"));
        assertNull(host.service.tunFd);
    }

    @Test
    public void destroyBroadcastsDisconnectedOnceAndReleases() throws Exception {
        connect();
        host.controller.destroy();
        host.drain();
        // Destroy must add exactly one disconnected broadcast.
        assertEquals(List.of("connecting", "connected", "disconnected"), ServiceHost.states());
        assertNull(host.service.tunFd);

        ServiceHost idle = new ServiceHost();
        idle.controller.destroy();
        idle.drain();
        // Destroying a service that never started must add no broadcast, so the count stays at 3.
        assertEquals(3, ServiceHost.states().size());
    }

    @Test
    public void intentWithoutActionStopsOnlyItsStartId() throws Exception {
        // An intent without an action is sent with start id 7, and one with an unknown action with
        // id 8; the recorded stopSelf id must be 7 and no state may be broadcast.
        host.controller.withIntent(new Intent()).startCommand(0, 7);
        host.service.onStartCommand(new Intent("other"), 0, 8);
        host.drain();

        assertEquals(7, shadowOf(host.service).getStopSelfId());
        assertTrue(ServiceHost.states().isEmpty());
    }
}
