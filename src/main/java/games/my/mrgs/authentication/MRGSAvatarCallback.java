package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Used by both getUserAvatar overloads; onSuccess always delivers a non-null bitmap.
 */
public interface MRGSAvatarCallback {
    /**
     * Method called on user avatar loading complete with bitmap of user avatar.
     *
     * @param avatar bitmap of avatar
     */
    void onSuccess(@NonNull Bitmap avatar);

    /**
     * Method called on avatar loading failed.
     *
     * @param error some error details
     */
    void onError(@NonNull MRGSError error);
}
