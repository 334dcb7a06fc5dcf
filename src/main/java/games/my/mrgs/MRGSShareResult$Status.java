package games.my.mrgs;

/**
 * Result status of a share action. UNKNOWN is used when the outcome is not known.
 */
@SuppressWarnings("WeakerAccess")
public enum MRGSShareResult$Status {
    UNKNOWN,
    SHARED,
    NOT_SHARED
}
