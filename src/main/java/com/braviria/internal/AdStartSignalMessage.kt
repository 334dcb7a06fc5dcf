/*
 * Formats, on demand, whether an ad start signal was created for a placement.
 */
package com.braviria.internal

internal class AdStartSignalMessage(
    private val placement: String,
    private val created: Boolean,
) : () -> String {

    override fun invoke(): String = "ad start signal was created $created for $placement"
}
