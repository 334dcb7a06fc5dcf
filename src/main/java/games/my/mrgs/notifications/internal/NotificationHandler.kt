/*
 * Collects push tokens and remote pushes from both provider services. onNewToken registers a token
 * at once, in the background, when the SDK is initialized and the app active; otherwise it saves
 * the token for runService, which later asks MRGSPushMessaging for the current token and falls
 * back to the saved one. Both paths register while holding the lock on the
 * MRGSPushNotificationHandler class, so registrations never interleave. Registration records a
 * diagnostic and queues a deviceToken request on MRGSTransferManager. Remote pushes become
 * notifications that are marked pending and then shown; failures are reported with the whole
 * payload.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import android.util.Log
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.CoreDispatcher
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.notifications.MRGSPushNotificationHandler
import org.json.JSONObject

@RestrictTo
internal object NotificationHandler {

    /**
     * Log prefix built from the public handler's simple class name, e.g.
     * "[MRGSPushNotificationHandler] ".
     */
    private val TAG = "[${MRGSPushNotificationHandler::class.java.simpleName}] "

    @JvmStatic
    fun runService(serviceClass: Class<out NotificationDiagnosticInfo>) {
        // All of runService's work is started off the calling thread.
        ThreadUtils.invokeInBackground {
            try {
                MRGSLog.d("${TAG}#runService")
                MRGSPushMessaging.getInstance().getToken { pushToken ->
                    synchronized(MRGSPushNotificationHandler::class.java) {
                        // A token from the service is preferred; the stored one is used only when
                        // the service returns null.
                        var token = pushToken
                        MRGSLog.d("${TAG}#runService, received push token from service: $token")
                        if (token == null) {
                            token = NotificationTokenStore.getPushToken()
                            MRGSLog.d("${TAG}#runService, received push token from storage: $token")
                        }
                        // The stored token is cleared in every case, so only the first runService
                        // call after saving can use it.
                        NotificationTokenStore.clearPushToken()
                        if (token != null) {
                            try {
                                // Only "google" tokens go to CoreDispatcher; every non-null token
                                // is registered with the server.
                                if (token.provider == "google") {
                                    CoreDispatcher.dispatchFirebasePushToken(token.token)
                                }
                                sendRegistrationToServer(token.token, serviceClass)
                            } catch (error: Throwable) {
                                // Registration errors are logged at debug level and swallowed.
                                MRGSLog.d("$TAG#runService couldn't send push token to server, cause: $error")
                            }
                        } else {
                            MRGSLog.d("${TAG}#runService failed, cause: couldn't retrieve push token")
                        }
                    }
                }
            } catch (error: Throwable) {
                MRGSLog.d("$TAG#runService, failed: cause: couldn't get token from service: $error")
            }
        }
    }

    fun onNewToken(
        context: Context,
        pushToken: PushTokenInfo,
        serviceClass: Class<out NotificationDiagnosticInfo>
    ) {
        MRGSLog.d("${TAG}#onNewToken: $pushToken")

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }

        val mrgsInstance = MRGService.getInstance()
        // Both conditions must hold; otherwise the token waits in storage.
        if (mrgsInstance.isInitialized() && mrgsInstance.isAppActive) {
            // An empty "google" token is not dispatched, yet it is still registered with the
            // server below.
            if (pushToken.provider == "google" && pushToken.token.isNotEmpty()) {
                CoreDispatcher.dispatchFirebasePushToken(pushToken.token)
            }

            ThreadUtils.invokeInBackground {
                try {
                    // Same lock as runService, so the two registration paths cannot run
                    // concurrently.
                    synchronized(MRGSPushNotificationHandler::class.java) {
                        sendRegistrationToServer(
                            pushToken.token,
                            serviceClass
                        )
                    }
                } catch (e: Exception) {
                    MRGSLog.error("$TAG couldn't send push token to server, cause: ", e)
                }
            }
        } else {
            // Kept until the SDK is ready; runService picks it up later.
            MRGSLog.d("$TAG token has been stored: $pushToken")
            NotificationTokenStore.savePushToken(pushToken)
        }

    }

    /**
     * Builds a request whose GET part is action=deviceToken and whose POST part carries the token,
     * time zone, test-device flag and language, then adds it to the transfer buffer; the request
     * is queued, not sent within this call.
     */
    private fun sendRegistrationToServer(
        deviceToken: String,
        serviceClass: Class<out NotificationDiagnosticInfo>
    ) {
        // The diagnostic is recorded before the request is built, so it is recorded even if
        // queueing fails.
        MRGSIntegrationCheck.getDiagnosticInfo(serviceClass).sendPushTokenToServer()
        val mrgsMap = MRGSMap()
        mrgsMap.put(
            "GET",
            MRGSMap("action", "deviceToken")
        )
        val post = MRGSMap()
        post.put("deviceToken", deviceToken)
        post.put("timeZone", MRGSDevice.getInstance().timeZone)
        post.put("testDevice", DeviceUtils.isTestDevice())
        post.put("language", MRGSDevice.getInstance().language)
        mrgsMap.put("POST", post)
        MRGSTransferManager.addToSendingBuffer(mrgsMap)
        MRGSLog.d("$TAG push token has been sent to MRGS server")
    }

    fun onRemoteMessageReceived(context: Context, data: Map<String, String>) {
        try {
            // A null result from makeRemote means nothing is tracked or shown.
            NotificationHelper.makeRemote(context, data)?.let { notification ->
                NotificationTracker.trackPending(context, notification.notificationId.toLong())
                notification.show()
            }
        } catch (error: Exception) {
            MRGSLog.error("${TAG}couldn't show remote notification, cause: ", error)
            // The report starts from the push payload; the three keys put next overwrite any
            // payload entries with the same names.
            val json = JSONObject(data).apply {
                put("notificationType", 3)
                put("errorMessage", error.message)
                put("stackTrace", Log.getStackTraceString(error))
            }
            NotificationTracker.trackRemoteNotificationShowError(context, json)
        }
    }

}
