package com.braviria.internal

import com.braviria.ads.AdLoadCallback

/**
 * Deferred callback that reports the stored load error when invoked.
 */
internal class AdLoadFailedAction internal constructor(
    private val callback: AdLoadCallback,
    private val error: AdLoadError2
) : () -> Unit {

    override fun invoke() = callback.onAdFailedLoad(error)
}
