/*
 * Sends analytics events through a sending queue and turns failed server messages into error
 * events. trackEvent logs the event, wraps it in a ServerMessage and launches the send in the
 * queue's scope, so callers never wait on delivery. reportFailure, reached directly or through
 * onHttpErrorDetected, builds an error event and passes it back into trackEvent, so failure
 * reports travel the same queue. Whether a report is sent depends on remote config flags read at
 * call time.
 */
package com.braviria.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class EventTracker(
    private val config: RemoteConfigReader,
    val sendingQueue: EventQueueSender,
) : CoroutineScope {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the tracker's other
     * coroutines.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("EventTracker") + MainThreadUtils.defaultDispatcher.value

    fun trackEvent(event: AnalyticsEvent) {
        LogCategory.EVENT.track(TrackEventLog(event))
        val message = ServerMessage {
            this.event = event
        }
        // Sending suspends, so it runs in a coroutine of the queue's scope rather than on the
        // caller's thread.
        sendingQueue.launch { sendingQueue.sendMessage(message) }
    }

    /**
     * Watches the sending queue for messages that finally failed.
     */
    suspend fun startBackgroundTasks() {
        observeSendingQueue()
    }

    fun onHttpErrorDetected(message: ServerMessage, error: AdsRuntimeException) {
        // Errors that are not a BraviriaException are wrapped in UnknownException, which carries
        // code -1 and keeps the original error as cause.
        reportFailure(message, error as? BraviriaException ?: UnknownException(error.message, error))
    }

    fun reportFailure(message: ServerMessage, error: BraviriaException) {
        LogCategory.EVENT.track(ReportFailureLog(message, error))
        // Only calls to the SDK's server and loads of custom URLs are reported; other message types
        // are logged to telemetry and dropped.
        when (message.type) {
            RequestModes.BRAVIRIA -> {
                val path = message.path
                // A missing remote config or flag counts as disabled.
                val enabled = config.remoteConfig?.eventsErrorServerCallEnabled?.value ?: false
                // With a null or empty path there is no url to report, so no event is sent.
                if (enabled && !path.isNullOrEmpty()) {
                    val errorCode = error.code
                    val errorReason = error.message ?: "Unknown"
                    trackEvent(
                        AnalyticsEvent(
                            "error_server_call",
                            params =                             mapOf(
                                "url" to path,
                                "errorCode" to errorCode,
                                "errorReason" to errorReason
                            )
                        )
                    )
                }
            }
            RequestModes.CUSTOM_URL -> {
                val url = message.url
                val enabled = config.remoteConfig?.eventsBackgroundUrlErrorsEnabled?.value ?: false
                if (enabled && url != null) {
                    val errorCode = error.code
                    val errorReason = error.message ?: "Unknown"
                    trackEvent(
                        AnalyticsEvent(
                            "error_url_open",
                            params =                             mapOf(
                                "url" to url.toString(),
                                "errorCode" to errorCode,
                                "errorReason" to errorReason
                            )
                        )
                    )
                }
            }
            else -> {}
        }
    }

}
