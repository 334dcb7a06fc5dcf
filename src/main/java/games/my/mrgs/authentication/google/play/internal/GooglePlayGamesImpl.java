/*
 * Connects the MRGS authentication layer to Google Play Games sign-in. Login first asks the Games
 * sign-in client whether a player is already authenticated, runs the interactive signIn only if
 * not, and then fetches the current player through a LoginCallbackProxy. Every login-state check
 * goes through isAuthenticated; when that task fails or is not ready, the synchronous checks fall
 * back to the last flag saved in GooglePlayGamesStorage. The stored user id and currentUserId
 * decide when MRGSSocial.onLogin fires, and logout only clears them. Activities are held weakly
 * and re-read from MRGService once collected, and construction initializes the SDK and schedules
 * an automatic login check.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GooglePlayGamesImpl extends MRGSGooglePlayGames {

    /**
     * Persists the user id and the last known login flag across launches; the flag is the fallback
     * answer when a synchronous check cannot get a live result.
     */
    @NonNull
    private final GooglePlayGamesStorage storage;

    @NonNull
    private final MRGSGooglePlayGamesParams settings;

    /**
     * Set to an empty string by logout, so the next login with a non-empty id counts as a new
     * account in sendUserInfoToMRGS.
     */
    @Nullable
    private String currentUserId;

    /**
     * Starts empty so the first lookup asks MRGService; held weakly so a destroyed activity can be
     * collected.
     */
    @NonNull
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    public GooglePlayGamesImpl(@NonNull Context context, @NonNull MRGSGooglePlayGamesParams settings) {
        this.settings = settings;
        this.storage = new GooglePlayGamesStorage(context);
        this.currentUserId = storage.getUserId();

        PlayGamesSdk.initialize(context);
        MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).initialized();

        // Posted rather than called directly, so the automatic check runs on the main thread 350
        // ms after construction, once the constructor has returned.
        new Handler(Looper.getMainLooper()).postDelayed(this::checkIsUserAutoLogged, 350);
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        // This id tags access tokens in getAccessToken, while MRGSSocial reporting in
        // sendUserInfoToMRGS uses "google_games".
        return "google_play_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Fails before any Play Games call when neither a cached nor a current activity exists.
        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }
        login(activity, scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // An already authenticated player skips the interactive signIn and goes straight to
        // fetching the player; a failure of the isAuthenticated task itself becomes an apiError
        // with the exception message or a default text.
        getSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(
                        r -> {
                            if (r.isAuthenticated()) {
                                getCurrentUser(new LoginCallbackProxy(this, callback));
                            } else {
                                loginInternal(activity, callback);
                            }
                        })
                .addOnFailureListener(
                        e -> {
                            final String message = e.getMessage();
                            callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
                        });
    }

    void sendUserInfoToMRGS(@NonNull MRGSCredentials credentials) {
        // User fields and token fields share one bundle; putAll lets a token key overwrite a user
        // key of the same name.
        final Bundle bundle = AuthUtils.toBundle("google_games", credentials.getUser());
        bundle.putAll(AuthUtils.toBundle(credentials.getAccessToken()));
        // currentUserId is read in the constructor and refreshed whenever a new id is stored, so
        // onLogin fires only once for the same account.
        if (currentUserId == null || !currentUserId.equals(credentials.getUserId())) {
            MRGSSocial.onLogin("google_games");
            storage.setUserId(credentials.getUserId());
            currentUserId = credentials.getUserId();
        }
        // Runs on every call, even for an unchanged id, so user info is refreshed each login while
        // onLogin is not repeated.
        MRGSSocial.setUserInfo(bundle);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // No Play Games sign-out happens here, so isLoggedIn can still report true after logout;
        // only the locally remembered account is forgotten.
        storage.setUserId("");
        currentUserId = "";
        MRGSLog.d("To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts");
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        // Tasks.await throws on the main thread, so there the cached task result is read instead;
        // other threads wait for up to 350 ms.
        return MRGSThreadUtil.isMainThread() ? isLoggedInCache(activity) : isLoggedInBlock(activity);
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        // Never reports an error: every failure inside the helper arrives here as false with a
        // null error.
        isLoggedIn(isLoggedIn -> callback.accept(isLoggedIn, null));
    }

    /**
     * If the isAuthenticated task is still pending, getResult throws IllegalStateException; that
     * is caught and the stored flag is returned, e.g. true if the previous successful check said
     * true.
     */
    private boolean isLoggedInCache(@NonNull Activity activity) {
        try {
            // Non-blocking: throws if the task has not completed yet
            final boolean hasResult = ((AuthenticationResult) getSignInClient(activity).isAuthenticated().getResult())
                    .isAuthenticated();
            // Saving each fresh result keeps the fallback current for later checks that fail or
            // time out.
            storage.setLoggedIn(hasResult);
            return hasResult;
        } catch (Exception e) {
            MRGSLog.d("MRGSGoogleGames isLoggedInCache failed, cause: " + e);
            return storage.getLastLoggedIn();
        }
    }

    private boolean isLoggedInBlock(@NonNull Activity activity) {
        try {
            // A timeout, interruption or task failure lands in the catch below and returns the
            // stored flag.
            final AuthenticationResult r = Tasks.await(getSignInClient(activity).isAuthenticated(), 350, TimeUnit.MILLISECONDS);
            storage.setLoggedIn(r.isAuthenticated());
            return r.isAuthenticated();
        } catch (Exception e) {
            MRGSLog.d("MRGSGoogleGames isLoggedInBlock failed, cause: " + e);
            return storage.getLastLoggedIn();
        }
    }

    /**
     * Asynchronous check shared by getCurrentUser, getAccessToken and the automatic check; it
     * always answers through the callback, with false when there is no activity or the task fails,
     * and stores the flag only on success.
     */
    void isLoggedIn(@NonNull Consumer<Boolean> callback) {
        Preconditions.checkNotNull(callback, "Callback cannot be null.");
        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            callback.accept(false);
            return;
        }

        getSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(r -> {
                    storage.setLoggedIn(r.isAuthenticated());
                    callback.accept(r.isAuthenticated());
                })
                .addOnFailureListener(e -> {
                    MRGSLog.d("MRGSGoogleGames isLoggedIn(callback) failed, cause: " + e);
                    callback.accept(false);
                });
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();

        // The listener is ignored, so callers get no notice of sign-outs made outside the app.
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        // Checking login first turns a signed-out state into notLoggedIn instead of a
        // players-client error; the activity is looked up again inside the callback because it may
        // have been collected meanwhile.
        isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                final Activity activity = getLastUsedActivity();
                if (activity == null) {
                    callback.onError(AuthErrors.activityNotAttached());
                    return;
                }
                PlayGames.getPlayersClient(activity).getCurrentPlayer()
                        .addOnSuccessListener(p -> callback.onSuccess(GooglePlayUtils.toMRGSUser(p)))
                        .addOnFailureListener(e -> {
                            final String message = e.getMessage();
                            callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't retrieve current player." : message));
                        });
            } else {
                callback.onError(AuthErrors.notLoggedIn());
            }
        });
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");

        // Captured before the asynchronous check, and the lambdas keep it reachable until they
        // finish.
        final Activity lastAttachedActivity = getLastUsedActivity();
        if (lastAttachedActivity == null) {
            callback.accept(null, AuthErrors.activityNotAttached());
            return;
        }

        isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                getSignInClient(lastAttachedActivity)
                        .requestServerSideAccess(settings.getClientId(), false)
                        .addOnSuccessListener(code -> callback.accept(AuthToken.builder(getSocialId()).withAccessToken(code).build(), null))
                        .addOnFailureListener(e -> {
                            final String message = e.getMessage();
                            callback.accept(null, AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't retrieve a server auth code." : message));
                        });
            } else {
                callback.accept(null, AuthErrors.notLoggedIn());
            }
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");

        // Loading is posted to the UI thread because loadAvatar and ImageManager run on the main
        // thread; the callback is then invoked from there.
        MRGSThreadUtil.runOnUiThread(() -> loadAvatar(user, callback));
    }

    @MainThread
    private void loadAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        final Context context = MRGService.getAppContext();
        if (context == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }

        final String uri = user.getAvatarUrl();
        if (MRGSStringUtils.isEmpty(uri)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }

        // A null drawable means the image could not be loaded; otherwise it is converted to a
        // Bitmap before reaching the callback.
        final ImageManager.OnImageLoadedListener imageLoadedListener = (uri1, drawable, isRequestedDrawable) -> {
            if (drawable != null) {
                callback.onSuccess(GooglePlayUtils.toBitmap(drawable));
            } else {
                callback.onError(AuthErrors.apiError("Couldn't retrieve avatar."));
            }
        };

        // A manager is created per request and bound to the application context, so the request
        // does not depend on an activity.
        final ImageManager imageManager = ImageManager.create(context);
        imageManager.loadImage(imageLoadedListener, Uri.parse(uri));
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        // Each call builds a new wrapper around this instance, so it shares the same activity
        // lookup and sign-in client.
        return new GooglePlayGamesAchievements(this);
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GooglePlayGamesLeaderBoards(this);
    }

    /**
     * Interactive sign-in; a result that completes but is not authenticated yields notLoggedIn
     * rather than an apiError.
     */
    private void loginInternal(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        getSignInClient(activity).signIn()
                .addOnSuccessListener(r -> {
                    if (r.isAuthenticated()) {
                        getCurrentUser(new LoginCallbackProxy(this, callback));
                    } else {
                        callback.onError(AuthErrors.notLoggedIn());
                    }
                })
                .addOnFailureListener(e -> {
                    final String message = e.getMessage();
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
                });
    }

    /**
     * Runs only once, from the constructor; when a player is already authenticated the lookup goes
     * through the proxy, and failures are only logged because no caller is waiting.
     */
    private void checkIsUserAutoLogged() {
        isLoggedIn(isLoggedIn -> {
            MRGSLog.d("CheckIsUserAutoLogged : " + isLoggedIn);
            if (isLoggedIn) {
                getCurrentUser(new LoginCallbackProxy(this, new MRGSLoginCallback() {
                    @Override
                    public void onSuccess(@NonNull MRGSCredentials credentials) {
                        // The proxy has reported onLogin for a new automatic sign-in already.
                        MRGSLog.d("CheckIsUserAutoLogged done.");
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        MRGSLog.d("The user is logged in, but it was not possible to get information about him");
                    }
                }));
            }
        });
    }

    @Nullable
    private Activity getLastUsedActivity() {
        // Example: once the cached activity has been collected, get returns null, the current
        // activity from MRGService is cached and returned, and if that is null too the result is
        // null.
        Activity activity = lastActivity.get();
        if (activity != null) {
            return activity;
        } else {
            activity = MRGService.getInstance().getCurrentActivity();
            lastActivity = new WeakReference<>(activity);
            return lastActivity.get();
        }
    }

    @NonNull
    private GamesSignInClient getSignInClient(@NonNull Activity activity) {
        // A client is fetched per call, bound to whichever activity is passed in.
        return PlayGames.getGamesSignInClient(activity);
    }
}
