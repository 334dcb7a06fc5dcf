/*
 * Returns a fixed message stating that the Omid session finished.
 */
package com.braviria.internal

internal object OmidFinishedMessage : Function0<String> {

    override fun invoke(): String {
        return "Omid session finished"
    }
}
