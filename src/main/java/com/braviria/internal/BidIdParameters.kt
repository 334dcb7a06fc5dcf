/*
 * Builds Koin parameters from the fragment's "bid_id" argument.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class BidIdParameters(private val fragment: AdFragment) : () -> ParametersHolder {
    /**
     * Throws if the fragment has no arguments or the bid_id string is missing.
     */
    override fun invoke(): ParametersHolder = parametersOf(requireNotNull(fragment.requireArguments().getString("bid_id")))

}
