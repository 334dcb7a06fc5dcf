/*
 * Returns a fixed message for a send that failed because there was no internet connection.
 */
package com.braviria.internal

internal object NoInternetMessage : Function0<String> {

    override fun invoke(): String {
        return "Couldn't send data, cause: no internet connection"
    }
}
