/*
 * Reports the outcome of a share as a non-null status plus a nullable chosen target.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Result of a share action: its status and the target app that was chosen, if any.
 */
public interface MRGSShareResult {

    @NonNull
    Status getStatus();

    @Nullable
    String getChosenTarget();

    /**
     * Result status of a share action. UNKNOWN is used when the outcome is not known.
     */
    @SuppressWarnings("WeakerAccess")
    public enum Status {
        UNKNOWN,
        SHARED,
        NOT_SHARED
    }
}
