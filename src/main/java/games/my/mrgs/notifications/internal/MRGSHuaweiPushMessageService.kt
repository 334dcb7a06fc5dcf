/*
 * Unlike the Firebase service, no message key is filtered out before forwarding. A token is tagged
 * "huawei", so NotificationHandler registers it with the MRGS server but never hands it to
 * CoreDispatcher, which is done only for "google" tokens.
 */
package games.my.mrgs.notifications.internal

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl

/**
 * Entry point for Huawei data pushes and token refreshes; it hands them on as MRGSFCMIntentService
 * does for Firebase.
 */
class MRGSHuaweiPushMessageService: HmsMessageService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        MRGSLog.d("MRGSHuaweiPushMessageService#onMessageReceived")

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(applicationContext)
        }

        if (!NotificationCenterImpl.isInitialized()) {
            // Thanks to short-circuiting, isInitialized() is rechecked only when initialize()
            // returns true; either false result drops the push.
            val moduleReady = NotificationCenterImpl.initialize() && NotificationCenterImpl.isInitialized()
            if (!moduleReady) {
                MRGSLog.error("MRGSHuaweiPushMessageService a remote push was received, but MRGSNotifications module is not ready.")
                return
            }
        }

        // The message's data map is the only part handed on.
        NotificationHandler.onRemoteMessageReceived(applicationContext, message.dataOfMap)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        MRGSLog.d("MRGSHuaweiPushMessageService#onNewToken: $token")
        NotificationHandler.onNewToken(
            applicationContext,
            PushTokenInfo("huawei", token),
            NotificationDiagnostic::class.java
        )
    }
}
