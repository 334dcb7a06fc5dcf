/*
 * Signs a user in to Facebook through a browser custom tab and serves profile, friend, avatar and
 * game-request calls with the stored token. The token is held in memory as an Optional and saved
 * to a TokenStorage; the constructor loads it and starts a refresh if it is still valid. Login
 * goes through the browser, then a permissions fetch, then storing the token, then a profile
 * fetch, and ends in Credentials built by the inner callback classes. Token refreshes are merged
 * so that callers who arrive while one is running share its result. A refresh failure other than a
 * lost connection logs the user out and raises an external-logout notice, which is held back until
 * a listener is registered.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.TokenRequest;
import games.my.mrgs.authentication.facebook.internal.api.UpdatePermissions;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.LoginController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Most results reach callers through MRGSThreadUtil.runOnUiThread, but the not-logged-in,
 * missing-activity and missing-browser checks in several methods call back at once on the caller's
 * thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookMobile extends MRGSFacebook {
    /**
     * Supplies the app id, the encrypt string for token storage and the permission list;
     * permissions passed to login and getFriends are added here, and each browser login sends the
     * full getPermissions list.
     */
    private final AppSettings appSettings;
    /**
     * Built from the app settings' encrypt string; it is saved by setToken and by a successful
     * refresh, and cleared by resetToken.
     */
    private final TokenStorage storage;

    /**
     * Set from storage.load() in the constructor and afterwards replaced only with Optional.of or
     * Optional.empty; isLoggedIn needs it present and valid.
     */
    private Optional<Token> token;
    /**
     * Caches the signed-in user's profile; logout and every login result empty it, and
     * getCurrentUser fills it.
     */
    private Optional<MRGSUser> currentUser = Optional.empty();
    /**
     * Profiles keyed by user id, filled by getUserWithId and by the friend fetch in
     * getUsersWithId; logout does not clear it.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    /**
     * Consumers waiting on the running token refresh; a non-empty list means a refresh is in
     * flight, and every access synchronizes on the list itself.
     */
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();

    /**
     * Set when a failed refresh logs the user out while no listener is registered;
     * setOnExternalLogoutListener delivers it once and clears it.
     */
    private boolean pendingExternalLogout;
    @Nullable
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;

    /**
     * Order matters: storage must exist before load, and the token must be loaded before
     * isLoggedIn is checked. The refresh started here discards its result, so a logout it triggers
     * can only be recorded in pendingExternalLogout, since no listener can be set yet.
     */
    public FacebookMobile(@NonNull AppSettings appSettings) {
        this.appSettings = appSettings;
        this.storage = new TokenStorage(appSettings.getEncryptString());
        this.token = storage.load();

        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }

        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).initialized();
    }

    @Override
    @NonNull
    public String getSocialId() {
        MRGSLog.function();
        // The same "facebook" string is passed as a literal to the MRGSSocial reporting calls and
        // to AuthUtils.toBundle further down.
        return "facebook";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Passes an empty list, so the browser login asks only for permissions the app settings
        // already hold.
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        // Without a current activity no custom tab can open; this error reaches the callback
        // directly, not through the UI thread.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }
        login(activity, permissions, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> permissions,
                      @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        MRGSLog.vp("Facebook, permissions requested: " + permissions);

        // Permissions are recorded before the browser check, so they stay added even when this
        // attempt fails for lack of a browser.
        appSettings.addPermissions(permissions);
        // An empty package means no browser on the device can host a custom tab.
        String pckg = CustomTabsUtils.getPackage(activity);
        if (MRGSStringUtils.isEmpty(pckg)) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.browserNotFound()));
            return;
        }

        // The permission list is copied for the controller, and the result goes through
        // OnLoginCallbackProxy, which starts the permission, token and profile chain.
        LoginController.loginInChromeTabs(activity, appSettings.getFacebookId(), new ArrayList<>(appSettings.getPermissions()),
                pckg, new OnLoginCallbackProxy(this, callback));
    }

    @Override
    public void logout() {
        MRGSLog.function();

        // Clears the token in memory and storage plus the cached profile; it does not call the
        // external-logout listener, and cachedUsers is kept.
        resetToken();
        currentUser = Optional.empty();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> consumer) {
        // Answers at once from the in-memory token; the error argument is always null.
        consumer.accept(isLoggedIn(), null);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        this.externalLogoutListener = listener;
        // A held-back logout is delivered right here on the setter's thread, unlike
        // notifyExternalLogout, which posts to the UI thread.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        // Converts the current token without refreshing it; the null check covers a call made
        // before the constructor has assigned the field.
        return token != null && token.isPresent() ? FacebookUtils.toMRGSToken(token.get()) : null;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Returns the token at once if it is not close to expiry, otherwise starts a refresh or
        // joins the one already running.
        refreshToken(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        // The token is needed both for the login check and for isGameLogin, which is passed to the
        // request below.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        getUserAvatar(new AvatarRequest(user.getUserId(), token.get().isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        getUserAvatar(new AvatarRequest(user.getUserId(), width, height, token.get().isGameLogin()),
                callback);
    }

    /**
     * Wraps the caller's callback so both outcomes are posted to the UI thread, whatever thread
     * the request answers on.
     */
    private void getUserAvatar(@NonNull AvatarRequest request, @NonNull final MRGSAvatarCallback callback) {
        MRGSAvatarCallback proxy = new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap avatar) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(avatar));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        };
        request.execute(proxy);
    }

    /**
     * A null or invalid token counts as a logout: memory and storage are cleared. For example, an
     * expired token from login is dropped here, and the following getCurrentUser reports
     * notLoggedIn.
     */
    private void setToken(Token token) {
        if (token != null && token.isValid()) {
            this.token = Optional.of(token);
            storage.save(token);
        } else {
            resetToken();
        }
    }

    /**
     * Leaves currentUser alone; logout clears both.
     */
    private void resetToken() {
        token = Optional.empty();
        storage.clear();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // Served without a network call; login empties this cache, so a new account fetches its
        // own profile.
        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }

        // Without a user id the request loads the token owner's profile; on success it is cached,
        // reported to MRGSSocial with the token and then passed on.
        new UserRequest(token.get()).execute(new UserRequest.UserRequestCallback() {
            @Override
            @UiThread
            public void onSuccess(@NonNull MRGSUser user) {
                currentUser = Optional.of(user);
                sendUserInfoToMRGS(user);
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
    public void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // Served from the shared id cache when present, which getUsersWithId also fills from the
        // friend list.
        MRGSUser user = cachedUsers.get(userId);
        if (user != null) {
            MRGSLog.d("MRGSFacebook#getUserWithId return cached result.");
            callback.onSuccess(user);
            return;
        }

        new UserRequest(token.get(), userId).execute(new UserRequest.UserRequestCallback() {
            @Override
            @UiThread
            public void onSuccess(@NonNull MRGSUser user) {
                // Cached under the id carried in the response.
                cachedUsers.put(user.getUserId(), user);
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
    public void getUsersWithId(@NonNull List<String> userIds, @NonNull MRGSSocial.FriendsCallback callback) {
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (userIds.isEmpty()) {
            callback.onError(AuthErrors.apiError("User ids is empty"));
            return;
        }

        // The cache answers only when every requested id is in it; otherwise the friend list is
        // fetched. getUserWithId also fills this cache.
        if (cachedUsers.keySet().containsAll(userIds)) {
            callback.onSuccess(getCachedFriends(userIds));
            return;
        }

        // The result comes from getCachedFriends, so ids not among the friends are left out
        // without an error. For example, ids [a, b] with only a among the friends give success
        // with [a].
        getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(@NonNull List<MRGSUser> users) {
                addUsersToCache(users);
                callback.onSuccess(getCachedFriends(userIds));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * A later user with the same id replaces the earlier entry.
     */
    private void addUsersToCache(@NonNull List<MRGSUser> users) {
        for (MRGSUser user : users) {
            cachedUsers.put(user.getUserId(), user);
        }
    }

    /**
     * Keeps the order of userIds, skips ids not cached and repeats duplicates; for example [a, a]
     * with a cached gives [a, a].
     */
    @NonNull
    private List<MRGSUser> getCachedFriends(@NonNull List<String> userIds) {
        List<MRGSUser> result = new ArrayList<>(userIds.size());
        for (String userId : userIds) {
            MRGSUser user = cachedUsers.get(userId);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * The fully qualified games.my.mrgs.MRGSSocial is needed because the imported MRGSSocial is
     * the authentication interface. Token fields are added only while a token is held.
     */
    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        Bundle bundle = AuthUtils.toBundle("facebook", user);
        if (token.isPresent()) {
            MRGSAccessToken accessToken = FacebookUtils.toMRGSToken(token.get());
            bundle.putAll(AuthUtils.toBundle(accessToken));
        }

        games.my.mrgs.MRGSSocial.setUserInfo(bundle);
    }

    @Override
    public void getFriends(@NonNull MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // Shared by both paths below: it reports the friend count to MRGSSocial with an empty
        // bundle, then posts the list to the UI thread.
        final FriendsRequest.FriendsRequestCallback handler = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(List<MRGSUser> friends) {
                games.my.mrgs.MRGSSocial.setFriends("facebook", friends.size(), new Bundle());
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(friends));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        };

        // If the token already grants user_friends the list is fetched at once; otherwise a
        // browser login is run first to ask for it.
        if (token.get().hasScope("user_friends")) {
            new FriendsRequest(token.get()).execute(handler);
        } else {
            // Add permission and request access
            appSettings.addPermissions(Collections.singletonList("user_friends"));
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.apiError("No activity attached"));
                return;
            }
            // Stores the token the login returns through setToken, then fetches friends with that
            // returned token.
            FacebookLogin loginCallback = new FacebookLogin() {
                @Override
                public void onSuccess(Token token) {
                    setToken(token);
                    new FriendsRequest(token)
                            .execute(handler);
                }

                @Override
                public void onError(MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            };
            // Unlike login, this missing-browser error reaches the callback directly, not through
            // the UI thread.
            String pckg = CustomTabsUtils.getPackage(activity);
            if (MRGSStringUtils.isEmpty(pckg)) {
                callback.onError(AuthErrors.browserNotFound());
                return;
            }

            // This login skips OnLoginCallbackProxy, so the cached profile is kept and no separate
            // permissions fetch runs before the friend request.
            LoginController.loginInChromeTabs(activity, appSettings.getFacebookId(),
                    new ArrayList<>(appSettings.getPermissions()), pckg, loginCallback);
        }
    }

    @Override
    public void sendGameRequest(@Nullable String message, @Nullable String title, boolean delayShow,
                                @NonNull MRGSSocial.GameRequestResultCallback resultCallback) {
        // An empty recipient list is passed through unchanged to the request dialog.
        sendGameRequest(message, title, delayShow, Collections.emptyList(), resultCallback);
    }

    @Override
    public void sendGameRequest(@Nullable String message, @Nullable String title, boolean delayShow,
                                @Nullable List<String> userIds,
                                @NonNull MRGSSocial.GameRequestResultCallback resultCallback) {
        MRGSLog.function();

        // No login check: the request dialog needs only the app id and a browser, not the stored
        // token.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            resultCallback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        String pckg = CustomTabsUtils.getPackage(activity);
        if (MRGSStringUtils.isEmpty(pckg)) {
            resultCallback.onError(AuthErrors.browserNotFound());
            return;
        }
        // On success the number of request ids is reported to MRGSSocial.onInvite before the
        // result is posted to the UI thread.
        GameRequestController.requestWithChromeTabs(activity, appSettings.getFacebookId(), title, message, delayShow, userIds,
                pckg, new MRGSSocial.GameRequestResultCallback() {
                    @Override
                    public void onSuccess(@NonNull List<String> requestIds) {
                        games.my.mrgs.MRGSSocial.onInvite("facebook", requestIds.size());
                        MRGSThreadUtil.runOnUiThread(() -> resultCallback.onSuccess(requestIds));
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        MRGSThreadUtil.runOnUiThread(() -> resultCallback.onError(error));
                    }
                });
    }

    @Override
    public void getGameRequests(@NonNull MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // Both outcomes are posted to the UI thread.
        new GameRequests(token.get()).execute(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSList list) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(list));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void deleteGameRequest(@NonNull String inputRequestId, @NonNull MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // The deletion result is posted to the UI thread either way.
        new DeleteGameRequest(token.get(), inputRequestId).execute(new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MRGSThreadUtil.runOnUiThread(callback::onSuccess);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * The listener is read into a local, so the posted task calls the listener registered when the
     * logout happened. With none registered, the flag keeps the notice for
     * setOnExternalLogoutListener.
     */
    private void notifyExternalLogout() {
        MRGSAuthentication.OnExternalLogoutListener listener = externalLogoutListener;
        if (listener != null) {
            MRGSThreadUtil.runOnUiThread(() -> listener.onUserLogout(getSocialId()));
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Takes one of three paths: no token gives notLoggedIn at once, a fresh token is returned at
     * once, and a nearly expired one starts or joins a network refresh.
     */
    private void refreshToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSAccessToken token = this.token.isPresent() ? FacebookUtils.toMRGSToken(this.token.get()) : null;
        if (token == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            consumer.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        // A token that is not close to expiry is returned without touching the waiting list.
        if (!AuthUtils.isAlmostExpired(token)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            consumer.accept(token, null);
            return;
        }

        // Only the first caller starts a request; callers arriving while it runs just join the
        // list. For example, two getAccessToken calls near expiry make one TokenRequest, and both
        // consumers get the same result from notifyRefreshToken.
        boolean isProgress;
        synchronized (authInfoCallbacks) {
            isProgress = !authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(consumer);
        }

        if (isProgress) {
            return;
        }

        // Exchanges the current token for a new one using the app id; callers are answered only
        // from notifyRefreshToken.
        new TokenRequest(appSettings.getFacebookId(), this.token.get()).execute(new FacebookLogin() {
            @Override
            public void onSuccess(Token token) {
                MRGSLog.vp("MRGSFacebook refresh toke success");
                // The refreshed token is kept in memory and saved to storage here, and it
                // bypasses setToken's validity check. Permissions are
                // refreshed next, and callers are notified only once that finishes.
                FacebookMobile.this.token = Optional.of(token);
                storage.save(token);
                updatePermissions();
            }

            @Override
            public void onError(MRGSError error) {
                MRGSLog.d("MRGSFacebook refresh toke error: " + error);
                // A lost connection keeps the session so a later call can retry; any other error
                // logs out and raises the external-logout notice. Waiting callers get null and the
                // error in both cases.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    logout();
                    notifyExternalLogout();
                }
                notifyRefreshToken(null, error);
            }
        });
    }

    /**
     * Second stage of a refresh; the token may have become empty if a logout happened while the
     * token request was running.
     */
    private void updatePermissions() {
        if (!token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null, AuthErrors.notLoggedIn());
            return;
        }

        new UpdatePermissions(token.get()).execute(new UpdatePermissions.PermissionsCallback() {
            @Override
            public void onSuccess(List<String> permissions) {
                MRGSLog.vp("MRGSFacebook update permissions success");

                // The granted permissions are applied to the token currently held, which is the
                // one saved just before this stage.
                if (token.isPresent()) {
                    token.get().updateGrantedPermissions(permissions);
                }

                // If a logout emptied the token meanwhile, waiting callers get an "Unknown error"
                // instead of a token.
                MRGSAccessToken token = FacebookMobile.this.token.isPresent() ? FacebookUtils.toMRGSToken(FacebookMobile.this.token.get()) : null;
                MRGSError error = token == null ? AuthErrors.apiError("Unknown error") : null;
                notifyRefreshToken(token, error);
            }

            @Override
            public void onError(MRGSError error) {
                MRGSLog.d("MRGSFacebook update permissions error: " + error);
                notifyRefreshToken(null, error);
            }
        });
    }

    /**
     * The list is copied and cleared before the consumers run. A consumer that calls refreshToken
     * again re-enters this same lock on the same thread and joins the now empty list, so it starts
     * a new refresh rather than being lost, and the copy keeps the loop unaffected.
     */
    private void notifyRefreshToken(@Nullable MRGSAccessToken token, @Nullable MRGSError error) {
        synchronized (authInfoCallbacks) {
            List<BiConsumer<MRGSAccessToken, MRGSError>> list = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAccessToken, MRGSError> consumer : list) {
                consumer.accept(token, error);
            }
        }

    }


    /**
     * Delegate class for {@link MRGSLoginCallback}
     *
     */
    private class OnLoginCallbackProxy implements FacebookLogin {
        private final FacebookMobile facebook;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(@NonNull FacebookMobile facebook, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        /**
         * First login step: the returned token is not stored yet; granted permissions are fetched
         * for it first.
         */
        @Override
        public void onSuccess(Token token) {
            // Emptied so the getCurrentUser call later in this chain loads the new account instead
            // of returning the old one.
            currentUser = Optional.empty();
            // Reported before permissions and profile are fetched, so it is recorded even if a
            // later step fails.
            games.my.mrgs.MRGSSocial.onLogin("facebook");

            UpdatePermissions.PermissionsCallback permissionsCallback = new MRGSLoginPermissions(facebook, token, callback);
            new UpdatePermissions(token).execute(permissionsCallback);
        }

        @Override
        public void onError(MRGSError error) {
            currentUser = Optional.empty();
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Second login step: applies the granted permissions to the new token and stores it through
     * setToken. If the token is invalid, setToken clears it and the following getCurrentUser
     * returns notLoggedIn to the login callback.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {
        private final FacebookMobile facebook;
        private final Token token;
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(FacebookMobile facebook, @NonNull Token token, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(List<String> grantedPermissions) {
            token.updateGrantedPermissions(grantedPermissions);
            setToken(token);

            MRGSAccessToken accessToken = FacebookUtils.toMRGSToken(token);
            // The access token is converted before the profile fetch; since the proxy emptied
            // currentUser, getCurrentUser makes a UserRequest whose success also caches the
            // profile.
            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(accessToken, callback));
        }

        @Override
        public void onError(MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Final login step: turns the fetched profile and the access token from the previous step into
     * Credentials for the login callback.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;

        MRGSUserInfoCallbackInterceptor(MRGSAccessToken accessToken, MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            // Sends the profile with whatever token is held at this point.
            sendUserInfoToMRGS(user);

            // The Credentials carry the token captured before the profile fetch, not a later
            // refresh.
            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }
}
