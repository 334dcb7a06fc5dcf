package com.braviria.internal

internal class DensityProviderLambda(
    private val deviceInfo: DeviceInfo2,
) : Function0<Any?> {
    /**
     * Returns the display density scale factor, for example 2.0 on a 320 dpi screen.
     */
    override fun invoke(): Any? = deviceInfo.context.resources.displayMetrics.density
}
