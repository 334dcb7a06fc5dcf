/*
 * Implements the Facebook API by forwarding every call to a replaceable delegate. It starts as
 * FacebookFake, so calls made before module initialization only log.
 * MRGSFacebookAuthenticationModule later swaps in FacebookCould or FacebookMobile through setBase.
 * Each later call goes to whichever base is current, and earlier calls are not replayed. Only the
 * extra synchronous getAccessToken adds logic: it knows the two concrete types.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCould;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Facebook wrapper class. Changes the behavior between {@link FacebookCould} and {@link FacebookMobile}
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookWrapper extends MRGSFacebook {

    /**
     * Defaults to the logging stub so the singleton is usable, though inert, before init.
     */
    private MRGSFacebook base = new FacebookFake();

    /**
     * Replaces the delegate for all later calls. Listeners set on the previous base are not
     * carried over.
     */
    public void setBase(@NonNull MRGSFacebook base) {
        this.base = base;
    }

    @Override
    @NonNull
    public String getSocialId() {
        // Every override below follows the same pattern: pure delegation to the current base with
        // unchanged arguments.
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        base.login(permissions, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        base.login(activity, permissions, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> onLoggedCallback) {
        base.isLoggedIn(onLoggedCallback);
    }

    /**
     * Returns the current token of the active implementation, or null if none is set.
     */
    @Nullable
    public MRGSAccessToken getAccessToken() {
        // Reads base once so the type check and the cast use the same object even if setBase runs
        // concurrently.
        final MRGSFacebook current = base;
        if (current instanceof FacebookCould) {
            return ((FacebookCould) current).getAccessToken();
        } else if (current instanceof FacebookMobile) {
            return ((FacebookMobile) current).getAccessToken();
        } else {
            // The stub and any other implementation yield null here.
            return null;
        }
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> onComplete) {
        // The asynchronous variant, unlike the one above, is delegated for every implementation
        // type.
        base.getAccessToken(onComplete);
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener) {
        // The listener goes to the current base only, so it is lost if setBase runs afterwards.
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public void getFriends(@NonNull FriendsCallback callback) {
        base.getFriends(callback);
    }

    @Override
    public void getUserWithId(@NonNull String userId, @NonNull UserCallback callback) {
        base.getUserWithId(userId, callback);
    }

    @Override
    public void getUsersWithId(@NonNull List<String> userIds, @NonNull MRGSSocial.FriendsCallback callback) {
        base.getUsersWithId(userIds, callback);
    }

    @Override
    public void sendGameRequest(@Nullable String text, @Nullable String data, boolean isForceDialog, @NonNull GameRequestResultCallback callback) {
        base.sendGameRequest(text, data, isForceDialog, callback);
    }

    @Override
    public void sendGameRequest(@Nullable String text, @Nullable String data, boolean isForceDialog, @Nullable List<String> recipients, @NonNull GameRequestResultCallback callback) {
        base.sendGameRequest(text, data, isForceDialog, recipients, callback);
    }

    @Override
    public void getGameRequests(@NonNull GameRequestCallback callback) {
        base.getGameRequests(callback);
    }

    @Override
    public void deleteGameRequest(@NonNull String requestId, @NonNull GameRequestDeleteCallback callback) {
        base.deleteGameRequest(requestId, callback);
    }
}
