package com.braviria.internal

/** The log message emitted when terminating the background job fails. */
internal object JobTerminateErrorMessage : () -> String {
  /**
   * The text is fixed and never varies.
   */
  override fun invoke(): String = "JobThread terminate failed"
}
