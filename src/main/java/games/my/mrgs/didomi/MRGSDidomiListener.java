package games.my.mrgs.didomi;

import androidx.annotation.NonNull;

/**
 * Only onReceiveConsentStatus must be implemented. onInitializationSkipped defaults to doing
 * nothing.
 */
public interface MRGSDidomiListener {
    /**
     * Callback that notifies when user consent status is initialized or changed.
     */
    void onReceiveConsentStatus();

    /**
     * Callback that is called when initialization process of Didomi is skipped by certain
     * {@code InitializationSkipReason}
     */
    default void onInitializationSkipped(@NonNull MRGSDidomi.InitializationSkipReason reason) {
    }
}
