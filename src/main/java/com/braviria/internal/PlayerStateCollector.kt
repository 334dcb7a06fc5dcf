/*
 * Collects the crash flow of the owner's web view client into a PlayerStateCollectorAction; the
 * client must be an AssetWebViewClient, or the cast throws.
 */
package com.braviria.internal

internal class PlayerStateCollector(private val owner: AdFragment) {
    suspend fun collectPlayerState() {
        val webViewClient = owner.webViewClient.value
        (webViewClient as AssetWebViewClient).crashFlow.collect(PlayerStateCollectorAction(owner))
    }
}
