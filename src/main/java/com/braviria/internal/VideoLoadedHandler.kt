/*
 * Loads a video file into the fragment: it drops the old player reference, resets duration and
 * position to -1, flags needsDuration so the next onPrepared reads the duration, and sets the
 * canonical path on the VideoView. Any failure is logged, dispatched as a FATAL data event and
 * ends the fragment with that error.
 */
package com.braviria.internal

import java.io.File

internal class VideoLoadedHandler(private val adFragment: AdFragment) : (File) -> Unit {
    override fun invoke(file: File) {
        with(adFragment) {
            try {
                mediaPlayer = null
                duration = -1
                currentPosition = -1
                needsDuration.set(true)
                videoView.setVideoPath(file.canonicalPath)
            } catch (e: Exception) {
                val message = "System couldn't show the content, cause: ${e.message ?: e}"
                val cause = PlayVideoException(message, e)
                LogCategory.ADS.log(cause, VideoLoadErrorMessage(message))
                viewModel.dispatchEvent(
                    DataEvent(
                        error = cause,
                        errorLevel = ErrorLevel.FATAL
                    )
                )
                finishWithError(cause)
            }
        }
    }
}
