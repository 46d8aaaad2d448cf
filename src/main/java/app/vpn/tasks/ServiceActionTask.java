package app.vpn.tasks;

import com.ralbetor.vpn.AnbyVpnService;

/**
 * Background task that stops the VPN of the given {@link AnbyVpnService}.
 *
 * @param mode selects the action; every mode stops the VPN, mode 1 silently
 */
public record ServiceActionTask(AnbyVpnService service, int mode) implements Runnable {

    @Override public void run() {
        // Mode 1 (destroy) stops without a broadcast: onDestroy has already broadcast the change.
        switch (mode) {

            case 0 -> service.stopVpn(true);

            case 1 -> service.stopVpn(false);

            default -> service.stopVpn(true);
        }
    }
}
