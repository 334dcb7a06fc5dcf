package games.my.mrgs.advertising.internal;

import java.io.File;

public class FileLoader$Job {
    final String link;
    final File data;
    final String hash;
    final boolean isCheckHasDisabled;

    public FileLoader$Job(String urlLink, File filePath, String md5Hash) {
        this.link = urlLink;
        this.data = filePath;
        this.hash = md5Hash;
        this.isCheckHasDisabled = false;
    }

    public FileLoader$Job(String urlLink, File filePath, String md5Hash, boolean disableHashCheck) {
        this.link = urlLink;
        this.data = filePath;
        this.hash = md5Hash;
        this.isCheckHasDisabled = disableHashCheck;
    }
}
