/*
 * Builds the log text from the error's message, which prints as null when absent.
 */
package com.braviria.internal

internal class ObserverFailureMessage(private val error: Throwable) : () -> String {
  override fun invoke(): String = "Observer failed: ${error.message}"
}
