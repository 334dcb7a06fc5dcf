/*
 * Public entry point for CCPA settings: a lazily created, process-wide singleton whose concrete
 * type is CCPA, built from the Context passed to the first getInstance(Context) call. Later calls
 * ignore their Context argument and return the same object. The abstract methods define how the
 * preference is stored and read and how CCPA applicability is checked.
 */
package games.my.mrgs.ccpa;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.ccpa.internal.CCPA;

public abstract class MRGSCCPA {

    /**
     * volatile so that the double-checked locking in getInstance(Context) publishes a fully
     * constructed object to other threads.
     */
    private static volatile MRGSCCPA instance;

    @NonNull
    public static MRGSCCPA getInstance(@NonNull Context context) {
        // Copying the field into a local means the fast path, once the instance exists, reads the
        // volatile field only once.
        MRGSCCPA result = instance;
        if (result == null) {
            synchronized (MRGSCCPA.class) {
                result = instance;
                if (result == null) {
                    result = new CCPA(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static MRGSCCPA getInstance() {
        // Returns only what getInstance(Context) has already created; this overload creates
        // nothing itself.
        return instance;
    }

    /**
     * Set stored CCPA user preference
     */
    public abstract void setCCPAUserPreference(int state);

    /**
     * Returns stored CCPA user preference
     */
    public abstract int getCCPAUserPreference();

    /**
     * Returns true if user is under CCPA
     */
    public abstract boolean isUnderCCPA();
}
