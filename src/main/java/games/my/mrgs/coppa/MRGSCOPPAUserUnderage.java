package games.my.mrgs.coppa;

/**
 * The user's answer to the COPPA age question.
 */
public enum MRGSCOPPAUserUnderage {
    /**
     * The user is under the age limit.
     */
    TRUE,
    /**
     * The user is over the age limit.
     */
    FALSE,
    /**
     * The user has not answered yet.
     */
    UNKNOWN,
}
