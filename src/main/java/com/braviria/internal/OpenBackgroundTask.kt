/*
 * Asks the repository to open the background data; any exception becomes an
 * OpenBackgroundException that is logged and dispatched to the view model as an ERROR event.
 */
package com.braviria.internal

import android.net.Uri
import com.braviria.internal.LogCategory.ADS

internal suspend fun openBackgroundTask(
    viewModel: VideoViewModel,
    data: String,
    delayed: Boolean,
    connTimeout: Int,
) {
    try {
        viewModel.useCase.repository.openBackground(data, delayed, connTimeout)
    } catch (t: Exception) {
        // URI-encoding keeps the raw data as one escaped token in the text.
        val message = "Couldn't openBackground: ${Uri.encode(data)}"
        val ex = OpenBackgroundException(
            message = message,
            cause = t.unwrapCancellation()
        )
        ADS.log(ex, OpenBackgroundErrorLog(message))

        val level = ErrorLevel.ERROR
        viewModel.dispatchEvent(DataEvent(ex, level))
    }
}
