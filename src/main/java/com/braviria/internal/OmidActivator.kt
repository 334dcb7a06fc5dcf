/*
 * Activates the Omid SDK if it is not yet active and reports whether it is active afterwards,
 * logging any error and returning false.
 */
package com.braviria.internal

import android.content.Context
import com.iab.omid.library.mygames.Omid

internal class OmidActivator {
    fun activate(context: Context): Boolean {
        return runCatching {
            // The second check under the lock keeps two threads using this instance from both
            // calling activate.
            if (!Omid.isActive()) {
                synchronized(this) {
                    if (!Omid.isActive()) {
                        Omid.activate(context)
                    }
                }
            }
            Omid.isActive()
        }.onFailure(
            action = {
                LogCategory.CORE.log(it, OmidActivationErrorMessage)
            },
        ).getOrDefault(false)
    }
}
