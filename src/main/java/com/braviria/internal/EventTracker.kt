package com.braviria.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class EventTracker(
    private val config: RemoteConfigReader,
    private val sendingQueue: EventQueueSender,
) : CoroutineScope {

    /**
     * SupervisorJob keeps one failed child from cancelling the rest of this scope.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("EventTracker") + IoDispatchers.defaultDispatcher()

    fun trackEvent(event: AnalyticsEvent) {
        Telemetry.EVENT.track(TrackEventLog(event))
        val message = ServerMessage {
            this.event = event
        }
        // The send runs on the queue's own scope, so a slow or failing send never blocks the
        // caller and is not tied to this tracker's job.
        sendingQueue.launch { sendingQueue.send(message) }
    }

    fun reportFailure(message: ServerMessage, error: BraviriaException) {
        Telemetry.EVENT.track(ReportFailureLog(message, error))
        // Only server calls and file loads are reported; other message types are logged to
        // telemetry and dropped.
        when (message.type) {
            ServerMessage.Type.SERVER_CALL -> {
                val path = message.path
                // A missing remote config counts as disabled, so nothing is reported until a
                // config has loaded.
                val enabled = config.remoteConfig?.errorServerCallTracking ?: false
                // Calls without a path are skipped, since the event's "url" field would be empty.
                if (enabled && !path.isNullOrEmpty()) {
                    val errorCode = error.code
                    val errorReason = error.message ?: "Unknown"
                    trackEvent(
                        AnalyticsEvent(
                            "error_server_call",
                            mapOf(
                                "url" to path,
                                "errorCode" to errorCode,
                                "errorReason" to errorReason
                            )
                        )
                    )
                }
            }
            ServerMessage.Type.FILE_LOAD -> {
                val url = message.url
                val enabled = config.remoteConfig?.errorUrlOpenTracking ?: false
                if (enabled && url != null) {
                    val errorCode = error.code
                    val errorReason = error.message ?: "Unknown"
                    trackEvent(
                        AnalyticsEvent(
                            "error_url_open",
                            mapOf(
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
