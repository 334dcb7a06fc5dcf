/*
 * Suspends while collecting the fragment's chrome-client events and hands each one to a new
 * FragmentStateCollector, until the flow ends or the coroutine is cancelled.
 */
package com.braviria.internal

internal class AdFragmentStateCollector(
    private val fragment: AdFragment,
) {

    suspend operator fun invoke() {
        fragment.webChromeClient.value.events.collect(
            FragmentStateCollector(fragment)
        )
    }
}
