/*
 * Implements the Facebook social provider for cloud-hosted games. Login first initialises the
 * SDK's cloud login handler, with retries, then reads the SDK's current access token and loads the
 * user's profile to build login credentials. Most other operations check isLoggedIn, derive an
 * internal Token from the current AccessToken and run a request object, then relay its result to
 * the caller. The instance keeps two pieces of state across calls: the count of failed cloud init
 * attempts and the first user profile fetched, which later getCurrentUser calls return without a
 * new request.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.share.model.GameRequestContent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookCould extends MRGSFacebook {

    @NonNull
    private static final String TAG = "FacebookCould";

    /**
     * Counts failed CloudGameLoginHandler.init attempts and is shared by all login calls; it is
     * only ever incremented, so once it reaches 3 every later login skips the init loop and goes
     * straight to the token check.
     */
    private int currentTry = 0;

    /**
     * Cached by the first successful getCurrentUser request; nothing here clears it, so it is
     * returned for every later getCurrentUser call while a valid token exists.
     */
    @Nullable
    private MRGSUser currentUser = null;

    public FacebookCould() {
        // Marks the Facebook integration as initialised in the diagnostic info as soon as an
        // instance is built.
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).initialized();
    }

    @NonNull
    @Override
    public String getSocialId() {
        return "facebook";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@Nullable List<String> roles, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        // Overloads without an Activity resolve the current one here; without it, login fails with
        // an API error before any SDK call.
        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            String msg = "Current activity can't be null for FacebookCloud login!";
            MRGSLog.d(msg);
            callback.onError(AuthErrors.apiError(msg));
            return;
        }

        login(activity, roles, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> roles,
                      @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        // Retries cloud init until the SDK reports running in the cloud or three attempts have
        // failed; only a thrown FacebookException counts as a failed attempt.
        while (!CloudGameLoginHandler.isRunningInCloud() && currentTry < 3) {
            // The timeout grows by 60 per failed try: try 0 uses 60, try 1 uses 120 and try 2 uses
            // 180.
            int timeout = 60 + currentTry * 60;

            try {
                CloudGameLoginHandler.init(activity, timeout);
            } catch (FacebookException e) {
                currentTry++;
                // On the third failure the error goes to the caller and login stops; an exception
                // without a message is reported as "Unknown error".
                if (currentTry >= 3) {
                    MRGSLog.d(TAG + " login failed: " + e);
                    String message = e.getMessage();
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message)
                            ? "Unknown error" : message));
                    return;
                }

                MRGSLog.d(TAG + " login failed, step: " + currentTry);
                MRGSLog.d(TAG + " login failed: " + e);
            }
        }

        // Whether or not init ran, login succeeds only if the SDK already holds an access token;
        // that token is carried into UserInfoInterceptor, which combines it with the fetched
        // profile into the login result.
        getAccessToken((accessToken, error) -> {
            if (accessToken != null) {
                getCurrentUser(new UserInfoInterceptor(accessToken, callback));
            } else {
                callback.onError(error);
            }
        });
    }

    @Override
    public void logout() {
        // Leaves the SDK token and the cached currentUser untouched, so isLoggedIn and
        // getCurrentUser keep returning the same results after this call.
        MRGSLog.function();

        // Do nothing, logout from facebook is not supported
        MRGSLog.d(TAG + " logout not supported.");
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An existing but expired token counts as logged out, so every method guarded by this
        // check reports notLoggedIn in that case.
        return accessToken != null && !accessToken.isExpired();
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        // Answers synchronously on the calling thread and never passes an error.
        callback.accept(isLoggedIn(), null);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();

        // Do nothing, external logout listener is not supported
        MRGSLog.d(TAG + " setOnExternalLogoutListener not supported.");
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Returns null when the SDK has no token; expiry is not checked. The expiry date is
        // converted from milliseconds to seconds, e.g. 90,500 ms becomes 90, and the permissions
        // are copied into a new list.
        return accessToken == null
                ? null
                : AuthToken.builder(getSocialId())
                        .withAccessToken(accessToken.getToken())
                        .withExpirationDate(accessToken.getExpires().getTime() / 1000)
                        .withGrantedScopes(new ArrayList<>(accessToken.getPermissions()))
                        .build();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Reports notLoggedIn only when there is no token at all; an expired token is still passed
        // on, so login can get a token here and then fail with notLoggedIn in getCurrentUser.
        if (accessToken == null) {
            MRGSLog.d(FacebookCould.TAG + " getCurrentUser failed: " + "User not logged in");
            callback.accept(null, AuthErrors.notLoggedIn());
        } else {
            callback.accept(AuthToken.builder(getSocialId())
                    .withAccessToken(accessToken.getToken())
                    .withExpirationDate(accessToken.getExpires().getTime() / 1000)
                    .withGrantedScopes(new ArrayList<>(accessToken.getPermissions()))
                    .build(), null);
        }
    }

    @Override
    public void getCurrentUser(final @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null");

        // The login check comes before the cache, so a cached profile is not returned once the
        // token has expired.
        if (!isLoggedIn()) {
            MRGSLog.d(FacebookCould.TAG + " getCurrentUser failed: " + "User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final MRGSUser user = currentUser;
        // A cached profile short-circuits the request, so sendUserInfoToMRGS runs only for the
        // first successful fetch.
        if (user != null) {
            callback.onSuccess(user);
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // TokenUtils.from needs a non-null AccessToken; the isLoggedIn check above guarantees one
        // exists here.
        Token token = TokenUtils.from(accessToken);
        // The request is built for the token owner's own user id; its callbacks are annotated
        // @UiThread, so unlike the friends and avatar paths no thread hop is added.
        new UserRequest(token, accessToken.getUserId()).execute(new UserRequest.UserRequestCallback() {
            @Override
            @UiThread
            public void onSuccess(@NonNull MRGSUser user) {
                MRGSLog.d(FacebookCould.TAG + " getCurrentUser success: " + user);
                // The profile is cached before the caller is notified, so a getCurrentUser call
                // made from inside the callback already sees it.
                currentUser = user;
                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }

            @Override
            @UiThread
            public void onError(@NonNull MRGSError error) {
                MRGSLog.d(FacebookCould.TAG + " getCurrentUser failed: " + error);
                callback.onError(error);
            }
        });
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        MRGSLog.function();
        // Merges the profile bundle with the token bundle when a token exists; otherwise it sends
        // the profile alone to MRGSSocial.setUserInfo.
        getAccessToken((token, t) -> {
            Bundle bundle = AuthUtils.toBundle("facebook", user);
            if (token != null) {
                bundle.putAll(AuthUtils.toBundle(token));
            }
            MRGSSocial.setUserInfo(bundle);
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");

        if (!isLoggedIn()) {
            MRGSLog.d(FacebookCould.TAG + " getCurrentUser failed: " + "User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Token token = TokenUtils.from(accessToken);

        // The avatar request carries whether the token is a game login, taken from the converted
        // Token.
        getUserAvatar(new AvatarRequest(user.getUserId(), token.isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height,
                              @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");

        if (!isLoggedIn()) {
            MRGSLog.d(FacebookCould.TAG + " getCurrentUser failed: " + "User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Token token = TokenUtils.from(accessToken);

        // Same as the overload above, but asks for the given width and height.
        getUserAvatar(new AvatarRequest(user.getUserId(), width, height, token.isGameLogin()), callback);
    }

    /**
     * Shared by both public avatar overloads; both outcomes are posted to the UI thread before
     * they reach the caller's callback.
     */
    private void getUserAvatar(AvatarRequest avatarRequest, MRGSAvatarCallback callback) {
        avatarRequest.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap avatar) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(avatar));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // userId must be non-empty; this is checked before the login check.
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Token token = TokenUtils.from(accessToken);
        new UserRequest(token, userId).execute(new UserRequest.UserRequestCallback() {
            @Override
            @UiThread
            public void onSuccess(@NonNull MRGSUser user) {
                callback.onSuccess(user);
            }

            @Override
            @UiThread
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUsersWithId(@NonNull List<String> userIds,
                               @NonNull games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // There is no per-id lookup: the whole friends list is fetched and filtered, so ids that
        // are not friends are silently dropped, and an empty userIds list still costs a request
        // that yields an empty result.
        getFriends(new games.my.mrgs.authentication.MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(@NonNull List<MRGSUser> users) {
                // Result order follows the friends list, not userIds; repeated ids in userIds do
                // not repeat users.
                List<MRGSUser> usersFiltered = new ArrayList<>(userIds.size());
                for (MRGSUser user : users) {
                    if (userIds.contains(user.getUserId())) {
                        usersFiltered.add(user);
                    }
                }
                callback.onSuccess(usersFiltered);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getFriends(@NonNull games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Token token = TokenUtils.from(accessToken);
        // FriendsRequest results are posted to the UI thread before they reach the caller.
        new FriendsRequest(token).execute(new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(List<MRGSUser> users) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(users));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void sendGameRequest(@Nullable String message, @Nullable String filterText,
                                boolean isAutoSenderOff,
                                @NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        // Delegates with an empty recipient list.
        sendGameRequest(message, filterText, isAutoSenderOff, Collections.emptyList(), callback);
    }

    @Override
    public void sendGameRequest(@Nullable String message, @Nullable String filterText,
                                boolean isAutoSenderOff,
                                @Nullable List<String> recipientIds,
                                @NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "GameRequestResultCallback cannot be null.");

        // No login check is made before showing the dialog; only a missing activity fails early.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        // In the cloud the dialog answers its registered callback directly.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // A null recipient list from the dialog is passed on as an empty list.
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result.getRequestRecipients() != null ? result.getRequestRecipients() : Collections.emptyList()));
            }

            @Override
            public void onCancel() {
                // Dismissing the dialog reaches the caller as a canceled error rather than as a
                // success with no recipients.
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.canceled()));
            }

            @Override
            public void onError(FacebookException error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.apiError(error.getMessage())));
            }
        });

        // filterText becomes the dialog title. When isAutoSenderOff is true the APP_NON_USERS
        // filter is set, otherwise APP_USERS. A null recipientIds is passed straight to the
        // builder.
        GameRequestContent content = new GameRequestContent.Builder()
                .setTitle(filterText)
                .setMessage(message)
                .setActionType(GameRequestContent.ActionType.INVITE)
                .setRecipients(recipientIds)
                .setFilters(isAutoSenderOff
                        ? GameRequestContent.Filters.APP_NON_USERS
                        : GameRequestContent.Filters.APP_USERS)
                .build();

        gameRequestDialog.show(content);
    }

    @Override
    public void getGameRequests(@NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "GameRequestCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Token token = TokenUtils.from(accessToken);
        // Incoming game requests are fetched with the converted token, and both outcomes are
        // posted to the UI thread.
        new GameRequests(token).execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSList requests) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(requests));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void deleteGameRequest(@NonNull String requestId,
                                  @NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(requestId, "requestId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "GameRequestDeleteCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Token token = TokenUtils.from(accessToken);
        // requestId must be non-empty, which is checked before the login check; both outcomes of
        // the delete are posted to the UI thread.
        new DeleteGameRequest(token, requestId).execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MRGSThreadUtil.runOnUiThread(callback::onSuccess);
            }

            @Override
            public void onError(@NonNull MRGSError mrgsError) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(mrgsError));
            }
        });
    }
}
