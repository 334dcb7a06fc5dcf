/*
 * Keeps, per group id, a JSON object holding three parallel arrays (ids, messages and payloads),
 * so that index i of each array describes the same notification. The whole map lives in memory in
 * one JSONObject and is written back as a single string after every change. There is one instance,
 * bound to the application context, and every access is synchronized on it. The notification code
 * adds to a group on each show, checks isGroupVisible to decide whether to post a summary, and
 * reads the lists back to build it, while the delete receiver removes the group on a swipe.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shown local notifications of each group (id, message and payload), kept in preferences so
 * that a tap or a swipe in a later process still finds them. Group 0 means no group and is not
 * kept. A group shows as one summary once it holds more than one notification.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSPushNotificationGrouping {

    /**
     * Name of the preferences file; the whole map is stored in it under KEY_GROUPS.
     */
    private static final String PREFERENCES = "mrgs.notifications.grouping";
    private static final String KEY_GROUPS = "groups";

    private static MRGSPushNotificationGrouping instance;

    @NonNull private final SharedPreferences preferences;
    @NonNull private final JSONObject groups;

    private MRGSPushNotificationGrouping(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        JSONObject saved;
        try {
            // A corrupt stored value starts an empty map, which replaces the old data at the next
            // save.
            saved = new JSONObject(preferences.getString(KEY_GROUPS, "{}"));
        } catch (Exception e) {
            MRGSLog.error("MRGSPushNotificationGrouping couldn't read groups, cause: ", e);
            saved = new JSONObject();
        }
        groups = saved;
    }

    @NonNull
    static synchronized MRGSPushNotificationGrouping instance(@NonNull Context context) {
        if (instance == null) {
            // Holding the application context means the singleton never keeps an activity alive.
            instance = new MRGSPushNotificationGrouping(context.getApplicationContext());
        }
        return instance;
    }

    synchronized void add(int groupId, int notificationId, @Nullable MRGSMap payload, @Nullable String message) {
        if (groupId == 0) {
            // Group 0 means ungrouped, so nothing is stored for it.
            return;
        }
        try {
            // Groups are keyed by the decimal string of their id.
            JSONObject group = groups.optJSONObject(String.valueOf(groupId));
            if (group == null) {
                group = new JSONObject()
                        .put("ids", new JSONArray())
                        .put("messages", new JSONArray())
                        .put("payloads", new JSONArray());
                groups.put(String.valueOf(groupId), group);
            }
            // A repeated notification id is appended again rather than merged.
            group.getJSONArray("ids").put(notificationId);
            // null message and payload are stored as "" and "{}" so that all three arrays keep the
            // same length.
            group.getJSONArray("messages").put(message != null ? message : "");
            group.getJSONArray("payloads").put(payload != null ? payload.asJsonString() : "{}");
            save();
        } catch (Exception e) {
            MRGSLog.error("MRGSPushNotificationGrouping couldn't add notification, cause: ", e);
        }
    }

    synchronized boolean isGroupVisible(int groupId) {
        // Two or more entries are needed: after the first add this is false, and after the second
        // it is true.
        return groupId != 0 && getGroupIds(groupId).size() > 1;
    }

    /**
     * The summary is posted under the id of the group's first notification, so it replaces that
     * notification in the tray.
     */
    synchronized int getNotificationId(int groupId) {
        List<Integer> ids = getGroupIds(groupId);
        // A group with no entries answers with the group id itself.
        return ids.isEmpty() ? groupId : ids.get(0);
    }

    @NonNull
    synchronized List<String> getGroupMessages(int groupId) {
        List<String> messages = new ArrayList<>();
        JSONArray array = array(groupId, "messages");
        for (int i = 0; i < array.length(); i++) {
            messages.add(array.optString(i));
        }
        return messages;
    }

    @NonNull
    synchronized List<Integer> getGroupIds(int groupId) {
        List<Integer> ids = new ArrayList<>();
        JSONArray array = array(groupId, "ids");
        for (int i = 0; i < array.length(); i++) {
            // optInt turns an unreadable entry into 0.
            ids.add(array.optInt(i));
        }
        return ids;
    }

    @NonNull
    synchronized List<MRGSMap> getGroupPayloads(int groupId) {
        List<MRGSMap> payloads = new ArrayList<>();
        JSONArray array = array(groupId, "payloads");
        for (int i = 0; i < array.length(); i++) {
            // A payload that does not parse becomes an empty map, which keeps the list aligned
            // with getGroupIds.
            MRGSMap payload = MRGSJson.mapWithString(array.optString(i));
            payloads.add(payload != null ? payload : new MRGSMap());
        }
        return payloads;
    }

    synchronized void remove(int groupId) {
        // Saves only when the group existed, so removing an unknown group writes nothing.
        if (groups.remove(String.valueOf(groupId)) != null) {
            save();
        }
    }

    /**
     * Clears the app's notifications from the tray and forgets every group.
     */
    synchronized void clearAll(@NonNull Context context) {
        // Cancels every notification of the app, including ungrouped ones.
        NotificationManagerCompat.from(context).cancelAll();
        JSONArray names = groups.names();
        // names returns a separate array, so removing keys while looping over it is sound; for an
        // empty map it is null and the loop is skipped.
        for (int i = 0; names != null && i < names.length(); i++) {
            groups.remove(names.optString(i));
        }
        save();
    }

    @NonNull
    private JSONArray array(int groupId, @NonNull String key) {
        JSONObject group = groups.optJSONObject(String.valueOf(groupId));
        JSONArray array = group != null ? group.optJSONArray(key) : null;
        // A missing group or key yields an empty array, so the getters return empty lists instead
        // of null.
        return array != null ? array : new JSONArray();
    }

    private void save() {
        // apply writes in the background; the in-memory map stays the source of truth for this
        // process.
        preferences.edit().putString(KEY_GROUPS, groups.toString()).apply();
    }
}
