/*
 * Reports the end of a COPPA flow as a single Reason. Each value carries fixed English text in its
 * description field.
 */
package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

/**
 * How the COPPA flow ended.
 */
public interface MRGSCOPPAShowResult {
    /**
     * Sent between processes by ordinal, so new values go at the end.
     */
    enum Reason {
        UNKNOWN("Unknown result"),
        /**
         * The user is not under COPPA, so no page was shown.
         */
        NOT_REQUIRED("COPPA is not required for the user"),
        /**
         * The user is over the age limit.
         */
        OVER_AGED("User is over the age limit"),
        /**
         * A parent or guardian confirmed the consent by email.
         */
        PARENT_CONFIRMED("Parent or guardian has confirmed the consent");

        /**
         * Fixed text for each value, read directly because there is no getter.
         */
        @NonNull
        public final String description;

        Reason(@NonNull String description) {
            this.description = description;
        }
    }

    @NonNull
    Reason getReason();
}
