/*
 * Notification helpers: a permission check and quote stripping for JSON.
 */
package games.my.mrgs.notifications.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.content.ContextCompat;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Utils {

    public static boolean isPostNotificationsGranted(@NonNull Context context) {
        // POST_NOTIFICATIONS exists only from API 33, so older devices report the permission as
        // granted without checking it.
        return Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static String removeJsonExtraQuotes(@NonNull String json) {
        // Strips a quote before any '{' and after any '}', so "{"a":1}" becomes {"a":1}. Matches
        // inside string values are changed as well.
        return json.replaceAll("[\"']\\{", "{").replaceAll("}[\"']", "}");
    }
}
