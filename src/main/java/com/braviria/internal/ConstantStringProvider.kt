/*
 * Exposes one fixed string as a function that returns it on each call.
 */
package com.braviria.internal

/** Returns [value] unchanged. */
internal class ConstantStringProvider(
  private val value: String,
) : () -> String {
  override fun invoke(): String = value
}
