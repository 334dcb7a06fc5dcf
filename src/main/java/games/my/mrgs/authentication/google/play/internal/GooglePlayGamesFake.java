/*
 * Implements the Google Play Games interface with methods that do no work. Each one logs its own
 * call and then a message that the module wasn't initialized. Methods with a return value give
 * fixed answers: the social ID constant, false from isLoggedIn, and null for the achievements and
 * leaderboards objects.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GooglePlayGamesFake extends MRGSGooglePlayGames {

    /**
     * Still returns the real social ID constant, so code that only needs the identifier gets the
     * same value as with the full implementation.
     */
    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        return MRGSGooglePlayGames.SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Always false, whatever the actual sign-in state.
     */
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        return false;
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    /**
     * Called by every method here, so the same debug message follows each function log.
     */
    private void printInitializationProblem() {
        MRGSLog.d("MRGSGoogleGames wasn't initialized.");
    }

}
