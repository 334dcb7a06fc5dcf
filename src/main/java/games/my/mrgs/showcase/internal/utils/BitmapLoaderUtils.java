/*
 * Decodes an image file on a caller-given executor into a bitmap sized for a target width and
 * height, reporting progress and the result to a listener. with() only builds a task; load()
 * stores the listener and starts it. The background step reads the image bounds, then either
 * decodes at full size and scales, or decodes with subsampling, collecting an error message on
 * each failure path. The result, path, position and message reach the listener on the main thread
 * unless the task was cancelled. Being an AsyncTask, a task can be loaded only once.
 */
package games.my.mrgs.showcase.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSImageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BitmapLoaderUtils {

    /**
     * The position is never used in decoding; it is handed back in every callback so one listener
     * can tell tasks apart.
     */
    @NonNull
    public static BitmapLoaderTask with(@NonNull File path, int targetWidth, int targetHeight, int position) {
        return new BitmapLoaderTaskImpl(path, targetWidth, targetHeight, position);
    }

    public interface BitmapLoaderListener {
        /**
         * Progress values sent are 0 and 10, then 30 and 40 on the full-size path, 20 on the
         * subsampled path, and 50 after running out of memory.
         */
        void onLoadProgress(int position, int progress);
        void onLoadComplete(@Nullable Bitmap bitmap, String path, int position, @NonNull String errorMessage);
    }

    public interface BitmapLoaderTask {
        void load(@NonNull Executor executor, @NonNull BitmapLoaderListener listener);
        boolean cancel(boolean mayInterruptIfRunning);
    }

    private static class BitmapLoaderTaskImpl extends AsyncTask<String, Integer, Bitmap> implements BitmapLoaderTask {

        private File source;
        public int width;
        public int height;
        public int position;
        private String errorMessage;
        public BitmapLoaderListener listener;

        private BitmapLoaderTaskImpl(@NonNull File source, int width, int height, int position) {
            this.source = source;
            this.width = width;
            this.height = height;
            this.position = position;
        }

        @Override
        public void load(@NonNull Executor executor, @NonNull BitmapLoaderListener listener) {
            // The listener is stored before starting so that early progress updates find it; a
            // second load throws because AsyncTask runs only once.
            this.listener = listener;
            executeOnExecutor(executor);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap result = null;
            // Returning null here is harmless, since onPostExecute skips the callback for a
            // cancelled task.
            if(isCancelled())
                return null;
            publishProgress(0);

            // The maximum heap size decides below whether a full-size decode is tried.
            long maxAllocation = Runtime.getRuntime().maxMemory();
            publishProgress(10);
            // A file that cannot be read or decoded gives a size of zero or less, ending in the
            // "Can not get image size" error.
            Rect size = getBitmapSize(source);

            if (size.width() > 0 && size.height() > 0) {

                try {
                    BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(source));
                    // Resetting straight after marking leaves the stream at its start, so either
                    // decode reads the whole file.
                    bufferedInput.mark(Integer.MAX_VALUE);
                    bufferedInput.reset();
                    // The scale factor is truncated to an int, so e.g. 1.9 becomes 1 and takes the
                    // full-size path when the heap is large enough.
                    int prescaleFactor = (int) MRGSImageUtils.getScaleFactor(size.width(), size.height(), width, height);
                    // Decode at full size only with enough heap and little downscaling; otherwise subsample while decoding
                    if (maxAllocation >= 68000000L && prescaleFactor < 2) {

                        publishProgress(30);
                        result = getBitmap(bufferedInput);
                        bufferedInput.close();

                        if (result != null) {
                            publishProgress(40);
                            result = MRGSImageUtils.scaleBitmap(result, width, height, true);
                        } else {
                            errorMessage = "getBitmap is null at path: " + this.source.getAbsolutePath();
                        }
                    } else {
                        publishProgress(20);
                        // BitmapFactory rounds the sample size down to a power of two and this
                        // bitmap is not scaled further; e.g. 4000x3000 with factor 3 decodes as
                        // 2000x1500 in RGB_565, which uses half the bytes per pixel of ARGB_8888
                        // and drops alpha.
                        result = getScaledBitmap(bufferedInput, prescaleFactor);
                        bufferedInput.close();

                        if (result == null) {
                            errorMessage = "prescaled bitmap is null at path: " + this.source.getAbsolutePath();
                        }
                    }
                } catch (OutOfMemoryError exception) {
                    publishProgress(50);
                    System.gc();
                    errorMessage = "Out of memory for image at path: " + this.source.getAbsolutePath();
                    result = null;
                } catch (IOException exception) {
                    errorMessage = "Error resetting input stream: " + this.source.getAbsolutePath();
                    result = null;
                }

            } else {
                errorMessage = "Can not get image size at path: " + this.source.getAbsolutePath();
                result = null;
            }

            return result;
        }

        private Bitmap getBitmap(InputStream inputStream) {
            if (inputStream != null) {
                // decodeStream returns null when the data is not a decodable image, which becomes
                // the "getBitmap is null" error.
                return BitmapFactory.decodeStream(inputStream);
            } else {

                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + source.getAbsolutePath());

                return null;
            }
        }

        @NonNull
        private Rect getBitmapSize(@NonNull File result) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(result.getAbsolutePath(), options);

                return new Rect(0, 0, options.outWidth, options.outHeight);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " + this.source.getAbsolutePath());

                return new Rect(0, 0, 0, 0);
            }
        }

        @Nullable
        private Bitmap getScaledBitmap(@NonNull InputStream inputStream, int inSampleSize) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                return BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + source.getAbsolutePath());

                return null;
            }

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a cancelled task or one without a listener reports nothing.
            if(!isCancelled() && listener != null) {
                listener.onLoadComplete(result, this.source.getAbsolutePath(), position, errorMessage);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(listener != null) {
                // Each publishProgress call here passes a single value, so only the first is
                // forwarded.
                listener.onLoadProgress(position, values[0]);
            }
        }
    }
}
