/*
 * A single interface gives the ad view model everything it needs from the SDK, so the view model
 * reaches files, tracking and the page html through it alone. Only openBackground suspends; every
 * other member answers at once.
 */
package com.braviria.internal

import android.content.res.AssetManager
import java.io.File

/**
 * What the ad view model asks of the SDK: the cached ads, their html with the SDK's script, files
 * and background urls.
 */
internal interface AdsProvider {
    val adsDirectory: Provider2
    val eventTracker: EventTracker
    val assetManager: AssetManager

    fun adsStatus(dir: File, name: String): Boolean

    fun getFileLoader(): FileDownloader

    fun loadImaHtml(bidId: String): String

    suspend fun openBackground(data: String, delayed: Boolean, timeout: Int)
}

/** The kind of source the ads come from: files cached on the device. */
internal object AdsSourceKind
