/*
 * Converts a local notification into the intent that a scheduled alarm later delivers to
 * MRGSLocalNotificationReceiver. Every push field is copied into a string-keyed extra. Resource
 * ids are turned into entry names, and the maps of custom views are turned into JSON of names. It
 * also decides whether a push's date has already passed.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class NotificationUtils {

    /**
     * Only static helpers; never instantiated.
     */
    private NotificationUtils() {}

    /**
     * The alarm intent for a local push, with the extras that NotificationHelper reads. It carries
     * no action or data, so the intent built in removeLocalPush matches it. Resources go by name,
     * so a push that is re-armed after an app update still finds them.
     */
    @NonNull
    static Intent newLocalNotificationIntent(@NonNull Context context, @NonNull MRGSPushNotification push) {
        Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);
        intent.putExtra("MRGSNotificationId", push.getId());
        intent.putExtra("MRGSNotificationGroupId", push.getGroupId());
        intent.putExtra("MRGSNotificationTitle", push.getTitle());
        intent.putExtra("MRGSNotificationMessage", push.getMessage());
        intent.putExtra("MRGSNotificationSound", push.getSound());
        intent.putExtra("MRGSNotificationGroupTitle", push.getGroupTitle());
        intent.putExtra("MRGSNotificationGroupMessage", push.getGroupMessage());
        intent.putExtra("MRGSNotificationBadgeNumber", push.getBadgeNumber());
        // With no payload the extra is absent, not an empty JSON string.
        if (push.getDeveloperPayload() != null) {
            intent.putExtra("MRGSNotificationDeveloperPayload", push.getDeveloperPayload().asJsonString());
        }

        intent.putExtra("MRGSLargeNotificationChannelId", push.getChannelId());
        intent.putExtra("MRGSLargeNotificationChannelName", push.getChannelName());
        intent.putExtra("MRGSLargeNotificationChannelGroupId", push.getChannelGroupId());
        intent.putExtra("MRGSLargeNotificationChannelGroupName", push.getChannelGroupName());
        intent.putExtra("MRGSLargeNotificationChannelVisibility", push.getVisibility());

        // A push built without icons gets the center's, as MRGSPushNotification.create does.
        String icon = MRGSStringUtils.isNotEmpty(push.getIcon()) ? push.getIcon() : MRGSNotificationCenter.getInstance().getPushIcon();
        String largeIcon = MRGSStringUtils.isNotEmpty(push.getLargeIcon()) ? push.getLargeIcon() : MRGSNotificationCenter.getInstance().getPushLargeIcon();
        intent.putExtra("mrgs.notification.icon_small", icon);
        intent.putExtra("mrgs.notification.icon_large", largeIcon);

        // A view id of 0 means no custom layout, so none of the four custom extras are added.
        if (push.getCustomViewId() != 0) {
            intent.putExtra("mrgs.notification.custom.view_id", ResourcesUtils.getResourceEntryName(context, push.getCustomViewId()));
            intent.putExtra("mrgs.notification.custom.image", namesJson(context, push.getCustomImage(), true));
            intent.putExtra("mrgs.notification.custom.text", namesJson(context, push.getCustomText(), true));
            // false keeps these values as literal text instead of resolving them as resource ids.
            intent.putExtra("mrgs.notification.custom.text_strings", namesJson(context, push.getCustomTextStrings(), false));
        }
        // Checked separately from the custom view, so a counter view id can be sent on its own.
        if (push.getCustomGroupCounterId() != 0) {
            intent.putExtra("mrgs.notification.custom.group_counter_id", ResourcesUtils.getResourceEntryName(context, push.getCustomGroupCounterId()));
        }
        return intent;
    }

    /**
     * Turns a map of view id to resource id (or to text) into JSON of view name to resource name
     * (or to text).
     */
    @Nullable
    private static String namesJson(@NonNull Context context, @Nullable MRGSMap ids, boolean valuesAreIds) {
        // A null or empty map gives a null extra.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        MRGSMap names = new MRGSMap();
        for (Map.Entry<Object, Object> entry : ids.entrySet()) {
            // Keys and id values are parsed with Integer.parseInt, so a non-numeric entry throws
            // NumberFormatException out of newLocalNotificationIntent.
            String viewName = ResourcesUtils.getResourceEntryName(context, Integer.parseInt(String.valueOf(entry.getKey())));
            Object value = entry.getValue();
            if (valuesAreIds && value != null) {
                value = ResourcesUtils.getResourceEntryName(context, Integer.parseInt(String.valueOf(value)));
            }
            // Entries whose view id has no entry name are dropped, while a null value is kept as
            // null; for example, R.id.title mapped to R.drawable.banner becomes "title" to
            // "banner".
            if (viewName != null) {
                names.addObject(viewName, value);
            }
        }
        return MRGSJson.stringWithMap(names);
    }

    /**
     * The date of a local push holds Unix time in seconds, as does now.
     */
    static boolean isNotificationExpired(@NonNull MRGSPushNotification push, long now) {
        // Equal times count as expired: a date of 1000 with now at 1000 gives true.
        return push.getDate().getTime() <= now;
    }
}
