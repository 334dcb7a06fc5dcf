/*
 * Single-slot holder for the app's should-show listener. The slot is volatile, so a value set on
 * one thread is seen by readers on any other, and null means no listener.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.notifications.MRGSPushNotificationHandler;

/**
 * Holds the app's should-show listener, so that it can be set before the backend exists.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OnShouldShowNotificationListenerWrapper {

    @Nullable
    private volatile MRGSPushNotificationHandler.OnShouldShowNotificationListener base;

    @Nullable
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getBase() {
        return base;
    }

    public void setBase(@Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener base) {
        // Replaces any previous listener; passing null clears it.
        this.base = base;
    }
}
