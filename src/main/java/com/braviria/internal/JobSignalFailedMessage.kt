package com.braviria.internal

/** The log message emitted when signaling the background job fails. */
internal object JobSignalFailedMessage : () -> String {
  /**
   * The text is fixed and never varies.
   */
  override fun invoke(): String = "JobThread signal failed"
}
