/*
 * Decodes an image from the task's input stream on a background thread into a bitmap sized for the
 * task's target width and height. doInBackground first reads only the bounds, rewinds the buffered
 * stream, and then takes one of two paths depending on the heap limit and the scale factor: it
 * either subsamples while decoding, or decodes at full size and scales afterwards. Progress steps
 * reach the task's listener on the main thread through onProgressUpdate, and the final bitmap with
 * its error text arrives through onPostExecute.
 */
package games.my.mrgs.advertising.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSImageUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSAdvertisingBitmapLoader extends AsyncTask<String, Integer, Bitmap> {

    /**
     * Set on each failure path in doInBackground and passed to onLoadComplete; it keeps its
     * initial value when loading succeeds.
     */
    private String errorDescription = "";
    private final MRGSAdvertisingBitmapLoadingTask _task;

    public MRGSAdvertisingBitmapLoader(MRGSAdvertisingBitmapLoadingTask task) {

        _task = task;
    }

    /**
     * Decodes at full resolution from the stream's current position; a null stream or undecodable
     * data yields null.
     */
    private Bitmap getBitmap(InputStream fileStream) {

        if (fileStream != null) {

            return BitmapFactory.decodeStream(fileStream);
        } else MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + _task.filePath);

        return null;
    }

    /**
     * Reads only the header, so no pixel memory is allocated. A null stream or any throwable gives
     * an empty rect, and a decode error leaves outWidth at -1; the caller's positive-size check
     * rejects both.
     */
    @SuppressWarnings("SameParameterValue")
    private Rect getBitmapSize(InputStream fileStream) {

        if (fileStream != null) {

            try {
                BitmapFactory.Options o = new BitmapFactory.Options();

                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fileStream, null, o);

                int w = o.outWidth;
                int h = o.outHeight;

                return new Rect(0, 0, w, h);
            } catch (Throwable e) {

                MRGSLog.error("MRGSAdvertising can not get bitmap size " + _task.filePath);
            }
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * With inSampleSize equal to scaleFactor, a 2000x1000 image and factor 2 decode to about
     * 1000x500; factors of 1 or less act as 1. Throwables are logged and give null.
     */
    @SuppressWarnings("SameParameterValue")
    private Bitmap getScaledBitmap(InputStream fileStream, int scaleFactor) {

        if (fileStream != null) {

            try {

                BitmapFactory.Options o2 = new BitmapFactory.Options();

                o2.inJustDecodeBounds = false;
                o2.inSampleSize = scaleFactor;

                return BitmapFactory.decodeStream(fileStream, null, o2);

            } catch (Throwable e) {

                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + _task.filePath);
            }
        }

        return null;
    }

    @Override
    protected Bitmap doInBackground(String... parameters) {

        // A task already cancelled when background work starts decodes nothing and returns null.
        if (isCancelled() == false) {

            if (_task != null) {

                Bitmap bitmap = null;

                // The stream is read twice (bounds, then pixels), so keep it resettable.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(_task.fileStream);
                bufferedInputStream.mark(Integer.MAX_VALUE);

                long thenTime = System.currentTimeMillis();
                MRGSLog.vp("MRGSAdvertising BitmapLoader start");

                publishProgress(0);

                long maxMemory = Runtime.getRuntime().maxMemory();

                long nowTime = System.currentTimeMillis();
                MRGSLog.vp("MRGSAdvertising BitmapLoader got memory status " + (nowTime - thenTime));

                publishProgress(10);

                Rect bSize = getBitmapSize(bufferedInputStream);

                nowTime = System.currentTimeMillis();
                MRGSLog.vp("MRGSAdvertising BitmapLoader got bitmap size " + (nowTime - thenTime));

                if (bSize.width() > 0 && bSize.height() > 0) {

                    int outW = bSize.width();
                    int outH = bSize.height();

                    try {

                        // Rewinds to the mark so the pixel decode starts at the image's beginning;
                        // a failed reset goes to the IOException handler.
                        bufferedInputStream.reset();

                        int scale = (int) MRGSImageUtils.getScaleFactor(outW, outH, _task.width, _task.height);

                        // Subsampled decoding is chosen when the heap limit is under 68000000
                        // bytes or the computed scale factor is 2 or more, where a factor of 2
                        // halves each side; this result is not passed to scaleBitmap afterwards.
                        if (maxMemory < 68000000 || scale >= 2) {

                            nowTime = System.currentTimeMillis();
                            MRGSLog.vp("MRGSAdvertising BitmapLoader device with low mem " + (nowTime - thenTime));

                            publishProgress(20);

                            bitmap = getScaledBitmap(bufferedInputStream, scale);

                            bufferedInputStream.close();

                            nowTime = System.currentTimeMillis();
                            MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (nowTime - thenTime));

                            if (bitmap == null) errorDescription = "prescaled bitmap is null at path: " + _task.filePath;

                        } else {

                            nowTime = System.currentTimeMillis();
                            MRGSLog.vp("MRGSAdvertising BitmapLoader enough mem " + (nowTime - thenTime));

                            publishProgress(30);

                            // Otherwise the full-size image is decoded and then resized to the
                            // task's width and height.
                            bitmap = getBitmap(bufferedInputStream);

                            bufferedInputStream.close();

                            nowTime = System.currentTimeMillis();
                            MRGSLog.vp("MRGSAdvertising BitmapLoader got original bitmap " + (nowTime - thenTime));

                            if (bitmap != null) {

                                publishProgress(40);

                                bitmap = MRGSImageUtils.scaleBitmap(bitmap, _task.width, _task.height);

                                nowTime = System.currentTimeMillis();
                                MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (nowTime - thenTime));
                            } else {

                                nowTime = System.currentTimeMillis();
                                MRGSLog.vp("MRGSAdvertising BitmapLoader can not get original bitmap " + (nowTime - thenTime));

                                errorDescription = "getBitmap is null at path: " + _task.filePath;
                            }
                        }

                    } catch (OutOfMemoryError e) {

                        // If scaleBitmap runs out of memory, bitmap still holds the unscaled
                        // original and is returned with the out-of-memory text; a failure while
                        // decoding leaves it null.
                        nowTime = System.currentTimeMillis();
                        MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory " + (nowTime - thenTime));

                        publishProgress(50);

                        System.gc();

                        nowTime = System.currentTimeMillis();
                        MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory after gc " + (nowTime - thenTime));

                        errorDescription = "Out of memory for image at path: " + _task.filePath;

                    } catch (IOException e) {

                        errorDescription = "Error resetting input stream: " + _task.filePath;
                    }

                    return bitmap;
                } else {

                    nowTime = System.currentTimeMillis();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader can not get image size " + (nowTime - thenTime));

                    errorDescription = "Can not get image size at path: " + _task.filePath;
                }
            } else {

                errorDescription = "Task is null";
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // The listener is optional; it receives the bitmap, possibly null, together with the error
        // text from the background pass.
        if (_task.listener != null && isCancelled() == false) _task.listener.onLoadComplete(_task.position, _task.filePath, bitmap, errorDescription);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);

        // Only the first published value is forwarded, one of the fixed steps from 0 to 50,
        // together with the task position.
        if (_task.listener != null) _task.listener.onLoadProgress(values[0], _task.position);
    }

    /**
     * Callback for loader results; position echoes the task's position field.
     */
    public interface MRGSAdvertisingBitmapLoaderListener {

        public void onLoadComplete(int position, String filePath, Bitmap bitmap, String errorDescription);
        public void onLoadProgress(int progress, int position);
    }

    /**
     * Mutable input filled by the caller before execution; fileStream is wrapped, read twice and
     * closed after decoding, and width and height are the target size.
     */
    public static class MRGSAdvertisingBitmapLoadingTask {

        public int position;
        public String filePath;
        public InputStream fileStream;

        public int width;
        public int height;

        public MRGSAdvertisingBitmapLoaderListener listener;
    }
}
