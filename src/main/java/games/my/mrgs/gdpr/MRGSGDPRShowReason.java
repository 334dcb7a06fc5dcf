package games.my.mrgs.gdpr;

/**
 * Why the agreement should be shown, as reported by shouldShowAgreement.
 */
public enum MRGSGDPRShowReason {
    /**
     * No need to show the agreement.
     */
    NONE,
    /**
     * The user has never accepted an agreement.
     */
    INITIAL,
    /**
     * The agreement version changed since the user accepted it.
     */
    VERSION_UPDATE,
    /**
     * The publisher changed since the user accepted the agreement.
     */
    PUBLISHER_UPDATE,
}
