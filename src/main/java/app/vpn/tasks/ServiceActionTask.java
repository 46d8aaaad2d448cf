package app.vpn.tasks;

import com.ralbetor.vpn.AnbyVpnService;

/**
 * Background task that stops the VPN of the given {@link AnbyVpnService}.
 *
 * @param mode selects the action; every mode stops the VPN
 */
public record ServiceActionTask(AnbyVpnService service, int mode) implements Runnable {

    @Override public void run() {
        // Every mode, including unrecognized values, stops the VPN with the same argument.
        switch (mode) {

            case 0 -> service.stopVpn(true);

            case 1 -> service.stopVpn(true);

            default -> service.stopVpn(true);
        }
    }
}
