/*
 * Returns a fixed message saying that unconsumed adverts couldn't be deleted.
 */
package com.braviria.internal

internal object DeleteAdvertsErrorMessage : Function0<String> {

    override fun invoke(): String {
        return "Couldn't delete unconsumed adverts"
    }
}
