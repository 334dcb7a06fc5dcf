/*
 * Each call takes a pooled Parcel and recycles it in finally, so the Parcel goes back to the pool
 * even if writing or reading throws.
 */
package games.my.mrgs.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Turns a Parcelable into bytes for storage and back. The bytes are only readable by the same
 * class layout.
 */
public final class MRGSParcelableUtil {

    private MRGSParcelableUtil() {
    }

    @NonNull
    public static byte[] marshall(@NonNull Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T unmarshall(@NonNull byte[] bytes, @NonNull Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data; resetting it to 0 lets the
            // creator read from the start.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
