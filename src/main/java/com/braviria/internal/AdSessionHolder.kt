/*
 * Wraps an OMID ad session so its owner can end it through cancel.
 */
package com.braviria.internal

import com.iab.omid.library.mygames.adsession.AdSession

internal class AdSessionHolder(val session: AdSession) {
    /** Ends the session. */
    fun cancel() = session.finish()
}
