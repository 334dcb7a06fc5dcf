/*
 * Holds an ad-load failure so that invoking it later reports the stored error to the stored
 * callback.
 */
package com.braviria.internal

import com.braviria.ads.AdLoadCallback

internal class AdLoadFailedAction internal constructor(
    private val callback: AdLoadCallback,
    private val error: AdLoadError
) : () -> Unit {

    override fun invoke() = callback.onAdFailedLoad(error)
}
