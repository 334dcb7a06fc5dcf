/*
 * Starts ad loading by calling the scope's repository load, logging any exception instead of
 * rethrowing it.
 */
package com.braviria.internal

internal class AdsCenterStartAction(private val adsCenter: AdsCenterScope) {
    suspend fun start() {
        try {
            adsCenter.repository.load()
        } catch (e: Exception) {
            LogCategory.ADS.log(e, PrefetchFailedMessage)
        }
    }
}
