/*
 * Stream helpers: close without throwing, copy one stream into another in 8 KB chunks, and read a
 * whole stream as UTF-8 text. streamToString builds on copy and closes its input in finally.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    public static void closeSilently(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Any exception from close is swallowed, so this can be called from finally blocks without
        // hiding the original error.
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies everything left in the input to the output; neither stream is closed.
     */
    public static void copy(@NonNull InputStream input, @NonNull OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    @NonNull
    public static String streamToString(@NonNull InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output);
            // Decoding waits until all bytes are buffered, so multi-byte characters split across
            // two reads are not broken.
            return output.toString("UTF-8");
        } finally {
            closeSilently(input);
        }
    }
}
