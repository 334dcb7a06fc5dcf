package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Outcome passed to listeners and callbacks after an agreement has been shown or skipped.
 */
public interface MRGSGDRPShowResult {
    /**
     * Why the show call finished; an accepted agreement may be attached depending on the reason.
     */
    enum Reason {
        /**
         * When user doesn't accept agreement
         */
        NOT_COMPLIANT,
        /**
         * When there are no updates for it and user has already accepted agreement earlier
         */
        NO_AGREEMENT_UPDATES,
        /**
         * When agreement-is-accepted is required
         */
        AGREEMENT_ACCEPTED,
    }
    /**
     * @return the reason of reaching this status
     */
    @NonNull
    Reason getReason();
    /**
     * May contain Accepted agreement or null otherwise.
     * @return the result
     */
    @Nullable
    MRGSGDPRAcceptedAgreement getAcceptedAgreement();
}
