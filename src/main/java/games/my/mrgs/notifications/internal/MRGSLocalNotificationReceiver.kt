/*
 * Broadcast receiver that shows a scheduled local notification described by the intent's extras.
 * It first ensures an app context and an initialized notifications module, dropping the broadcast
 * with an error log otherwise. NotificationHelper.makeLocal builds the notification from the
 * intent. If building or showing throws, the extras are copied into a JSON report together with
 * the error message and stack trace, and that report goes to NotificationTracker.
 */
package games.my.mrgs.notifications.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.notifications.MRGSPushNotification
import org.json.JSONObject

internal class MRGSLocalNotificationReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MRGSLog.d("MRGSLocalNotificationReceiver#onReceive")

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }

        if (!NotificationCenterImpl.isInitialized()) {
            var moduleReady = NotificationCenterImpl.initialize()
            moduleReady = moduleReady && NotificationCenterImpl.isInitialized()
            if (!moduleReady) {
                MRGSLog.error("MRGSLocalNotificationReceiver a local push was received, but MRGSNotifications module is not ready.")
                return
            }
        }

        try {
            // A null result from makeLocal means nothing is shown and nothing is reported.
            NotificationHelper.makeLocal(context, intent)?.show()
        } catch (error: Exception) {
            MRGSLog.error("MRGSLocalNotificationReceiver couldn't show local push notification, cause: ", error)
            // putOpt skips null values, so string extras absent from the intent are simply left
            // out of the report.
            val json = JSONObject().apply {
                // Fixed type code for this report; the remote-push report in NotificationHandler
                // uses 3.
                put("notificationType", 2)
                // -1 marks a missing id extra in the report.
                put("id", intent.getIntExtra("MRGSNotificationId", -1))
                putOpt("title", intent.getStringExtra("MRGSNotificationTitle"))
                putOpt("message", intent.getStringExtra("MRGSNotificationMessage"))
                putOpt("channelId", intent.getStringExtra("MRGSLargeNotificationChannelId"))
                putOpt("channelName", intent.getStringExtra("MRGSLargeNotificationChannelName"))
                putOpt("channelGroupId", intent.getStringExtra("MRGSLargeNotificationChannelGroupId"))
                putOpt("channelGroupName", intent.getStringExtra("MRGSLargeNotificationChannelGroupName"))
                // Here VISIBILITY_NO_OVERRIDE and -1 are the fallbacks when the extra is missing; badge
                // falls back to 0.
                putOpt("visibility", intent.getIntExtra("MRGSLargeNotificationChannelVisibility", MRGSPushNotification.VISIBILITY_NO_OVERRIDE))
                putOpt("badge", intent.getIntExtra("MRGSNotificationBadgeNumber", 0))
                putOpt("smallIcon", intent.getStringExtra("mrgs.notification.icon_small"))
                putOpt("largeIcon", intent.getStringExtra("mrgs.notification.icon_large"))
                putOpt("sound", intent.getStringExtra("MRGSNotificationSound"))
                putOpt("groupTitle", intent.getStringExtra("MRGSNotificationGroupTitle"))
                putOpt("groupMessage", intent.getStringExtra("MRGSNotificationGroupMessage"))
                putOpt("customViewId", intent.getStringExtra("mrgs.notification.custom.view_id"))
                putOpt("customImage", intent.getStringExtra("mrgs.notification.custom.image"))
                putOpt("customText", intent.getStringExtra("mrgs.notification.custom.text"))
                putOpt("customTextStrings", intent.getStringExtra("mrgs.notification.custom.text_strings"))
                putOpt("customGroupCounterId", intent.getStringExtra("mrgs.notification.custom.group_counter_id"))
                putOpt("developerPayload", intent.getStringExtra("MRGSNotificationDeveloperPayload"))
                // org.json removes the key when the value is null, so an exception without a
                // message leaves errorMessage out.
                put("errorMessage", error.message)
                put("stackTrace", Log.getStackTraceString(error))
            }
            // The exception is not rethrown; reporting it is the whole handling.
            NotificationTracker.trackLocalNotificationShowError(context, json)
        }
    }
}
