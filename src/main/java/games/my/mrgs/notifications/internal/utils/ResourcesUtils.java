/*
 * Resolves resource names to ids, and ids back to names, within the context's own package. Each
 * lookup passes a fixed type such as "drawable" or "mipmap" to Resources.getIdentifier, which
 * yields 0 when nothing matches, so callers must treat 0 as not found.
 */
package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.AnyRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StringRes;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ResourcesUtils {

    @DrawableRes
    public static int getDrawableId(@NonNull Context context, @NonNull String resourceName) {
        Resources resources = context.getResources();
        return resources.getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    @LayoutRes
    public static int getLayoutId(@NonNull Context context, @NonNull String resourceName) {
        Resources resources = context.getResources();
        return resources.getIdentifier(resourceName, "layout", context.getPackageName());
    }

    public static int getMipmapId(@NonNull Context context, @NonNull String resourceName) {
        Resources resources = context.getResources();
        return resources.getIdentifier(resourceName, "mipmap", context.getPackageName());
    }

    @StringRes
    public static int getStringId(@NonNull Context context, @NonNull String resourceName) {
        Resources resources = context.getResources();
        return resources.getIdentifier(resourceName, "string", context.getPackageName());
    }

    @IdRes
    public static int getViewId(@NonNull Context context, @NonNull String resourceName) {
        Resources resources = context.getResources();
        return resources.getIdentifier(resourceName, "id", context.getPackageName());
    }

    /**
     * Tries the drawable lookup first and falls back to mipmap only when it returns 0. A name that
     * exists in both resolves to the drawable id, and a name that exists in neither returns 0.
     */
    public static int getDrawableOrMipmapId(@NonNull Context context, @NonNull String resourceName) {
        Resources resources = context.getResources();
        int drawableId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());
        return drawableId != 0
                ? drawableId
                : resources.getIdentifier(resourceName, "mipmap", context.getPackageName());
    }

    /**
     * Reverse lookup: returns the entry name for resId, for example "ic_push" for
     * R.drawable.ic_push. An unknown id returns null because NotFoundException is caught here
     * instead of reaching the caller.
     */
    @Nullable
    public static String getResourceEntryName(@NonNull Context context, @AnyRes int resId) {
        Resources resources = context.getResources();
        try {
            return resources.getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
        }
        return null;
    }
}
