/*
 * Sends an ad view event for one AdInfo through the scope's repository, running the send on the IO
 * dispatcher. Any exception raised while getting the repository or sending is logged under ADS and
 * not rethrown.
 */
package com.braviria.internal

import com.braviria.InternalAPI

import kotlinx.coroutines.withContext

@InternalAPI
internal class NotifyAdViewAction(
    private val adComponent: AdsCenterScope,
    private val request: AdInfo,
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            val repository = adComponent.repository
            val request = request

            // Both values are read before the context switch. The repository call therefore runs
            // on the IO dispatcher whatever dispatcher invoked this action.
            withContext(MainThreadUtils.ioDispatcher.value) {
                repository.sendAdViewEvent(request)
            }
        } catch (e: Exception) {
            LogCategory.ADS.log(e, NotifyAdViewErrorMessage)
        }
    }
}
