/*
 * Records an ad view by tracking an "ad_view" event with the bid id and any server payload as a
 * map. It then creates an empty ads_start_signal marker file in the cache subfolder named after
 * that bid id.
 */
package com.braviria.internal

import java.io.File

internal class AdViewStartSignal(
    private val bidData: AdInfo,
    private val cacheHolder: AdInfoHolder,
) {
  fun start() {
    val commandId = bidData.bidId

    val params = mutableMapOf<String, Any>("idBid" to commandId)
    if (bidData.serverPayload != null) {
      params["serverPayload"] = bidData.serverPayload.toMap()
    }

    cacheHolder.eventTracker.trackEvent(AnalyticsEvent(name = "ad_view", params = params))

    try {
      val cacheFolder = File(cacheHolder.cacheDir, commandId)
      val signalFile = File(cacheFolder, "ads_start_signal")

      // createNewFile returns false if the marker already exists, so a repeat start just logs
      // false; a missing bid folder throws, and the catch logs it.
      val isCreated = signalFile.createNewFile()
      LogCategory.ADS.log { AdStartSignalMessage(commandId, isCreated) }
    } catch (e: Exception) {
      LogCategory.ADS.log(e) { AdViewStartError(commandId) }
    }
  }
}
