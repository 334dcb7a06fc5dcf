/*
 * Lists the regulations an agreement can fall under, NONE when none applies.
 */
package games.my.mrgs.gdpr;

/**
 * The regulation that the user's agreement falls under.
 */
public enum MRGSGDPRRegulation {
    NONE,
    GDPR,
    PIPA,
}
