/*
 * Persists the push token as a single JSON string under pushTokenInfo in the pushNotifications
 * shared preferences, the same file NotificationTracker uses. getPushToken parses it back into
 * PushTokenInfo. It returns null for an absent, empty or unparsable value instead of throwing.
 */
package games.my.mrgs.notifications.internal;

import static androidx.annotation.RestrictTo.Scope.GROUP_ID;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

@RestrictTo({GROUP_ID})
final class NotificationTokenStore {

    private static SharedPreferences preferences() {
        // Calls getSharedPreferences on the app context without a null check, so getPushToken
        // throws if no app context exists yet; save and clear check for one first.
        return MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    public static @Nullable PushTokenInfo getPushToken() {
        SharedPreferences sp = preferences();
        String savedTokenInfo = sp.getString("pushTokenInfo", null);
        if (MRGSStringUtils.isEmpty(savedTokenInfo)) {
            return null;
        }

        try {
            return new PushTokenInfo(new JSONObject(savedTokenInfo));
        } catch (Exception e) {
            MRGSLog.error("MRGSNotifications: couldn't restore push token info, cause: ", e);
        }
        return null;
    }

    public static void savePushToken(@NonNull PushTokenInfo pushTokenInfo) {
        Context appContext = MRGService.getAppContext();
        if (appContext != null) {
            // apply writes to disk in the background, but the shared preferences object returns
            // the new value to readers at once.
            preferences().edit()
                    .putString("pushTokenInfo", pushTokenInfo.toJson().toString())
                    .apply();
        }
    }

    public static void clearPushToken() {
        Context appContext = MRGService.getAppContext();
        if (appContext != null) {
            preferences().edit()
                    .remove("pushTokenInfo")
                    .apply();
        }
    }
}
