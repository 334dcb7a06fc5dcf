package com.braviria.internal

/** Returns the trimmed string value of [text]. */
internal class TrimmedStringProvider(
  private val text: String,
) : () -> String {
  /**
   * Trims on every call; the stored text stays untrimmed.
   */
  override fun invoke(): String = text.trim()
}
