/*
 * Implements AdsProvider by handing each call to a helper: the status check to IndexHtmlFilter,
 * HTML loading to AdHtmlLoader and background requests to RequestSender. The last two receive this
 * instance, which gives them its asset manager, event tracker and file loader.
 */
package com.braviria.internal

import android.content.res.AssetManager
import java.io.File

/**
 * Ad source with access to the app's assets and the default ads directory.
 */
internal class AdsAssetSource(
    private val defaultAdsDir: Provider2,
    override val eventTracker: EventTracker,
    override val assetManager: AssetManager,
    private val fileLoader: FileDownloader,
) : AdsProvider {

    private val kind = AdsSourceKind

    override val adsDirectory: Provider2
        get() = defaultAdsDir

    override fun adsStatus(dir: File, name: String): Boolean = IndexHtmlFilter(dir, name)

    override fun getFileLoader(): FileDownloader = fileLoader

    override fun loadImaHtml(bidId: String): String = AdHtmlLoader(this, bidId).load()

    override suspend fun openBackground(data: String, delayed: Boolean, timeout: Int) {
        RequestSender(this, data, delayed, timeout).send()
    }
}
