/*
 * File helpers for the SDK. They build folder paths under the app's private files directory,
 * creating the folders on demand, and they read, write, move and delete files. Reads and writes
 * log problems and return null or false instead of throwing, and the streams they open are closed
 * through MRGSStreamUtils.closeSilently.
 */
package games.my.mrgs.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the SDK live in the app's private files folder. Returned folder paths end with "/".
 */
public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    @NonNull
    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    @NonNull
    public static String getWritableAppPath(@NonNull Context context) {
        // The trailing slash lets callers append a file or folder name directly, as
        // getPastboardPath does.
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Folder of the data that the SDK keeps for itself (user, payloads, transactions).
     */
    @NonNull
    public static String getPastboardPath() {
        // Each call also creates the folder if it is missing, so callers can write into the
        // returned path straight away.
        return makeDir(getWritableAppPath() + "mrgs_pastboard/");
    }

    /**
     * Folder of the sign-in data (tokens, users, avatars).
     */
    @NonNull
    public static String getAuthPath() {
        return makeDir(getWritableAppPath() + "mrgs_auth/");
    }

    public static boolean existFile(@Nullable String path) {
        return path != null && new File(path).exists();
    }

    public static boolean hasFileExtension(@Nullable String fileName) {
        if (fileName == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 rejects names like ".hidden", and the upper bound rejects a trailing dot.
        // Example: "a.png" has its dot at 1 and length 5, so it returns true; "a." returns false.
        return dot > 0 && dot < fileName.length() - 1;
    }

    /**
     * Returns null when the file is missing or can't be read.
     */
    @Nullable
    public static byte[] readFile(@NonNull String path) {
        return readFile(new File(path));
    }

    @Nullable
    public static byte[] readFile(@NonNull File file) {
        // Also true for a directory path, which therefore gives null instead of an error.
        if (!file.isFile()) {
            return null;
        }
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // The buffer is sized once from file.length(). The loop keeps reading because read may
            // return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = input.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return data;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager couldn't read " + file, e);
            return null;
        } finally {
            MRGSStreamUtils.closeSilently(input);
        }
    }

    /**
     * Replaces the file with the data, creating missing folders.
     */
    public static boolean writeFile(@Nullable byte[] data, @NonNull String path) {
        return writeFile(data, new File(path));
    }

    public static boolean writeFile(@Nullable byte[] data, @NonNull File file) {
        if (data == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream output = null;
        try {
            // Opening without append truncates the file, so the old content is replaced rather
            // than extended.
            output = new FileOutputStream(file);
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager couldn't write " + file, e);
            return false;
        } finally {
            MRGSStreamUtils.closeSilently(output);
        }
    }

    @NonNull
    public static String fileToString(@NonNull File file) throws IOException {
        // streamToString closes the stream. An IOException from opening or reading reaches the
        // caller.
        return MRGSStreamUtils.streamToString(new FileInputStream(file));
    }

    public static boolean deleteFile(@NonNull String path) {
        return deleteFileSilently(new File(path));
    }

    /**
     * Returns true when the file is gone; a null file counts as deleted.
     */
    public static boolean deleteFileSilently(@Nullable File file) {
        try {
            // Short-circuit order: a null file and an already missing file return true without
            // calling delete.
            return file == null || !file.exists() || file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(@Nullable File dir) {
        // A missing folder counts as deleted, matching deleteFileSilently.
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Recurses depth-first so each folder is emptied before its own delete. Child
                    // results are not checked; the final dir.delete() fails if anything was left
                    // inside.
                    deleteDirectory(child);
                } else {
                    deleteFileSilently(child);
                }
            }
        }
        return dir.delete();
    }

    /**
     * Moves the file into the folder, under its own name. Returns the moved file, or null.
     */
    @Nullable
    public static File moveFile(@NonNull File file, @NonNull File dir) {
        // The target folder is created if needed. renameTo returns false when the move can't be
        // done, for example across filesystems, which gives null.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File target = new File(dir, file.getName());
        return file.renameTo(target) ? target : null;
    }

    /**
     * The result of mkdirs is not checked; callers get the path either way.
     */
    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }
}
