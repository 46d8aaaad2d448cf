package notifycompat;

import android.app.Notification;

/**
 * The API 29 builder settings of a default compat build.
 */
public final class BuilderApi29 {
    private BuilderApi29() {
    }

    public static void applyOptions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void applyMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
