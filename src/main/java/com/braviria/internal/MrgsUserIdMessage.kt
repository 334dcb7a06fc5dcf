/*
 * Returns a constant message about failing to get the MRGS sezam user id.
 */
package com.braviria.internal

internal object MrgsUserIdMessage : () -> String {
    override fun invoke() = "Couldn't get MRGS sezam user id"
}
