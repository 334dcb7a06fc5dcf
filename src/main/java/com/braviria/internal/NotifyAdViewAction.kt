package com.braviria.internal

import kotlinx.coroutines.withContext

@InternalApi
private class NotifyAdViewAction(
    private val adComponent: AdsCenterScope,
    private val request: AdInfo,
) : suspend () -> Unit {

    /**
     * Errors are logged and swallowed, so a failed view report never disrupts the caller.
     */
    override suspend fun invoke() {
        try {
            val repository = adComponent.repository
            val request = request

            withContext(IoDispatchers.ioDispatcher.value) {
                repository.sendAdViewEvent(request)
            }
        } catch (e: Exception) {
            LogCategory.ADS.log(e, NotifyAdViewErrorMessage)
        }
    }
}
