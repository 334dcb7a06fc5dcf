/*
 * Opens file streams as optionals and builds the cache directories where campaign files are kept.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public interface IStorageManager {

    Optional<InputStream> getFileInputStream(File path);
    Optional<OutputStream> getFileOutputStream(File path);

    File getGCDir();
    File getCampaignsDir(String id);

}
