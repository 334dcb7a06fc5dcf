/*
 * Supplies a static no-op body for onInitializationSkipped, taking the listener as its first
 * argument.
 */
package games.my.mrgs.didomi;

import androidx.annotation.NonNull;

public final class MRGSDidomiListener$_CC {
    public static void $default$onInitializationSkipped(MRGSDidomiListener listener, @NonNull MRGSDidomi.InitializationSkipReason reason) {
    }
}
