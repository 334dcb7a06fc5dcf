/*
 * Returns the display height in pixels as text, read fresh on each call.
 */
package com.braviria.internal

internal class ScreenHeightProvider(private val host: DeviceInfo) : () -> String {
  override fun invoke(): String = host.context.resources.displayMetrics.heightPixels.toString()
}
