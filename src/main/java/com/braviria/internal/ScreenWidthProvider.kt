/*
 * Returns the display width in pixels as text, read fresh on each call.
 */
package com.braviria.internal

internal class ScreenWidthProvider(private val host: DeviceInfo) : () -> String {
  override fun invoke(): String = host.context.resources.displayMetrics.widthPixels.toString()
}
