/*
 * Collects URLs emitted by the fragment's web view client and forwards each one to an
 * EventForwarder for that fragment.
 */
package com.braviria.internal

internal class EventCollectorJob(private val owner: AdFragment) {
    suspend fun collectUrls() {
        val assetWebViewClient = owner.webViewClient.value
        assetWebViewClient.urlFlow.collect(EventForwarder(owner))
    }
}
