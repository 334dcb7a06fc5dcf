/*
 * Supplies the log text for a failure to create an Omid ad session.
 */
package com.braviria.internal

internal object OmidErrorMessageLambda : Function0<String> {
    override fun invoke(): String = "Couldn't create Omid ad session."
}
