/*
 * Connects the VPN for one start request by checking that it is still current, parsing the JSON
 * profile, bringing up the TUN interface, starting the Xray core on it and checking that traffic
 * actually flows. `service.lock` guards `tunFd`, `connected` and `generation`, which several
 * requests read. The static `state` and `errorMessage` fields hold the outcome, and
 * `broadcastState` announces it. `checkGeneration` is called after each slow step against the
 * request id. A `CancellationException` ends in a silent stop and "disconnected". Any other
 * exception ends in `stopVpn(false)` and the "error" state.
 */
package app.vpn.tasks;

import android.content.Intent;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ralbetor.vpn.AnbyVpnService;

import compat.Api34Compat;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import libXray.LibXray;

import org.json.JSONObject;

import textops.StringTruncation;

/**
 * Background task that establishes a VPN connection.
 * <p>
 * Handles the full setup: profile parsing, notification
 * creation, TUN interface establishment, Xray core startup, readiness
 * check, and HTTPS connectivity verification.
 *
 * @param intent     the start intent containing the JSON VPN config
 * @param requestId  the generation id assigned to this connection attempt
 */
public record VpnConnectTask(AnbyVpnService service, Intent intent, long requestId) implements Runnable {

    @Override public void run() {
        // A missing extra becomes an empty string, which the `JSONObject` constructor rejects, so
        // the request ends in the "error" state.
        String configJson = intent.getStringExtra("config");
        if (configJson == null) {
            configJson = "";
        }
        // If a tunnel or connection already exists, the method returns without broadcasting
        // anything.
        synchronized (service.lock) {
            if (service.tunFd != null || service.connected) {
                return;
            }
        }

        boolean isCurrentRequest;
        // A newer start request carries a different generation, so this older one exits before it
        // touches any state.
        synchronized (service.lock) {
            isCurrentRequest = (service.generation == requestId);
        }
        if (!isCurrentRequest) {
            return;
        }

        // The old error is cleared so that listeners see "connecting" with no leftover message.
        AnbyVpnService.state = "connecting";
        AnbyVpnService.errorMessage = null;
        service.broadcastState(AnbyVpnService.state, null);

        Log.i("AnbyVpnService", "start requested");
        try {
            // Only the counts are logged, never the payload. For example, `{"a":[1]}` logs `len=9
            // braces=1/1 brackets=1/1`.
            int payloadLength = configJson.length();
            int openBraceCount = 0;
            for (int i = 0; i < configJson.length(); i++) {
                char ch = configJson.charAt(i);
                if (ch == '{') openBraceCount++;
            }
            int closeBraceCount = 0;
            for (int i = 0; i < configJson.length(); i++) {
                char ch = configJson.charAt(i);
                if (ch == '}') closeBraceCount++;
            }
            int openBracketCount = 0;
            for (int i = 0; i < configJson.length(); i++) {
                char ch = configJson.charAt(i);
                if (ch == '[') openBracketCount++;
            }
            int closeBracketCount = 0;
            for (int i = 0; i < configJson.length(); i++) {
                char ch = configJson.charAt(i);
                if (ch == ']') closeBracketCount++;
            }
            Log.i("AnbyVpnService", "profile payload len=" + payloadLength + " braces=" + openBraceCount + "/" + closeBraceCount + " brackets=" + openBracketCount + "/" + closeBracketCount);
            JSONObject config = new JSONObject(configJson);
            String rawDns = config.optString("anbyDns", "1.1.1.1");
            // Trim leading and trailing whitespace and space characters
            int start = 0;
            int end = rawDns.length() - 1;
            boolean startFound = false;
            while (start <= end) {
                char c = rawDns.charAt(startFound ? end : start);
                boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                        continue;
                    }
                    start++;
                    continue;
                }
                if (!blank) {
                    break;
                }
                end--;
            }
            String dns = rawDns.subSequence(start, end + 1).toString();
            if (dns.isEmpty()) {
                throw new IllegalArgumentException("DNS is empty");
            }

            // The service goes into the foreground before the tunnel is built. From API 34 on,
            // this goes through the compat helper. Older versions use notification id 42.
            service.createNotificationChannel();
            android.app.Notification notification = service.buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Api34Compat.startForeground(service, notification);
            } else {
                service.startForeground(42, notification);
            }

            // A /32 IPv4 address, a /128 IPv6 address and default routes for both families send
            // all traffic into the tunnel. The trimmed DNS value is the tunnel's DNS server.
            ParcelFileDescriptor pfd = service.new Builder()
                    .setSession("Anby VPN").setMtu(1500)
                    .addAddress("10.0.0.2", 32)
                    .addAddress("fd00:1::2", 128)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer(dns)
                    .establish();
            // `establish()` returns null when VPN permission is missing or revoked. Treating null
            // as an `IOException` sends it to the error path.
            if (pfd == null) {
                throw new IOException("VPN interface unavailable");
            }

            // The descriptor is stored under the lock so that the early check in any other run
            // sees an active tunnel.
            synchronized (service.lock) {
                service.tunFd = pfd;
            }
            service.checkGeneration(requestId);
            Log.i("AnbyVpnService", "TUN established fd=" + pfd.getFd());

            // The same event handler serves as DNS monitor and as dialer and listener controller.
            // It is registered with Xray before the core starts.
            service.dnsMonitor = service.eventHandler;
            LibXray.touch();
            LibXray.registerDialerController(service.eventHandler);
            LibXray.registerListenerController(service.eventHandler);
            LibXray.setDNS(service.eventHandler, AnbyVpnService.toDnsHostPort(dns));

            // Read before addTunInbound removes the key.
            String verificationUrl = config.optString("verificationUrl", "https://cp.cloudflare.com/generate_204");
            // Adds the TUN inbound, built from the descriptor number and DNS, to `config` before
            // it is serialized for `runXray`.
            AnbyVpnService.addTunInbound(config, pfd.getFd(), dns);
            JSONObject request = new JSONObject()
                    .put("xrayJson", config.toString());
            JSONObject response = AnbyVpnService.callXray("runXray", request);
            // The failure text comes from "error", then "message", then "unknown", and is cut to
            // 1000 characters.
            if (!response.optBoolean("success")) {
                String error = response.optString("error", response.optString("message", "unknown"));
                throw new IOException("Xray rejected configuration: " + StringTruncation.truncate(error, 1000));
            }
            // `connected` becomes true as soon as the core accepts the profile. It is set before
            // readiness and reachability are confirmed.
            synchronized (service.lock) {
                service.connected = true;
            }
            Log.i("AnbyVpnService", "Xray runXray accepted");

            service.checkGeneration(requestId);
            // There are three gates after start: core readiness, reachability of the verification
            // URL, and a last generation check. Any failure throws into the error path.
            if (!service.waitForXrayRunning(requestId)) {
                throw new IOException("Xray core did not become ready");
            }
            if (!AnbyVpnService.isUrlReachable(verificationUrl)) {
                throw new IOException("VPN connectivity check failed");
            }
            service.checkGeneration(requestId);
            AnbyVpnService.state = "connected";
            service.broadcastState(AnbyVpnService.state, null);
            Log.i("AnbyVpnService", "connected after HTTPS verification");
        } catch (CancellationException ignored) {
            service.stopVpn(false);
            AnbyVpnService.state = "disconnected";
            service.broadcastState(AnbyVpnService.state, null);
        } catch (Exception e) {
            String ename = e.getClass().getSimpleName();
            String emsg = e.getMessage();
            Log.e("AnbyVpnService", "connect failed: " + ename + " " + (emsg != null ? StringTruncation.truncate(emsg, 120) : null));
            AnbyVpnService.errorMessage = e instanceof SecurityException
                    ? "VPN-доступ запрещён. Разрешите его и попробуйте снова."
                    : "Не удалось подключиться через VPN. Попробуйте другую локацию.";
            service.stopVpn(false);
            AnbyVpnService.state = "error";
            service.broadcastState(AnbyVpnService.state, AnbyVpnService.errorMessage);
        }
    }
}
