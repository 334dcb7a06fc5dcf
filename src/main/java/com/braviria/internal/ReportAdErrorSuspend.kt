/*
 * Reports an error for one ad's bid to the scope's repository, running the call on the IO
 * dispatcher. Any exception is logged under ADS with NotifyAdDisplayErrorMessage and is not
 * rethrown.
 */
package com.braviria.internal

import com.braviria.InternalAPI

import com.braviria.ads.AptError
import kotlinx.coroutines.withContext

@InternalAPI
internal class ReportAdErrorSuspend(
    private val adComponent: AdsCenterScope,
    private val request: AdInfo,
    private val error: AptError,
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            val repository = adComponent.repository
            // Only the bid id is taken from the AdInfo; the rest of the request is not sent.
            val bidId = request.bidId
            val error = error

            // The send runs on the IO dispatcher whatever dispatcher invoked this action.
            withContext(MainThreadUtils.ioDispatcher.value) {
                repository.sendAdErrorEvent(bidId, error)
            }
        } catch (e: Exception) {
            LogCategory.ADS.log(e, NotifyAdDisplayErrorMessage)
        }
    }
}
