/*
 * Passes a stored load error to its callback when invoked, so the report can run later as a task.
 */
package com.braviria.internal

import com.braviria.ads.AdLoadCallback

internal class AdFailedLoadTask(
    private val callback: AdLoadCallback,
    private val error: AdError,
) : () -> Unit {
    override fun invoke() = callback.onAdFailedLoad(error)
}
