/*
 * Public entry point for custom events. It only forwards the name and params to the shared
 * Tracker, which stores and sends them in the background.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Queues a custom event; the params are merged into the event as its fields.
 */
public final class MRGSTracker {

    public static void trackEvent(@NonNull String event, @Nullable Map<String, Object> params) {
        Tracker.getInstance().trackEvent(event, params);
    }
}
