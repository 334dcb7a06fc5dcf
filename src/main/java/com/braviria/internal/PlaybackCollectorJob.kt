/*
 * Passes each pageFinishedFlow value to an OmidSessionCollector, suspending until that flow ends
 * or the coroutine is cancelled.
 */
package com.braviria.internal

internal class PlaybackCollectorJob(
    private val fragment: AdFragment,
) {

    suspend operator fun invoke() {
        fragment.webViewClient.value.pageFinishedFlow.collect(
            OmidSessionCollector(fragment)
        )
    }
}
