/*
 * Implements storage over the app's cache directory: campaign files go under a GameCenter folder,
 * with one subfolder per campaign id. Streams are returned as optionals that are empty when the
 * path is null or the file cannot be opened.
 */
package games.my.mrgs.gc.data;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class StorageManager implements IStorageManager{
    private final AssetManager assets;
    private final File cacheDir;

    public StorageManager(@NonNull Context context){
        this.assets = context.getAssets();
        this.cacheDir = context.getCacheDir();
    }

    /**
     * A file that cannot be opened is logged and yields empty; the caller owns any returned stream
     * and must close it.
     */
    @Override
    public Optional<InputStream> getFileInputStream(File path) {
        if(path != null) {
            try {
                return Optional.of(new FileInputStream(path));
            } catch (FileNotFoundException e) {
                MRGSLog.vp("StorageManager getFileInputStream " + path.getAbsolutePath());
            }
        }
        return Optional.empty();
    }

    /**
     * Opening a FileOutputStream creates or truncates the file; failure yields empty.
     */
    @Override
    public Optional<OutputStream> getFileOutputStream(File path) {
        if(path != null) {
            try {
                return Optional.of(new FileOutputStream(path));
            } catch (FileNotFoundException e) {
                MRGSLog.vp("StorageManager getFileInputStream " + path.getAbsolutePath());
            }
        }
        return Optional.empty();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    @Override
    public File getGCDir() {
        // The directory is not created here; only the path is built.
        return new File(getCacheDir(), "GameCenter");
    }

    @Override
    public File getCampaignsDir(String id) {
        return new File(getGCDir(), id);
    }

    /**
     * Encodes with the platform default charset and returns the MRGSFileManager result unchanged.
     */
    public boolean writeStringToFile(String data, File toFile){
        return MRGSFileManager.writeFile(data.getBytes(), toFile.getAbsolutePath());
    }

    /**
     * Yields empty when MRGSFileManager returns null, and decodes with the platform default
     * charset to match writeStringToFile.
     */
    public Optional<String> readStringFromFile(File fromFile){
        byte[] data = MRGSFileManager.readFile(fromFile.getAbsolutePath());
        if(data == null) return Optional.empty();
        return Optional.of(new String(data));
    }

}
