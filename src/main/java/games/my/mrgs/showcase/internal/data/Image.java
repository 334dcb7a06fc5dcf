/*
 * Pairs a decoded bitmap with the quality it was loaded at, as DataSource.getImage returns it. The
 * shared default instance has both fields null and means no image is ready yet, while newImage
 * builds a new instance with both fields set.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.showcase.internal.utils.AdsUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Image {

    @Nullable
    public final Bitmap bitmap;
    @Nullable
    public final AdsUtils.QUALITY quality;

    private static final Image DEFAULT_IMAGE = new Image(null, null);

    private Image(@Nullable Bitmap bitmap, @Nullable AdsUtils.QUALITY quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    @NonNull
    public static Image defaultImage() {
        return DEFAULT_IMAGE;
    }

    @NonNull
    public static Image newImage(@NonNull Bitmap bitmap, @NonNull AdsUtils.QUALITY quality) {
        return new Image(bitmap, quality);
    }
}
