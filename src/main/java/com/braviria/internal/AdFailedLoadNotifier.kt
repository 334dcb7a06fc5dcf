/*
 * Captures a load callback and its error so the failure report can run later as a function.
 */
package com.braviria.internal

import com.braviria.ads.AdLoadCallback
import com.braviria.ads.AptError

internal class AdFailedLoadNotifier(
    private val callback: AdLoadCallback,
    private val error: AptError
) : () -> Unit {

    override operator fun invoke() {
        callback.onAdFailedLoad(error)
    }
}
