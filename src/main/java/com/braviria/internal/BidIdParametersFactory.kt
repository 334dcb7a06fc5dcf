/*
 * Builds Koin parameters from the fragment's "bid_id" argument, throwing if arguments or the key
 * are missing.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class BidIdParametersFactory(
    private val fragment: AdFragment,
) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(requireNotNull(fragment.requireArguments().getString("bid_id")))
}
