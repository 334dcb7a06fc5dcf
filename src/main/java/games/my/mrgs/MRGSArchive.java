/*
 * Wraps either an object to serialize or bytes to deserialize, using Java object serialization. A
 * wrapper built from data deserializes on decodeObject and returns the same bytes from
 * encodeObject. One built from an object serializes on encodeObject and returns the object
 * unchanged from decodeObject. Failures are logged and give null.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a tree of MRGSMap, MRGSList, strings and numbers into bytes and back, keeping each value's
 * type.
 */
public final class MRGSArchive {

    @Nullable
    private final Object object;
    @Nullable
    private final byte[] data;

    private MRGSArchive(@Nullable Object object, @Nullable byte[] data) {
        this.object = object;
        this.data = data;
    }

    @NonNull
    public static MRGSArchive archiveWithObject(@Nullable Object object) {
        return new MRGSArchive(object, null);
    }

    @NonNull
    public static MRGSArchive archiveWithData(@Nullable byte[] data) {
        return new MRGSArchive(null, data);
    }

    /**
     * Returns null when the object can't be archived.
     */
    @Nullable
    public byte[] encodeObject() {
        if (data != null) {
            // The stored bytes are returned as they are, not re-serialized.
            return data;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(bytes);
            // Every object in the tree must be Serializable; otherwise writeObject throws and the
            // result is null.
            output.writeObject(object);
            // Closing before toByteArray flushes the stream's buffer, without which the bytes
            // could be cut short.
            output.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive couldn't archive " + object, e);
            return null;
        }
    }

    /**
     * Returns null when the data is missing or isn't an archive.
     */
    @Nullable
    public Object decodeObject() {
        if (data == null) {
            return object;
        }
        try {
            ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return input.readObject();
            } finally {
                input.close();
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive couldn't unarchive data", e);
            return null;
        }
    }

    @Nullable
    public static Object unarchiveObjectWithData(@Nullable byte[] data) {
        // Null data gives null without logging anything.
        return data == null ? null : archiveWithData(data).decodeObject();
    }
}
