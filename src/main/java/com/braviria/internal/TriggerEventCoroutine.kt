/*
 * Runs the analytics event's dispatch job on the IO dispatcher. On any exception it builds a coded
 * error naming the event, logs it and dispatches it as an ERROR-level data event, so the failure
 * is reported rather than thrown to the caller.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext

internal suspend fun VideoViewModel.TriggerEventCoroutine(event: AnalyticsEvent) {
    try {
        withContext(MainThreadUtils.ioDispatcher.value) {
            ActionDispatchJob(useCase.repository, event).run()
        }
    } catch (e: Exception) {
        val message = "Couldn't triggerEvent: $event"
        CodedErrorException(message, e.unwrapCancellation()).also { cause ->
            LogCategory.ADS.log(cause, StringSupplierLambda(message))
            dispatchEvent(
                DataEvent(
                    error = cause,
                    errorLevel = ErrorLevel.ERROR,
                )
            )
        }
    }
}
