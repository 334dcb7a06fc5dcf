package com.braviria.internal

/** The log message emitted when MRGS device id cannot be requested. */
internal object DeviceIdErrorMessage2 : () -> String {
  /**
   * The text is fixed and never varies.
   */
  override fun invoke(): String = "Couldn't request MRGS device id"
}
