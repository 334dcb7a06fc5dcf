/*
 * Implements the MyGames social login. It keeps an access token and a user profile in memory,
 * mirrored to encrypted storage, and routes login, token refresh, user fetch, subscription and hub
 * calls. Login opens Custom Tabs or a WebView through MyGamesLoginController. The result passes
 * through OnLoginCallbackProxy, which stores the token, and then OnUserCallbackProxy, which gets
 * the user, stores it and reports credentials. Concurrent token refreshes are merged so that one
 * RefreshTokenRequest answers every waiting caller; a refresh failure other than no-connection
 * logs the user out. Subscription and hub work go to MyGamesKt, which reports a subscription back
 * through onSubscribed.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesImpl extends MRGSMyGames {
    /**
     * One-shot flag consumed by onAppStart with compareAndSet, so session-token checking is
     * restored at most once for each instance.
     */
    private final AtomicBoolean isFistCheckTokenAsStart = new AtomicBoolean(true);
    @NonNull
    private final String appId;

    @NonNull
    private final MRGSMyGamesAuthParams settings;
    @NonNull
    private final UserStorage userStorage;
    @NonNull
    private final AccessTokenStorage authStorage;
    @NonNull
    private final MyGamesKt kotlinImpl;
    private boolean isLocalizationEnabled = false;

    @NonNull
    private Optional<MRGSUser> userOptional;

    @Nullable
    private MRGSAccessToken accessToken;

    /**
     * Credentials from a subscription that finished while no subscription listener was set.
     * setOnSubscriptionListener delivers and clears them, and setToken discards them.
     */
    @Nullable
    private MRGSCredentials missedSubscriptionCredentials = null;
    @Nullable
    private MRGSMyGames.OnSubscriptionListener subscriptionListener;
    private boolean shouldHideBrandOccurrences = false;
    private boolean ignoreCachedSession = false;
    /**
     * Set when a forced logout happens with no external-logout listener; the next non-null
     * listener receives one onUserLogout, and then the flag is cleared.
     */
    private boolean pendingExternalLogout;
    @Nullable
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    @Nullable
    private String showAuthButton = null;
    @NonNull
    private List<String> signupExclude = Collections.emptyList();
    /**
     * Callbacks waiting for a token refresh, guarded by the list's own monitor. A non-empty list
     * means a refresh request is already in flight.
     */
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();

    /**
     * Restores the cached user and token before anything else. kotlinImpl is assigned before the
     * refresh because a successful refresh calls setToken, which uses it. The startup refresh
     * passes an empty callback and contacts the server only when the stored token is almost
     * expired.
     */
    public MyGamesImpl(@NonNull String appId, @NonNull String encryptString, @NonNull MRGSMyGamesAuthParams settings) {
        this.appId = appId;
        this.settings = settings;
        this.userStorage = UserStorage.createMyGamesStorage(encryptString);
        this.authStorage = AccessTokenStorage.createMyGamesStorage(encryptString);
        this.userOptional = userStorage.load();
        this.accessToken = authStorage.readToken(getSocialId());
        this.kotlinImpl = new MyGamesKt(appId, settings, this::onSubscribed);

        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).myGamesInitialized();
    }

    public void setLocalisationEnabled(boolean isLocalizationEnabled) {
        MRGSLog.function();
        this.isLocalizationEnabled = isLocalizationEnabled;
    }

    @Override
    public void setOnSubscriptionListener(@Nullable MRGSMyGames.OnSubscriptionListener listener) {
        MRGSLog.d("MRGSMyGamesAuth#setOnSubscriptionListener - " + listener);
        subscriptionListener = listener;
        // The local copy fixes which credentials the posted lambda delivers. Clearing the field
        // before posting means they are handed over once, even if the listener is replaced later.
        final MRGSCredentials credentials = missedSubscriptionCredentials;
        if (listener != null && credentials != null) {
            missedSubscriptionCredentials = null;
            ThreadUtils.runOnUiThread(() -> listener.onSubscribed(credentials));
        }
    }

    @NonNull
    public String getHost() {
        final String prefix;
        if (settings.isDevEnvironment()) {
            prefix = "dev-";
        } else {
            prefix = "";
        }
        if (MRGSStringUtils.isEmpty(settings.getHost())) {
            return String.format("https://account.%s/oauth2/", prefix + "my.games");
        } else {
            final String host = settings.getHost();
            if (host.startsWith("http://") || host.startsWith("https://")) {
                return host;
            }
            return String.format("https://account.%s/oauth2/", prefix + host);
        }
    }

    @Override
    @NonNull
    public String getSocialId() {
        MRGSLog.function();
        return "mygames";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.d("MyGames start login from deprecated method.");
        login(MRGService.getInstance().getCurrentActivity(), callback);
    }

    /**
     * Queues the text as a HandleException report in the MRGS transfer buffer rather than sending
     * it at once; the description is the text plus a trailing newline.
     */
    private void sendLogToServer(String text) {
        MRGSLog.d(text);
        StringBuffer buffer = new StringBuffer();
        buffer.insert(0, text + "\n");

        MRGSMap urlParams = new MRGSMap();
        urlParams.put("GET", new MRGSMap("action", "HandleException"));

        MRGSMap params = new MRGSMap();
        params.put("Description", buffer.toString());
        params.put("Reason", "Authentication MyGames Log");

        urlParams.put("POST", params);
        buffer.setLength(0);

        MRGSTransferManager.addToSendingBuffer(urlParams);
    }

    @Override
    public void login(@Nullable List<String> requestedScopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Scopes can not be changed.
        login(callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        // The activity can still be null here, for example when it comes from getCurrentActivity;
        // that case is reported as an API error instead of throwing.
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }
        final String clientId = settings.getClientId();
        final boolean isDev = settings.isDevEnvironment();
        final OnLoginCallbackProxy callbackProxy = new OnLoginCallbackProxy(callback);
        try {
            final String activePackageName = CustomTabsUtils.getPackage(activity);
            // Hiding brand occurrences forces the WebView path. Custom Tabs also need ISRG support
            // and a non-empty provider package, and only the WebView call receives the hide flag.
            final boolean isCustomTabsSupported =
                    !shouldHideBrandOccurrences && MRGS.isISRGSupported() && MRGSStringUtils.isNotEmpty(activePackageName);
            if (isCustomTabsSupported) {
                // If a Custom Tabs Provider is not available we fall back to using a WebView.
                MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, getLocale(), isDev,
                        showAuthButton, signupExclude, activePackageName, callbackProxy);
            } else {
                MyGamesLoginController.loginInWebView(activity, appId, clientId, getLocale(),
                        shouldHideBrandOccurrences, isDev, showAuthButton, signupExclude, callbackProxy);
            }
        } catch (IllegalStateException ex) {
            // An IllegalStateException from either controller is treated as a destroyed activity.
            // It is logged, queued for the server, and reported straight to the caller's callback,
            // not through the proxy and not on the UI thread.
            String error = "Activity : " + activity.getClass() + " has been destroyed";
            MRGSLog.vp(error);
            sendLogToServer(error + " " + ex.getMessage());
            callback.onError(AuthErrors.apiError(error));
        }
    }


    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> requestedScopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Scopes can not be changed.
        login(activity, callback);
    }

    /**
     * Null means no locale is sent to the login page: localization is off, or the device language
     * is empty. "en" maps to "en_US"; any other code is repeated in upper case, so "de" gives
     * "de_DE".
     */
    @Nullable
    private String getLocale() {
        if (!isLocalizationEnabled) {
            return null;
        }
        final String language = MRGSDevice.getInstance().getLanguage();
        if (MRGSStringUtils.isEmpty(language)) {
            return null;
        }
        if (language.equals("en")) {
            return "en_US";
        }
        return language + "_" + language.toUpperCase();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means a token object with a non-empty access-token string exists; expiry is
        // not checked here.
        MRGSLog.function();
        final MRGSAccessToken accessToken = this.accessToken;
        return accessToken != null && !MRGSStringUtils.isEmpty(accessToken.getAccessToken());
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        callback.accept(isLoggedIn(), null);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");

        refreshToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (userOptional.isPresent()) {
            callback.onSuccess(userOptional.get());
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> {
            // Read the user from persistent storage.
            MRGSUser user = userStorage.load().orElse(null);
            if (user != null) {
                userOptional = Optional.of(user);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(user));
                return;
            }
            // Otherwise fetch the user from the endpoint.
            fetchUser(accessToken.getAccessToken(), new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser user) {
                    // A fetched user is cached, saved and pushed to MRGS before the caller is
                    // told.
                    setUser(user);
                    sendUserInfoToMRGS(user);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(user));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            });
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    @Override
    public void setHideBrandOccurrences(boolean hideOccurrences) {
        MRGSLog.function();
        shouldHideBrandOccurrences = hideOccurrences;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return shouldHideBrandOccurrences;
    }

    @Override
    public void setPrimaryNetwork(@Nullable String networkType) {
        MRGSLog.function();
        // Passed as showAuthButton to both login flows; null leaves it unset.
        showAuthButton = networkType;
    }

    @Override
    public void setExcludedNetworks(@Nullable List<String> networkTypes) {
        MRGSLog.function();
        // Null becomes an empty list, so the login controllers always receive a list. A non-null
        // list is stored as the same object.
        signupExclude = networkTypes == null
                ? Collections.emptyList()
                : networkTypes;
    }

    @Override
    public void setIgnoreCachedSession(boolean ignore) {
        MRGSLog.function();
        // Only stored for shouldIgnoreCachedSession; nothing else in this class reads it.
        this.ignoreCachedSession = ignore;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        MRGSLog.function();
        return ignoreCachedSession;
    }

    //
    // region OnSubscriptionListener
    //
    @Override
    public void subscribe(@NonNull Activity activity) {
        subscribe(activity, null, null);
    }

    @Override
    public void subscribe(@NonNull Activity activity, @Nullable Consumer<MRGSError> callback) {
        subscribe(activity, null, callback);
    }

    @Override
    public void subscribe(@NonNull Activity activity, @Nullable String network) {
        subscribe(activity, network, null);
    }

    @Override
    public void subscribe(@NonNull Activity activity, @Nullable String network, @Nullable Consumer<MRGSError> callback) {
        // Adapts the optional Java consumer to the Kotlin function type MyGamesKt expects; a null
        // callback becomes a no-op that still returns Unit.
        Function1<MRGSError, Unit> callbackAdapter = error -> {
            if (callback != null) {
                callback.accept(error);
            }
            return Unit.INSTANCE;
        };
        kotlinImpl.subscribe(activity, network, callbackAdapter);
    }

    @Override
    public void isSubscribed(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        kotlinImpl.isSubscribed(callback);
    }

    @Override
    public void openHub() {
        openHub(null);
    }

    @Override
    public void openHub(@Nullable MRGSMyGamesHubPage page) {
        // Passes whatever user and token are cached, either of which may be null; no token refresh
        // is attempted first.
        MRGSUser user = userOptional.orElse(null);
        MRGSAccessToken accessToken = getAccessToken();
        kotlinImpl.openHub(page, user, accessToken);
    }
    //
    // endregion OnSubscriptionListener
    //

    private void setToken(@NonNull MRGSAccessToken accessToken) {
        // Storing a new token clears MyGamesKt's session token and stops its checking, and drops
        // undelivered subscription credentials. For that reason onSubscribed has to record missed
        // credentials after calling this.
        this.accessToken = accessToken;
        authStorage.save(accessToken);
        kotlinImpl.setSessionToken(null);
        kotlinImpl.stopSessionTokenChecking();
        missedSubscriptionCredentials = null;
    }

    /**
     * Leaves MyGamesKt's session state untouched; callers pair it with resetUser.
     */
    private void resetToken() {
        this.accessToken = null;
        authStorage.clear();
    }

    private void setUser(@NonNull MRGSUser user) {
        userOptional = Optional.of(user);
        userStorage.save(user);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        userStorage.clear();
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        // The token bundle comes from the current accessToken field, so callers store the new
        // token before calling this.
        final Bundle userInfo = AuthUtils.toBundle("mygames", user);
        userInfo.putAll(AuthUtils.toBundle(accessToken));
        // Pass user and token info to MRGS.
        MRGSSocial.setUserInfo(userInfo);
    }

    private void fetchUser(String token, MRGSAuthentication.UserCallback callback) {
        // Only the host name of the base address is used; scheme and path are dropped.
        String requestHost = Uri.parse(getHost()).getHost();
        boolean isDev = settings.isDevEnvironment();
        new UserRequest(appId, token, requestHost, isDev).getUser(callback);
    }

    /**
     * Three outcomes: no token gives not-logged-in, a token that is not almost expired is returned
     * unchanged, and otherwise the caller is queued for a single server refresh.
     */
    private void refreshToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        final MRGSAccessToken accessToken = this.accessToken;
        if (accessToken == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        if (!AuthUtils.isAlmostExpired(accessToken)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(this.accessToken, null);
            return;
        }

        boolean sendToServer;
        // Add callback to pending list. If pending list was empty before this addition
        // then we can query the server for new access token. Otherwise we should wait for server response
        // to dispatch with all waiting callbacks immediately following the definite result.
        synchronized (authInfoCallbacks) {
            // Only the caller that finds the list empty sends the request; later callers just wait
            // in the list for notifyRefreshToken.
            sendToServer = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }

        if (!sendToServer) {
            // There already is another callback listening for result.
            return;
        }

        final String refreshToken = this.accessToken.getTokenSecret();
        String requestHost = Uri.parse(getHost()).getHost();
        boolean isDev = settings.isDevEnvironment();
        new RefreshTokenRequest(appId, refreshToken, requestHost, isDev).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(@NonNull MRGSCredentials credential) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                MRGSAccessToken token = credential.getAccessToken();
                setToken(credential.getAccessToken());
                // A user returned by the refresh replaces the cached one; without one, the
                // existing user is kept.
                if (credential.getUser() != null) {
                    setUser(credential.getUser());
                }
                // A success that carries no token is reported to the waiting callers as an
                // "Unknown error".
                MRGSError error = (token == null) ? AuthErrors.apiError("Unknown error") : null;
                notifyRefreshToken(token, error);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error);
                // A no-connection error keeps the session so a later call can retry. Any other
                // error clears token and user and raises an external logout before the waiting
                // callers get the error.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
                notifyRefreshToken(null, error);
            }
        });
    }

    /**
     * The listener is called on the UI thread; with no listener set, the logout is kept for
     * setOnExternalLogoutListener.
     */
    private void notifyAboutLogout() {
        final MRGSAuthentication.OnExternalLogoutListener listener = externalLogoutListener;
        if (listener != null) {
            MRGSThreadUtil.runOnUiThread(() -> listener.onUserLogout(getSocialId()));
        } else {
            pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(@Nullable MRGSAccessToken accessToken, @Nullable MRGSError error) {
        synchronized (authInfoCallbacks) {
            // The list is copied and cleared under the lock before dispatch, so a refreshToken
            // call that happens afterwards finds an empty list and sends its own request. Each
            // callback is posted to the UI thread with the same token and error.
            final List<BiConsumer<MRGSAccessToken, MRGSError>> pending = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAccessToken, MRGSError> callback : pending) {
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(accessToken, error));
            }
        }
    }

    @NonNull
    private Unit onSubscribed(@NonNull MRGSCredentials credentials) {
        // The user is stored before the token; the listener gets the credentials, or they are kept
        // for a listener that has not been set yet. setToken clears missedSubscriptionCredentials,
        // so that field must be assigned last.
        setUser(credentials.getUser());
        setToken(credentials.getAccessToken());
        // After storing the credentials, it registers the login with MRGS and pushes user and
        // token info, as a normal login does.
        MRGSSocial.onLogin("mygames");
        sendUserInfoToMRGS(credentials.getUser());
        final MRGSMyGames.OnSubscriptionListener listener = subscriptionListener;
        if (listener != null) {
            ThreadUtils.runOnUiThread(() -> listener.onSubscribed(credentials));
        } else {
            missedSubscriptionCredentials = credentials;
        }
        return Unit.INSTANCE;
    }

    void onAppStart() {
        // Only the first call does anything, and only when no token is held at that moment; later
        // calls never restore checking, even after a logout.
        if (isFistCheckTokenAsStart.compareAndSet(true, false) && !isLoggedIn()) {
            kotlinImpl.restoreAndRunSessionTokenChecking();
        }
    }

    /**
     * Wraps the caller's login callback. On success it registers the login with MRGS and stores
     * the token, which ends session-token checking, then finishes through OnUserCallbackProxy.
     * Errors are passed to the caller on the UI thread.
     */
    private class OnLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull MRGSCredentials credential) {
            MRGSLog.vp("MRGSMyGames login success");

            MRGSSocial.onLogin("mygames");
            OnUserCallbackProxy userCallbackProxy = new OnUserCallbackProxy(credential.getAccessToken(), callback);
            setToken(credential.getAccessToken());
            // Without a user in the login result, the user is fetched with the new token. If that
            // fetch fails, the caller gets a login error while the token stays stored.
            if (credential.getUser() == null) {
                fetchUser(credential.getAccessToken().getAccessToken(), userCallbackProxy);
            } else {
                userCallbackProxy.onSuccess(credential.getUser());
            }
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error);
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Completes a login once a user is known by building Credentials from the captured token and
     * that user.
     */
    private class OnUserCallbackProxy implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAccessToken accessToken;

        OnUserCallbackProxy(MRGSAccessToken accessToken, MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            final Credentials credential = new Credentials(getSocialId());
            credential.setAccessToken(accessToken);
            credential.setUserId(user.getUserId());
            credential.setUser(user);

            // User info is pushed to MRGS on the current thread. The user is saved on the UI
            // thread just before the callback, so getCurrentUser already sees it when the caller
            // is notified.
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.runOnUiThread(() -> {
                setUser(credential.getUser());
                callback.onSuccess(credential);
            });
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error);
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }
}
