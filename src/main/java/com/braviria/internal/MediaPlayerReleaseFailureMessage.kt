/*
 * Supplies the log text used when releasing a MediaPlayer fails.
 */
package com.braviria.internal

internal object MediaPlayerReleaseFailureMessage : () -> String {
    override fun invoke() = "Couldn't release MediaPlayer"
}
