/*
 * Enumerates the ad requesters, each with a fixed integer id.
 */
package com.braviria.internal.ads

/** The system that asked for the ad; its id is sent as idAdSystem. */
public enum class AdSystem(public val id: Int) {
    APP(1),
    APPLOVIN(2),
}
