/*
 * Resolves resources by string name against the app's own package, for layouts, view ids and
 * drawables.
 */
package games.my.mrgs.utils;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Looks up the app's resources by name; 0 when there is none.
 */
public final class MRGSResources {

    private MRGSResources() {
    }

    public static int getLayoutByName(@NonNull Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewIdByName(@NonNull Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableIdByName(@NonNull Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // A null or empty name gets 0 without a lookup; getIdentifier also returns 0 for names it
        // can't find.
        if (MRGSStringUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
