package games.my.mrgs.authentication;

import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * <p>Provides a way to retrieve information of user properties, such as first name, middle name, last name, avatar URL, etc.</p>
 *
 * <p>Depending on which social network user has used to login, the available values can be different.</p>
 *
 * @see MRGSAuthentication#getCurrentUser(MRGSAuthentication.UserCallback)
 */

public interface MRGSUser extends Parcelable {

    /**
     * @return The first name of the user as a string.
     */
    @NonNull
    String getFirstName();

    /**
     * @return The middle name of the user as a string.
     */
    @NonNull
    String getMiddleName();

    /**
     * @return The last name of the user as a string.
     */
    @NonNull
    String getLastName();

    /**
     * @return The nick name of the user as a string.
     */
    @NonNull
    String getNickName();

    /**
     * @return Location of the user as a string.
     */
    @NonNull
    String getLocation();

    /**
     * @return The gender of the user as a string.
     */
    @NonNull
    String getGender();

    /**
     * @return The full name of the user as a string.
     */
    @NonNull
    String getFullName();

    /**
     * @return The user ID in the MRGS system
     */
    @NonNull
    String getUserId();

    /**
     * @return The social network id this instance is associated with.
     */
    @NonNull
    String getSocialId();

    /**
     * @return The display name of the user as a string.
     */
    @NonNull
    String getDisplayName();

    /**
     * @return URL for the avatar of the user as a string.
     */
    @NonNull
    String getAvatarUrl();

    /**
     * @return The birth date of the user as a string.
     */
    @NonNull
    String getBirthDate();
}
