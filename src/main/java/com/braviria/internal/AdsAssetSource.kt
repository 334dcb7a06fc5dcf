package com.braviria.internal

import android.content.res.AssetManager

/**
 * Ad source with access to the app's assets and the default ads directory.
 */
class AdsAssetSource(
    private val defaultAdsDir: Provider2,
    private val eventTracker: EventTracker,
    private val assetManager: AssetManager,
    private val fileLoader: FileDownloader2,
) : AdsSource {

    /**
     * Holds the source kind constant itself; the constructor dependencies are kept private and go
     * unused here.
     */
    private val kind = AdsSourceKind
}
