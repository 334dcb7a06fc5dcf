/*
 * Forwards every MRGSGooglePlayGames call to a replaceable base instance, so callers can hold one
 * stable object while the implementation behind it is swapped. Each method passes its arguments
 * and results straight through, with no checks or logic of its own. The only state is the base
 * reference.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GooglePlayGamesWrapper extends MRGSGooglePlayGames {

    /**
     * Starts as a GooglePlayGamesFake, so calls made before setBase still have a target.
     */
    private MRGSGooglePlayGames base = new GooglePlayGamesFake();

    /**
     * Replaces the target for all later calls; calls already made stay with the old base, and any
     * achievement or leaderboard objects fetched earlier still come from it.
     */
    public void setBase(@NonNull MRGSGooglePlayGames base) {
        this.base = base;
    }

    @NonNull
    @Override
    public String getSocialId() {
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

    /**
     * The asynchronous login check hands its consumer to base unchanged; the result comes from
     * whichever base is set at call time.
     */
    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> consumer) {
        base.isLoggedIn(consumer);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        base.getAccessToken(consumer);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int targetWidth, int targetHeight, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, targetWidth, targetHeight, callback);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public MRGSAchievements getAchievements() {
        return base.getAchievements();
    }

    /**
     * Asks base each time, so a reference kept from before setBase still points to the old base's
     * leaderboards object.
     */
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }
}
