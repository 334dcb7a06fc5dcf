/*
 * ResultReceiver subclass that PostPermissionActivity sends its answer to; it turns the result
 * code into a boolean for the wrapped permission listener.
 */
package games.my.mrgs.notifications.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.notifications.MRGSPushNotificationHandler;

/**
 * Carries the answer of PostPermissionActivity back to the permission listener, on the main
 * thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class PostPermissionResultReceiver extends ResultReceiver {

    static final int RESULT_GRANTED = 1;
    static final int RESULT_DENIED = 0;

    @NonNull
    private final MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper listener;

    PostPermissionResultReceiver(@NonNull MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper listener) {
        // The main-looper handler makes onReceiveResult run on the main thread, whatever thread
        // send was called on.
        super(new Handler(Looper.getMainLooper()));
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only RESULT_GRANTED counts as granted; any other code, including 0, reports false.
        listener.onGrandNotificationsResult(resultCode == RESULT_GRANTED);
    }
}
