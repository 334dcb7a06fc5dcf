/*
 * Reports notification delivery, clicks and show errors, and on each call decides whether to send
 * now or store for later. When the MRGS application id is set, delivery and click events are
 * queued as server requests through MRGSTransferManager. Show errors are then counted as metric
 * -24 and, if the remote config allows, tracked as events. When the id is empty, the id or error
 * is kept in the pushNotifications shared preferences, and the get, has and remove methods let
 * other code read it later and clear it. Each kind holds one stored value, so a newer save
 * overwrites an older one.
 */
package games.my.mrgs.notifications.internal;

import static androidx.annotation.RestrictTo.Scope.GROUP_ID;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.tracker.MRGSTracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo({GROUP_ID})
class NotificationTracker {

    private static final String TAG = "NotificationTracker";
    private static final String NOTIFICATION_ID_KEY = "pending.notificationId";
    private static final String NOTIFICATION_CLICK_ACTION_ID_KEY = "click.notificationId";
    private static final String NOTIFICATION_ERROR_INFO_KEY_LOCAL = "localNotificationErrorKey";
    private static final String NOTIFICATION_ERROR_INFO_KEY_REMOTE = "remoteNotificationErrorKey";

    private static boolean isSendNotificationErrorLogsEnabled() {
        MRGSConfig latestConfig = MRGSRemoteConfig.getInstance().getLatestConfig();
        // With no remote config fetched yet the detailed error event is skipped; the metric is
        // still added.
        return latestConfig != null ? latestConfig.isSendNotificationsLogsEnable() : false;
    }

    private static SharedPreferences preferences() {
        // Uses the app context, unlike the overload below; only saveClickNotificationAction calls
        // it, after checking that the context is non-null.
        return MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    private static @NonNull SharedPreferences preferences(@NonNull Context context) {
        return context.getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    static long getPendingNotification(@NonNull Context context) {
        // Returns 0 when nothing is stored, so a stored id of 0 looks the same;
        // hasPendingNotification tells the two apart.
        return preferences(context).getLong(NOTIFICATION_ID_KEY, 0);
    }

    static boolean hasPendingNotification(@NonNull Context context) {
        return preferences(context).contains(NOTIFICATION_ID_KEY);
    }

    static void removePendingNotification(@NonNull Context context) {
        remove(context, NOTIFICATION_ID_KEY);
    }

    public static void trackPending(@NonNull Context context, long notificationId) {
        // With an empty app id the delivery id is stored instead of sent, and a later call
        // replaces it.
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " save PushNotificationDidDelivered with id: " + notificationId);
            savePendingNotificationAction(context, notificationId);
        } else {
            MRGSMap request = new MRGSMap();
            // GET carries the action name and POST the id; for example, id 42 is queued as action
            // PushNotificationDidDelivered with pushArtikulId 42.
            request.put("GET", new MRGSMap("action", "PushNotificationDidDelivered"));
            request.put("POST", new MRGSMap("pushArtikulId", notificationId));
            MRGSLog.d(TAG + " send PushNotificationDidDelivered with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    private static void savePendingNotificationAction(@NonNull Context context, long id) {
        preferences(context).edit()
                .putLong(NOTIFICATION_ID_KEY, id)
                .apply();
    }

    static long getClickedNotification(@NonNull Context context) {
        return preferences(context).getLong(NOTIFICATION_CLICK_ACTION_ID_KEY, 0);
    }

    static boolean hasClickedNotification(@NonNull Context context) {
        return preferences(context).contains(NOTIFICATION_CLICK_ACTION_ID_KEY);
    }

    static void removeClickedNotificationAction(@NonNull Context context) {
        remove(context, NOTIFICATION_CLICK_ACTION_ID_KEY);
    }

    static void trackClick(long notificationId) {
        // Same send-or-store rule as trackPending, except that storing needs the app context and
        // is silently skipped when there is none.
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " save clickPushNotification with id: " + notificationId);
            saveClickNotificationAction(notificationId);
        } else {
            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap("action", "clickPushNotification"));
            request.put("POST", new MRGSMap("pushArtikulId", notificationId));
            MRGSLog.d(TAG + " send clickPushNotification with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    private static void saveClickNotificationAction(long id) {
        Context appContext = MRGService.getAppContext();
        if (appContext != null) {
            preferences().edit()
                    .putLong(NOTIFICATION_CLICK_ACTION_ID_KEY, id)
                    .apply();
        }
    }

    static @Nullable JSONObject getLocalNotificationShowError(@NonNull Context context) {
        String errorInfo = preferences(context).getString(NOTIFICATION_ERROR_INFO_KEY_LOCAL, null);
        // Null for an absent or empty value; an unparsable value is logged and also gives null,
        // but stays stored until removeLocalNotificationShowError runs.
        if (MRGSStringUtils.isEmpty(errorInfo)) {
            return null;
        }
        try {
            return new JSONObject(errorInfo);
        } catch (Exception e) {
            MRGSLog.error(TAG + " couldn't read local notification show error, cause: ", e);
        }
        return null;
    }

    static boolean hasLocalNotificationShowError(@NonNull Context context) {
        return preferences(context).contains(NOTIFICATION_ERROR_INFO_KEY_LOCAL);
    }

    static void removeLocalNotificationShowError(@NonNull Context context) {
        remove(context, NOTIFICATION_ERROR_INFO_KEY_LOCAL);
    }

    static void trackLocalNotificationShowError(@NonNull Context context, JSONObject error) {
        // A null error is dropped before the app id check, so nothing is sent or stored.
        if (error == null) return;
        // The rule matches trackPending's, written the other way round: a non-empty id sends, an
        // empty id stores.
        if (MRGSStringUtils.isNotEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " send local notification show error to server: " + error);
            try {
                // metric -24: notification show error, last argument 0 marks a local notification
                MRGSMetrics.addMetric(-24, 0, 0, 0);
                // If converting the error to a map throws JSONException, the metric added above
                // still counts and the failure is only logged.
                if (isSendNotificationErrorLogsEnabled()) {
                    MRGSTracker.trackEvent("notificationTrackingError", MRGSJson.toHashMap(error));
                }
            } catch (JSONException e) {
                MRGSLog.error(TAG + " couldn't send local notification show error to server, cause: ", e);
            }
        } else {
            MRGSLog.d(TAG + " save local notification show error: " + error);
            saveLocalNotificationShowError(context, error);
        }
    }

    private static void saveLocalNotificationShowError(@NonNull Context context, @NonNull JSONObject error) {
        preferences(context).edit()
                .putString(NOTIFICATION_ERROR_INFO_KEY_LOCAL, error.toString())
                .apply();
    }

    static @Nullable JSONObject getRemoteNotificationShowError(@NonNull Context context) {
        String errorInfo = preferences(context).getString(NOTIFICATION_ERROR_INFO_KEY_REMOTE, null);
        if (MRGSStringUtils.isEmpty(errorInfo)) {
            return null;
        }
        try {
            return new JSONObject(errorInfo);
        } catch (Exception e) {
            MRGSLog.error(TAG + " couldn't read remote notification show error, cause: ", e);
        }
        return null;
    }

    static boolean hasRemoteNotificationShowError(@NonNull Context context) {
        return preferences(context).contains(NOTIFICATION_ERROR_INFO_KEY_REMOTE);
    }

    static void removeRemoteNotificationShowError(@NonNull Context context) {
        remove(context, NOTIFICATION_ERROR_INFO_KEY_REMOTE);
    }

    public static void trackRemoteNotificationShowError(@NonNull Context context, JSONObject error) {
        if (error == null) return;
        if (MRGSStringUtils.isNotEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " send remote notification show error to server: " + error);
            try {
                // metric -24: notification show error, last argument 1 marks a remote notification
                MRGSMetrics.addMetric(-24, 0, 0, 1);
                if (isSendNotificationErrorLogsEnabled()) {
                    MRGSTracker.trackEvent("notificationTrackingError", MRGSJson.toHashMap(error));
                }
            } catch (JSONException e) {
                MRGSLog.error(TAG + " couldn't send remote notification show error to server, cause: ", e);
            }
        } else {
            MRGSLog.d(TAG + " save remote notification show error: " + error);
            saveRemoteNotificationShowError(context, error);
        }
    }

    private static void saveRemoteNotificationShowError(@NonNull Context context, @NonNull JSONObject error) {
        // The remove is its own edit, but the put after it replaces the value anyway, so the new
        // error ends up stored, as in the local variant.
        remove(context, NOTIFICATION_ERROR_INFO_KEY_REMOTE);
        preferences(context).edit()
                .putString(NOTIFICATION_ERROR_INFO_KEY_REMOTE, error.toString())
                .apply();
    }

    // Shared by every remove method; readers of the same preferences see the removal at once,
    // although the disk write happens in the background.
    private static void remove(@NonNull Context context, @NonNull String key) {
        preferences(context).edit()
                .remove(key)
                .apply();
    }
}
