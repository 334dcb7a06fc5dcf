/*
 * Opens named SharedPreferences in private mode, either with an explicit context or with the SDK's
 * app context.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    /**
     * Private preferences file of the given name, opened with the SDK's app context.
     */
    @NonNull
    public static SharedPreferences newInstance(@NonNull String name) {
        return newInstance(MRGService.getAppContext(), name);
    }

    @NonNull
    public static SharedPreferences newInstance(@NonNull Context context, @NonNull String name) {
        // Android caches preferences by name within the process, so opening the same name
        // repeatedly returns the same instance.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
