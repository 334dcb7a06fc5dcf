/*
 * Delivers a close notification, with an optional MRGSError, to a listener on the main thread. A
 * subclass implements onClosed. close packs the error into a Bundle under one key and sends it
 * through the ResultReceiver. Its handler on the main looper then runs onReceiveResult, which
 * unpacks the error and calls onClosed.
 */
package games.my.mrgs.support.internal.ui.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import games.my.mrgs.MRGSError;

/**
 * Carries the widget's close back to the caller of show(); it travels in the activity's intent,
 * and onClosed runs on the main thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class UiCallbackProxy extends ResultReceiver {
    private static final String KEY_ERROR = "mrgs_support_error";

    public UiCallbackProxy() {
        // The main-looper handler is what moves onReceiveResult onto the main thread, whichever
        // thread calls send.
        super(new Handler(Looper.getMainLooper()));
    }

    /**
     * Works on the proxy itself and on the copy that an intent hands to the activity.
     */
    static void close(@NonNull ResultReceiver receiver, @Nullable MRGSError error) {
        Bundle data = new Bundle();
        data.putParcelable(KEY_ERROR, error);
        // The result code is not read by onReceiveResult; only the Bundle matters.
        receiver.send(0, data);
    }

    @Override
    protected final void onReceiveResult(int resultCode, @Nullable Bundle resultData) {
        MRGSError error = null;
        if (resultData != null) {
            // Set before reading because the Bundle may have been rebuilt from a parcel, and
            // without MRGSError's class loader getParcelable can't find the class.
            resultData.setClassLoader(MRGSError.class.getClassLoader());
            error = resultData.getParcelable(KEY_ERROR);
        }
        onClosed(error);
    }

    @UiThread
    public abstract void onClosed(@Nullable MRGSError error);
}
