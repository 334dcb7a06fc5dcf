/*
 * Bitmap helpers for loading an image file at a reduced size. getBitmapSize reads the source
 * dimensions, and getScaleFactor turns them and a target size into a subsample factor.
 * loadScaledBitmapFromFilePath decodes with that factor and then resizes exactly with scaleBitmap.
 */
package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

public final class MRGSImageUtils {

    private MRGSImageUtils() {
    }

    /**
     * Reads only the image header; an empty rect when the file is missing or not an image.
     */
    @NonNull
    public static Rect getBitmapSize(@NonNull String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // outWidth and outHeight are -1 when decoding fails, so taking the max with 0 yields the
        // empty rect.
        return new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * How many times the image may be shrunk while both sides stay at least the target size;
     * 1 when the target is as large as the image or has no size.
     */
    public static float getScaleFactor(int width, int height, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return 1f;
        }
        // Example: a 4000x3000 image with a 1000x1000 target gives min(4.0, 3.0) = 3, so the
        // shorter side still ends at 1000 or more.
        float factor = Math.min((float) width / targetWidth, (float) height / targetHeight);
        return Math.max(factor, 1f);
    }

    /**
     * Decodes the file subsampled towards the target size, then fits it into the target.
     * Returns null when the file can't be decoded.
     */
    @Nullable
    public static Bitmap loadScaledBitmapFromFilePath(@NonNull String path, int width, int height, int targetWidth, int targetHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The cast truncates, so 3.7 becomes 3; the decoder may round this down further to a
            // power of two.
            options.inSampleSize = (int) getScaleFactor(width, height, targetWidth, targetHeight);
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap != null ? scaleBitmap(bitmap, targetWidth, targetHeight) : null;
        } catch (OutOfMemoryError e) {
            MRGSLog.error("MRGSImageUtils couldn't load " + path + ": out of memory");
            return null;
        }
    }

    @NonNull
    public static Bitmap scaleBitmap(@NonNull Bitmap bitmap, int width, int height) {
        return scaleBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the bitmap to fit into width x height, keeping its aspect ratio.
     */
    @NonNull
    public static Bitmap scaleBitmap(@NonNull Bitmap bitmap, int width, int height, boolean filter) {
        if (width <= 0 || height <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }
        // Example: a 1000x750 bitmap fitted into 400x400 gives scale min(0.4, 0.533) = 0.4, so the
        // result is 400x300.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // When the size would not change, no copy is made and the input bitmap itself is returned,
        // so callers can't assume they got a new bitmap.
        if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
    }
}
