package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * <p>The class contains methods that allow user to make some standard actions for the selected social service, in which user is logged in to play your
 * game.</p>
 *
 * <p>The methods of this class allow user to:</p>
 *
 * <ul>
 * <li>review friends list using {@link #getFriends(FriendsCallback)} </li>
 * <li>send game requests and see them using {@link #sendGameRequest(String, String, boolean, GameRequestResultCallback)} /
 * {@link #sendGameRequest(String, String, boolean, List, GameRequestResultCallback)} and {@link #getGameRequests(GameRequestCallback)}</li>
 * <li>info about other users can be retrieved by provided list of user IDS using {@link #getUserWithId(String, MRGSAuthentication.UserCallback)} or
 * {@link #getUsersWithId(List, FriendsCallback)}</li>
 * </ul>
 */


public interface MRGSSocial {

    /**
     * <p>The callback interface for the sendGameRequest methods.</p>
     */

    public interface GameRequestResultCallback {

        /**
         * <p>Called, when request was successfully delivered.</p>
         *
         * @param requestIDList List of request IDs
         */
        void onSuccess(@NonNull List<String> requestIDList);

        /**
         * <p>Called, if error occurred while sending the request</p>
         *
         * @param error Error info
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * <p>Callback interface for sharing.</p>
     */
    public interface ShareCallback {

        /**
         * Called when the post has been successfully made.
         */
        void onSuccess();

        /**
         * Called when an error has occurred during the process of creating a post.
         *
         * @param error Error info
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Callback interface for the method {@link #deleteGameRequest(String, GameRequestDeleteCallback)}
     */
    public interface GameRequestDeleteCallback {

        /**
         * The call has been successfully completed
         */
        void onSuccess();

        /**
         * Called, when an error has occurred during the process of deleting a game request
         *
         * @param error Error info
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * <p>The callback interface for method {@link #getGameRequests(GameRequestCallback)}.</p>
     */

    public interface GameRequestCallback {

        /**
         * <p>Called, when received a list of game requests</p>
         *
         * @param gameRequestsList List of game requests
         */
        void onSuccess(@NonNull MRGSList gameRequestsList);

        /**
         * Called, when an error has occurred during getting game request
         *
         * @param error Error info
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * <p>The callback interface for methods {@link #getFriends(FriendsCallback)} and {@link #getUsersWithId(List, FriendsCallback)}.</p>
     */
    public interface FriendsCallback {

        /**
         * <p>Called, on successful fetching of user list.</p>
         *
         * @param mrgsUserList List of MRGSUser objects
         */
        void onSuccess(@NonNull List<MRGSUser> mrgsUserList);

        /**
         * <p>Called, when an error occurred during getting the user list</p>
         *
         * @param error Error info
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * <p>Gets friends list for current user</p>
     *
     * @param callback Callback instance. Will be executed on completion of fetching all friends belonging to this user.
     */

    void getFriends(@NonNull FriendsCallback callback);

    /**
     * <p>Fetches user information based on provided user IDs</p>
     *
     * @param mrgsIDList List of user IDs.
     * @param callback   Callback instance. Will be executed on successful fetching of users
     */
    void getUsersWithId(@NonNull List<String> mrgsIDList, @NonNull FriendsCallback callback);

    /**
     * Single-ID form of getUsersWithId; the result comes back through the shared UserCallback, not
     * FriendsCallback.
     */
    void getUserWithId(@NonNull String mrgsID, @NonNull MRGSAuthentication.UserCallback callback);

    /**
     * <p>Sends a game request to the given users</p>
     *
     * @param message    Message of the invitation
     * @param title      Title of the invitation
     * @param isSingle   Whether the request is sent to a single user
     * @param usersMRGS  List of user IDs
     * @param callback   Callback instance
     */

    void sendGameRequest(@Nullable String message, @Nullable String title, boolean isSingle, @Nullable List<String> usersMRGS, @NonNull GameRequestResultCallback callback);

    /**
     * <p>Sends a game request</p>
     *
     * @param message    Message of the invitation
     * @param title      Title of the invitation
     * @param isSingle   Whether the request is sent to a single user
     * @param callback   Callback instance
     */

    void sendGameRequest(@Nullable String message, @Nullable String title, boolean isSingle, @NonNull GameRequestResultCallback callback);

    /**
     * <p>Gets a list of game requests</p>
     *
     * @param callback Callback instance, that will be executed on completion of search
     */

    void getGameRequests(@NonNull GameRequestCallback callback);

    /**
     * <p>Deletes a game request</p>
     *
     * @param requestID Id of the request that should be deleted
     * @param callback  Callback instance that will be executed on completion of deleting the request
     */
    void deleteGameRequest(@NonNull String requestID, @NonNull GameRequestDeleteCallback callback);
}
