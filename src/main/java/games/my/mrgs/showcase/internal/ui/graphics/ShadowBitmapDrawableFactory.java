/*
 * Creates the shadow drawable, always as the API 21 subclass, which implements gravity placement.
 * The bitmap may be null, and the placeholder id is then drawn instead.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShadowBitmapDrawableFactory {

    @NonNull
    public static ShadowBitmapDrawable create(@NonNull Resources res, @Nullable Bitmap bitmap, @DrawableRes int placeholderId) {
        return new ShadowBitmapDrawable21(res, bitmap, placeholderId);
    }

}
