/*
 * Supplies the display density from the device context's current resources.
 */
package com.braviria.internal

internal class DensityProviderLambda(
    private val deviceInfo: DeviceInfo,
) : Function0<Float> {
    override fun invoke(): Float = deviceInfo.context.resources.displayMetrics.density
}
