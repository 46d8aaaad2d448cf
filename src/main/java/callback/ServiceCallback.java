package callback;

import com.ralbetor.vpn.AnbyVpnService;

import libXray.DialerController;
import libXray.ListenerController;

/**
 * Handed to the Xray core as dialer, listener and DNS controller, so the core's own sockets are
 * protected and stay out of the tunnel.
 *
 * @param mode the controller's kind; every mode protects the socket
 */
public record ServiceCallback(int mode, AnbyVpnService service) implements DialerController, ListenerController {

    @Override public boolean protectFd(long fd) {
        return service.protect((int) fd);
    }
}
