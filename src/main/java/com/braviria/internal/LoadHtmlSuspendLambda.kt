/*
 * Loads a bid's IMA HTML and posts it to the view model's messages, paired with a base URL on the
 * asset-loader host. On failure, it logs the problem and dispatches a JS error event instead of
 * throwing.
 */
package com.braviria.internal

import android.net.Uri

import java.io.File

internal suspend fun VideoViewModel.loadHtml(): Unit =
    try {
        val rawHtml = repository.loadImaHtml(bidId)
        // The base path is the ads directory's canonical path plus the bid id, with separators;
        // for example, /data/x/ads and bid 7 give /data/x/ads/7/.
        val path = "https://appassets.androidplatform.net${adsDir.canonicalPath}${File.separator}$bidId${File.separator}"
        mutableMessages.postValue(path to rawHtml)
    } catch (exception: Exception) {
        val message = "Couldn't load html file for ${Uri.encode(bidId)}"
        val cause =
            AdsException(message, exception.unwrapCancellation())
        LogCategory.ADS.log(cause, HtmlLoadFailedMessage(message))
        dispatchEvent(AptErrorEvent(ScriptType.JS, cause))
    }
