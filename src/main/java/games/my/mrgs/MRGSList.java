/*
 * An ArrayList subtype that serializes like its parent, plus a helper that reads an archived
 * object from a file.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSFileManager;

import java.util.ArrayList;

/**
 * The list of MRGSMap trees, as MRGSJson and MRGSArchive build it.
 */
public class MRGSList<E> extends ArrayList<E> {
    /**
     * A fixed serialVersionUID keeps archived lists readable as long as the serialized fields stay
     * the same.
     */
    private static final long serialVersionUID = 1L;

    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }

    /**
     * Reads an object archived by MRGSArchive from a file. Returns null when the file is missing
     * or holds no archive.
     */
    @Nullable
    public static Object open(@NonNull String path) {
        // The result is whatever type was archived, not necessarily an MRGSList, so callers cast
        // it.
        return MRGSArchive.unarchiveObjectWithData(MRGSFileManager.readFile(path));
    }
}
