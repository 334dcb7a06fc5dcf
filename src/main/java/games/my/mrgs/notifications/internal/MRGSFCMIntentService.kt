/*
 * Receives Firebase data pushes and token refreshes and forwards both to NotificationHandler.
 * Before a push is forwarded, the app context and the notifications module are set up if missing,
 * so a push handled before the app has done this can still be shown. A new token is tagged
 * "google", which lets NotificationHandler also pass it to CoreDispatcher.
 */
package games.my.mrgs.notifications.internal

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl

internal class MRGSFCMIntentService: FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        MRGSLog.d("MRGSFirebaseMessagingService#onMessageReceived")
        val data = message.data

        // Uninstall-tracking pushes are silent and must not be shown.
        if (data.containsKey("af-uinstall-tracking")) {
            MRGSLog.d("MRGSFirebaseMessagingService#onMessageReceived, 'af-uinstall-tracking' was received.")
            return
        }

        // Falls back to the service's own application context when the SDK holds none yet.
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(applicationContext)
        }

        // The result of initialize() is not trusted alone: isInitialized() is checked again, and
        // if either is false the push is dropped with an error log.
        if (!NotificationCenterImpl.isInitialized()) {
            var moduleReady = NotificationCenterImpl.initialize()
            moduleReady = moduleReady && NotificationCenterImpl.isInitialized()
            if (!moduleReady) {
                MRGSLog.error("MRGSFirebaseMessagingService a remote push was received, but MRGSNotifications module is not ready.")
                return
            }
        }

        NotificationHandler.onRemoteMessageReceived(applicationContext, data)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        MRGSLog.d("MRGSFirebaseMessagingService#onNewToken: $token")
        // The "google" tag is what NotificationHandler checks before dispatching the token to
        // CoreDispatcher.
        val pushToken = PushTokenInfo("google", token)
        NotificationHandler.onNewToken(
            applicationContext,
            pushToken,
            NotificationDiagnostic::class.java
        )
    }
}
