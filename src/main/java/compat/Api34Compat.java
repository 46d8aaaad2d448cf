package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Foreground start for API 34 and up, where the service's type must be given.
 */
public final class Api34Compat {
    private Api34Compat() {
    }

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
