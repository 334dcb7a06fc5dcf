package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * <p>The class consists of methods that are used for login into MRGS platform and social networks.</p>
 *
 * <p>{@link #getCurrentUser(UserCallback)} method returns current logged in user.</p>
 */

public interface MRGSAuthentication {

    /**
     * Shared by getCurrentUser and MRGSSocial.getUserWithId, so changing its shape affects both
     * services.
     */
    interface UserCallback {
        /**
         * Called, when info about current user is available.
         *
         * @param mrgsUser Instance of MRGSUser for current logged in user
         */
        void onSuccess(@NonNull MRGSUser mrgsUser);

        /**
         * Called, when operation has not succeeded.
         *
         * @param error Error info
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * <p>Logs the user in.</p>
     *
     *  <p>Example</p>
     *  <pre> {@code
     *
     *     Activity.onCreate(Bundle saveInstanceState) {
     *                 MRGService.login(this, new MRGSLoginCallback() {
     *                     @Override
     *                     public void onSuccess(@NonNull MRGSCredentials credentials) {
     *                         // Handle successful login
     *                     }
     *
     *                     @Override
     *                     public void onError(@NonNull MRGSError error) {
     *                         // Handle login failure
     *                     }
     *                 });
     *     }
     * } </pre>
     *
     * @param activity The activity that will be the parent of the authentication activity.
     * @param callback The callback interface. The result of login is passed to caller by calls to the respective callback.
     */
    void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback);

    /**
     * <p>Works similarly to {@link #login(Activity, MRGSLoginCallback)}, but allows to specify the scopes that your game will use.</p>
     *
     * @param activity    The activity that will be the parent of the authentication activity.
     * @param permissions List of permissions
     * @param callback    The callback interface. The result of login is passed to caller by calls to the respective callback.
     */
    void login(@NonNull Activity activity, @Nullable List<String> permissions, @NonNull MRGSLoginCallback callback);

    /**
     * @deprecated use {@link #login(Activity, MRGSLoginCallback)} instead.
     */
    @Deprecated
    void login(@NonNull MRGSLoginCallback callback);

    /**
     * @deprecated use {@link #login(Activity, List, MRGSLoginCallback)} instead.
     */
    @Deprecated
    void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback);

    /**
     * <p>Checks whether user is logged in.</p>
     *
     * <p>Example</p>
     * <pre> {@code
     *
     *      Activity.onCreate(Bundle saveInstanceState) {
     *                  if (MRGService.isLoggedIn()) {
     *                      // do something
     *                  } else {
     *                      // log in
     *                  }
     *      }
     * }</pre>
     *
     * @return {@code True}, if user is logged in. Otherwise, {@code false}.
     */
    boolean isLoggedIn();

    /**
     * <p>Checks whether user is logged in and passes the state to the callback.</p>
     *
     * <p>Example</p>
     * <p>{@code
     *     mrgsService.isLoggedIn(new BiConsumer<Boolean, MRGSError>() {
     *          public void accept(Boolean isLoggedIn, MRGSError error) {
     *              if (error != null) {
     *                  // handle error
     *              }
     *
     *              if (isLoggedIn) {
     *                  // do something
     *              } else {
     *                  // log in
     *              }
     *          }
     *     });
     * }
     * </p>
     *
     * @param callback receives {@code true}, if user is logged in. Otherwise, {@code false}.
     */
    void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback);

    /**
     * <p>Obtains current access token for the logged in user.</p>
     *
     * @param callback   called on token obtain result either successfully or with error
     */
    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    /**
     * <p>Get an info of the user that is currently logged into the game.</p>
     *
     * @param callback receives the current user or an error
     */
    void getCurrentUser(@NonNull UserCallback callback);

    /**
     * Gets avatar for the user.
     *
     * @param user     instance of MRGSUser
     * @param width    width of the bitmap
     * @param height   height of the bitmap
     * @param callback the callback that will receive avatar as a bitmap
     */
    void getUserAvatar(@NonNull final MRGSUser user, final int width, final int height, @NonNull MRGSAvatarCallback callback);

    /**
     * Gets avatar for the user.
     *
     * @param user     instance of MRGSUser
     * @param callback the callback that will receive avatar as a bitmap
     */
    void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback);

    /**
     * <p>Logs out the user from the game.</p>
     */
    void logout();

    /**
     * <p>Gets id of social network that was used for last login.</p>
     *
     * @return social network id.
     */
    @NonNull
    String getSocialId();

    /**
     * Passing null is allowed by the annotation, which lets a caller stop receiving external
     * logout notices.
     */
    void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener);

    /**
     * Notified when the user is logged out by something other than a logout() call from the game;
     * the argument names which user was logged out.
     */
    interface OnExternalLogoutListener {
        /**
         * The user ID is never null, so a listener can compare it with the ID it cached at login.
         */
        void onUserLogout(@NonNull String logoutUserId);
    }

}
