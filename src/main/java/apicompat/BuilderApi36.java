package apicompat;

import android.app.Notification;

/**
 * The API 36 builder setting of a default compat build: no promoted-ongoing request. The compile
 * SDK has no such method, so it is looked up at run time.
 */
public final class BuilderApi36 {
    private BuilderApi36() {
    }

    public static void applyOptions(Notification.Builder builder) {
        try {
            Notification.Builder.class.getMethod("setRequestPromotedOngoing", boolean.class).invoke(builder, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
