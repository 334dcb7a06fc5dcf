/*
 * Supplies fixed message text for a failed remote config request.
 */
package com.braviria.internal

internal object RemoteConfigErrorMessage : () -> String {

    override fun invoke(): String {
        return "Couldn't request remote config"
    }
}
