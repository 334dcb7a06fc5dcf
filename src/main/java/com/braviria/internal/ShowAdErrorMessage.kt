/*
 * Builds a failed-ad-show log message naming the controller's bid id, which may be null.
 */
package com.braviria.internal

internal class ShowAdErrorMessage(private val ad: AbstractAdController) : () -> Any? {
    override fun invoke(): Any = "Couldn't show advertising: ${ad.bid?.bidId}"

}
