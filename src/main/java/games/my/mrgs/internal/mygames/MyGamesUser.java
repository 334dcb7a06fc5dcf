/*
 * Parcelable holder for one nullable user id. Instances come only from CREATOR reading a parcel,
 * since the constructor is private, and writeToParcel writes the id back in the same single-string
 * form.
 */
package games.my.mrgs.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The MyGames user as the authentication module stores it; only the user id, written first, is
 * read back.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesUser implements Parcelable {

    public static final Creator<MyGamesUser> CREATOR = new Creator<MyGamesUser>() {
        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in);
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };

    @Nullable
    public final String userId;

    private MyGamesUser(Parcel in) {
        // Reads just the first string; anything written after it in the parcel is not read here.
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only userId, so a parcel written here reads back to the same id.
        dest.writeString(userId);
    }
}
