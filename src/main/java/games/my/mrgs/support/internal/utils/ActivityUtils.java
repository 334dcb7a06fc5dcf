/*
 * Guards UI code against an activity that is gone. A null, finishing or destroyed activity all
 * count as unusable.
 */
package games.my.mrgs.support.internal.utils;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * True for a null activity too: nothing can be shown on it.
     */
    public static boolean isDestroyedOrFinished(@Nullable Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
