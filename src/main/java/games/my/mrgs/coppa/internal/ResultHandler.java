/*
 * A ResultReceiver that carries show outcomes back to the registered listeners. The static
 * sendResult and sendError pack either a Reason ordinal under "result" or an MRGSError under
 * "error" into a Bundle. onReceiveResult unpacks that Bundle and fans it out to every listener in
 * list order.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ResultHandler extends ResultReceiver {

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(@NonNull List<MRGSCOPPA.OnShowResultListener> listeners) {
        // Results are delivered through a main-looper Handler, so onReceiveResult and all listener
        // calls run on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    public static void sendResult(@Nullable ResultReceiver receiver, @NonNull MRGSCOPPAShowResult.Reason reason) {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            // Only the ordinal is sent, so the sender and the receiver must share the same Reason
            // declaration order for values()[ordinal] to map back.
            bundle.putInt("result", reason.ordinal());
            receiver.send(Activity.RESULT_OK, bundle);
        }
    }

    public static void sendError(@Nullable ResultReceiver receiver, @NonNull MRGSError error) {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("error", error);
            receiver.send(Activity.RESULT_CANCELED, bundle);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (data == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }
        // An "error" entry takes precedence: the bundle is treated as a failure whatever its
        // result code.
        if (data.containsKey("error")) {
            MRGSError error = data.getParcelable("error");
            notifyError(error);
            return;
        }
        // A bundle without "result" falls back to UNKNOWN; for example, an ordinal of 2 resolves
        // to the third declared Reason.
        int reason = data.getInt("result", MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
        MRGSCOPPAShowResult.Reason val = MRGSCOPPAShowResult.Reason.values()[reason];
        notifyResult(val);
    }

    private void notifyError(@NonNull MRGSError mrgsError) {
        Log.d("MRGSCOPPA", "NotifyError " + mrgsError);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(mrgsError);
        }
    }

    private void notifyResult(@NonNull MRGSCOPPAShowResult.Reason reason) {
        Log.d("MRGSCOPPA", "NotifyResult " + reason.description);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFinished(new COPPAShowResult(reason));
        }
    }
}
