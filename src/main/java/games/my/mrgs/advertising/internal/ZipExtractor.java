/*
 * Extracts every entry of a zip archive into a destination directory, creating needed folders and
 * copying each file body from the archive stream. Any IOException, including a rejected entry
 * name, is logged and turns into a false result. Files written before the failure stay on disk.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class ZipExtractor {

    static boolean unpackZip(String destPath, File zipFile) {
        FileInputStream fis;

        try {
            fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;

            File destFile = new File(destPath);
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                File entryFile = new File(destPath, entryName);

                // Reject entries that would escape the destination directory
                String canonicalDestinationDirPath = destFile.getCanonicalPath();
                String canonicalEntryPath = entryFile.getCanonicalPath();
                // The separator is appended so a sibling such as /data/ads2/x does not pass as
                // inside /data/ads. Example: entry ../x under /data/ads resolves to /data/x and
                // aborts extraction; an entry resolving to the destination itself also fails.
                if (!canonicalEntryPath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    throw new IOException("Illegal name: " + entryName);
                }

                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // Parents are created even when the archive lists no directory entry for them.
                    File parentDir = entryFile.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(entryFile);
                    MRGSStreamUtils.copy(zis, fout);
                    fout.close();
                    zis.closeEntry();
                }
            }

            zis.close();
        } catch (IOException e) {
            MRGSLog.error("ZipExtractor can not extract zip file: " + zipFile.getAbsolutePath(), e);
            return false;
        }
        return true;
    }
}
