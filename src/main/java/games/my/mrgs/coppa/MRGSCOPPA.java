/*
 * Abstract API of the COPPA flow. getInstance lazily creates one CoppaIml with double-checked
 * locking and returns that same object on every later call. setUp has to run before
 * showCoppaFlowIfNeed, because the implementation rejects the flow with an error while either
 * credential is empty.
 */
package games.my.mrgs.coppa;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * Entry point of the COPPA age gate: asks the user's age and, for a child, a parent's consent by
 * email. Callers reach the single shared implementation through getInstance.
 */
public abstract class MRGSCOPPA {

    /**
     * Receives the outcome of a shown flow.
     */
    public interface OnShowResultListener {
        void onShowFinished(@NonNull MRGSCOPPAShowResult result);

        void onShowFailed(@NonNull MRGSError error);
    }

    /**
     * Receives the outcome of a flow; exactly one of the arguments is null.
     */
    public interface OnShowResultCallback {
        void onShowResult(@Nullable MRGSCOPPAShowResult result, @Nullable MRGSError error);
    }

    /**
     * volatile so that a thread skipping the lock sees a fully built instance.
     */
    private static volatile MRGSCOPPA instance;

    @NonNull
    public static MRGSCOPPA getInstance() {
        // Reads the field once into a local, so the fast path costs a single volatile read.
        MRGSCOPPA result = instance;
        if (result == null) {
            synchronized (MRGSCOPPA.class) {
                // Rechecked inside the lock, so two threads racing past the first check still
                // create only one instance.
                result = instance;
                if (result == null) {
                    result = new CoppaIml();
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * Sets the project's credentials for the parent email requests.
     */
    public abstract void setUp(@NonNull String appId, @NonNull String appSecret);

    /**
     * Shows the age gate over the activity unless the user is not under COPPA or has already
     * passed it; must be called on the UI thread.
     */
    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity, @Nullable OnShowResultCallback callback);

    /**
     * Returns the user's stored answer to the age question.
     */
    @NonNull
    public abstract MRGSCOPPAUserUnderage isUnderage(@NonNull Context context);
}
