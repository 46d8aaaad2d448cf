package com.ralbetor.vpn;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the service as Android would, with the profile file named by -Dprofile, and prints what
 * it broadcasts and logs; then stops it. The check URL's endpoint is served on 127.0.0.1:18204.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * These counts of broadcasts and log lines already printed let each show() print only new
     * ones.
     */
    private int broadcastsShown;
    private int logsShown;

    @Test
    public void start() throws Exception {
        String profile = Files.readString(Path.of(System.getProperty("profile", "examples/profile.json")));
        // The port is fixed because a profile file cannot learn a randomly chosen port.
        HttpServer check = ServiceHost.checkServer(18204, 204);
        try {
            ServiceHost host = new ServiceHost();
            host.send(AnbyVpnService.ACTION_START, profile);
            show();
            host.send(AnbyVpnService.ACTION_STOP, null);
            show();
        } finally {
            check.stop(0);
        }
    }

    private void show() {
        List<Intent> broadcasts = ServiceHost.broadcasts();
        for (Intent intent : broadcasts.subList(broadcastsShown, broadcasts.size())) {
            String error = intent.getStringExtra("error");
            // The error text is appended in parentheses only when the broadcast carries one.
            System.out.println("state: " + intent.getStringExtra("state") + (error != null ? " (" + error + ")" : ""));
        }
        broadcastsShown = broadcasts.size();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnbyVpnService");
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            System.out.println("log: " + item.msg);
        }
        logsShown = logs.size();
    }
}
