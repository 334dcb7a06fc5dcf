/*
 * Runs a web login in one of two hosts and reports the outcome to a caller's MRGSLoginCallback.
 * The static entry points pack the login options into a Bundle, together with a
 * LoginResultReceiver that wraps the callback. That Bundle goes either to a dialog fragment
 * hosting a WebView or to CustomTabMainActivity. The hosting UI builds a controller from the
 * Bundle, loads getUrl(), and passes each navigation to shouldOverrideUrlLoading. When the success
 * page is reached, the controller checks the returned state against its own, builds a token and an
 * optional user, and sends them through the receiver, which calls the callback on the main thread.
 * saveStateToBundle writes the same keys back, including the state, so a recreated controller
 * still accepts the redirect.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesUtilsKt;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesLoginController implements WebViewController {

    /**
     * These two codes are always added to signup_exclude in WebView mode, even when the caller
     * excludes nothing, but are never added in browser mode.
     */
    private static final String[] EXCLUDED_NOT_SUPPORTED_SOCIALS = {"fb", "g"};
    /**
     * Held weakly so the controller does not keep the view alive; once the view is collected,
     * close() does nothing.
     */
    private final WeakReference<WebViewInterface> webView;

    private final String browserPackage;
    private final ResultReceiver resultReceiver;
    private final String clientId;
    private final String redirectUrl;
    /**
     * Either a random number rendered as text or a value restored from saved state; it is sent in
     * the login URL and must equal the redirect's state parameter, or tryParseResult throws.
     */
    private final String state;
    private final boolean shouldHideBrand;
    @Nullable
    private final String locale;
    /**
     * Either "CHROME_CUSTOM_TAB" or "WEB_VIEW"; it sets support_scheme and decides which
     * extra-parameter builder createUrlPath uses.
     */
    private final String source;
    private final String appId;
    @Nullable
    private final String appName;
    private final boolean shouldUseDevEnvironment;
    private final String showAuthButton;
    private final List<String> excludedSocials;

    /**
     * Starts CustomTabMainActivity with the packed options; the callback is not called here but
     * later, when the controller sends a result through the receiver.
     */
    @SuppressWarnings("SameParameterValue")
    public static void loginInChromeTabs(@NonNull Activity activity, @NonNull String appId,
                                  @NonNull String clientId, @Nullable String locale, boolean shouldUseDevEnvironment,
                                  @Nullable String showAuthButton,
                                  @NonNull List<String> excludedSocials,
                                  @NonNull String browserPackage,
                                  @NonNull MRGSLoginCallback callback) {
        final String appName = MRGSApplication.getInstance().getApplicationBundleName();
        Intent intent = createChromeTabsLoginIntent(activity, appId, appName, clientId,
                                                    locale, shouldUseDevEnvironment, showAuthButton,
                                                    excludedSocials, browserPackage, callback);
        startActivitySafely(activity, intent);
    }

    @NonNull
    private static Intent createChromeTabsLoginIntent(@NonNull Activity activity,
                                                      @NonNull String appId,
                                                      @Nullable String appName,
                                                      @NonNull String clientId,
                                                      @Nullable String locale,
                                                      boolean shouldUseDevEnvironment,
                                                      @Nullable String showAuthButton,
                                                      @NonNull List<String> excludedSocials,
                                                      @NonNull String browserPackage,
                                                      @NonNull MRGSLoginCallback callback) {

        // The receiver is Parcelable and travels inside the Bundle, so the result can reach the
        // callback after the hop to another activity; every key here must match what the
        // constructor reads.
        ResultReceiver resultReceiver = new LoginResultReceiver(callback);

        Bundle data = new Bundle();
        data.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
        data.putString("APP_ID_KEY", appId);
        data.putString("APP_NAME_KEY", appName);
        data.putString("CLIENT_ID_KEY", clientId);
        data.putString("locale", locale);
        // should_hide_brand is not put here, so the constructor reads false for custom-tab logins.
        data.putString("CLIENT_SOURCE", "CHROME_CUSTOM_TAB");
        data.putBoolean("should_use_dev_environment", shouldUseDevEnvironment);
        data.putString("show_auth_btn", showAuthButton);
        data.putString("browser_package", browserPackage);
        // Copied into an ArrayList because putStringArrayList only accepts that type.
        data.putStringArrayList("signup_exclude", new ArrayList<>(excludedSocials));

        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, data);
        return intent;
    }

    /**
     * Shows the WebView dialog fragment; the fragment builds the controller from these arguments
     * in onAttach.
     */
    public static void loginInWebView(@NonNull Activity activity, @NonNull String appId,
                               @NonNull String clientId, @Nullable String locale, boolean shouldHideBrand,
                               boolean shouldUseDevEnvironment, @Nullable String showAuthButton,
                               @NonNull List<String> excludedSocials,
                               @NonNull MRGSLoginCallback callback) {
        final String appName = MRGSApplication.getInstance().getApplicationBundleName();
        MyGamesLoginFragment fragment = createLoginFragment(appId, appName, clientId,
                                              locale, shouldHideBrand, shouldUseDevEnvironment,
                                              showAuthButton, excludedSocials, callback);
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragment.show(fragmentManager, "MRGSMyGames");
    }

    private static MyGamesLoginFragment createLoginFragment(@NonNull String appId,
                                                            @Nullable String appName,
                                                            @NonNull String clientId,
                                                            @Nullable String locale,
                                                            boolean shouldHideBrand,
                                                            boolean shouldUseDevEnvironment,
                                                            @Nullable String showAuthButton,
                                                            @NonNull List<String> excludedSocials,
                                                            @NonNull MRGSLoginCallback callback) {
        final MyGamesLoginFragment fragment = new MyGamesLoginFragment();
        final LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);

        Bundle data = new Bundle();
        data.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
        data.putString("APP_ID_KEY", appId);
        data.putString("APP_NAME_KEY", appName);
        data.putString("CLIENT_ID_KEY", clientId);
        data.putString("CLIENT_SOURCE", "WEB_VIEW");
        data.putString("locale", locale);
        data.putBoolean("should_hide_brand", shouldHideBrand);
        data.putBoolean("should_use_dev_environment", shouldUseDevEnvironment);
        data.putString("show_auth_btn", showAuthButton);
        data.putStringArrayList("signup_exclude", new ArrayList<>(excludedSocials));

        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Rebuilds every setting from a Bundle made by the static factories or by saveStateToBundle. A
     * missing CLIENT_SOURCE defaults to WEB_VIEW, and excludedSocials may be null when its key is
     * absent.
     */
    public MyGamesLoginController(WebViewInterface webViewInterface, Bundle data) {
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        webView = new WeakReference<>(webViewInterface);
        browserPackage = data.getString("browser_package");
        resultReceiver = data.getParcelable("LOGIN_RESULT_RECEIVER_KEY");
        clientId = data.getString("CLIENT_ID_KEY");
        appId = data.getString("APP_ID_KEY");
        appName = data.getString("APP_NAME_KEY", null);
        locale = data.getString("locale", null);
        shouldHideBrand = data.getBoolean("should_hide_brand", false);
        shouldUseDevEnvironment = data.getBoolean("should_use_dev_environment", false);
        showAuthButton = data.getString("show_auth_btn", null);
        excludedSocials = data.getStringArrayList("signup_exclude");
        redirectUrl = String.format("https://%spub/mygamesauth.php?mrgs_id=%s", host.getHost(), appId)
                + getDevEnvironmentParameter(shouldUseDevEnvironment);

        // Reusing the saved state keeps it equal to the value already sent in the URL, so a
        // redirect that arrives after recreation still passes the state check.
        if (data.containsKey("saved_url_sate")) {
            state = data.getString("saved_url_sate");
        } else {
            state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
        }
        source = data.getString("CLIENT_SOURCE", "WEB_VIEW");
    }

    private String getDevEnvironmentParameter(boolean shouldUseDevEnvironment) {
        return shouldUseDevEnvironment ? "&dev_env=1" : "";
    }

    @Override
    public boolean shouldOverrideUrlLoading(String redirectUri) {
        // Only URLs containing the success path are consumed: the method returns true so the host
        // does not load them, and closes the view whether parsing succeeded or failed. Every other
        // URL returns false and loads normally.
        if (redirectUri.contains("/pub/mygamesloginsuccess.php")) {
            try {
                MRGSAccessToken accessToken = tryParseResult(redirectUri);
                MRGSUser user = tryGetUserFromUrl(redirectUri);
                sendLoginResultToReceiver(accessToken, user);

            } catch (Exception e) {
                MRGSLog.error("MRGSMyGamesAuth, couldn't parse auth data, cause: ", e);
                String message = e.getMessage();
                // A server-side error goes through here too: tryParseResult throws a
                // ParseException carrying the "error" parameter's text. An exception with no
                // message becomes "Unknown error.".
                sendLoginResultToReceiver(AuthErrors.apiError(MRGSStringUtils.isEmpty(message)
                                                              ? "Unknown error." : message));
            }
            close();
            return true;
        }

        return false;
    }

    /**
     * Checks run in a fixed order — error, state, state match, access token, refresh token,
     * expires_in — and the first failure throws with its own message.
     */
    private MRGSAccessToken tryParseResult(String redirectUri) throws ParseException {
        BaseBundle data = Utility.parseResponseUri(redirectUri);

        final String error = data.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }

        final String state = data.getString("state");
        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        }

        // For example, a redirect with state "17" checked against a stored "99" throws "State 17
        // does not match original 99".
        if (!state.equals(this.state)) {
            String format = "State %s does not match original %s";
            throw new ParseException(String.format(Locale.US, format, state, this.state), 0);
        }

        final String accessToken = data.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        final String secretToken = data.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(secretToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in falls back to "0" and fails the check below; a non-numeric value
        // throws NumberFormatException, which the generic catch in shouldOverrideUrlLoading
        // handles.
        final int expiredAt = Integer.parseInt(data.getString("expires_in", "0"));
        if (expiredAt <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        // The expiration is absolute: MRGS.timeUnix() plus expires_in, so a value of 3600 read
        // when timeUnix() returns 1000 gives 4600.
        return AuthToken
                .builder("mygames")
                .withAccessToken(accessToken)
                .withTokenSecret(secretToken)
                .withExpirationDate(MRGS.timeUnix() + expiredAt)
                .build();
    }

    /**
     * Parses the same URI a second time. It returns null instead of throwing, so a missing user
     * never fails a login whose token parsed.
     */
    @Nullable
    private MRGSUser tryGetUserFromUrl(String redirectUri) {
        BaseBundle data = Utility.parseResponseUri(redirectUri);

        final String error = data.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            MRGSLog.d("Can't get user: " + error);
            return null;
        }

        final String userId = data.getString("user[user_id]");
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.d("Can't get user, because userId is null or empty.");
            return null;
        }

        AuthUser.Builder user = AuthUser.builder(userId, "mygames");

        String firstName = data.getString("user[profile_fields][first_name]");
        if (MRGSStringUtils.isNotEmpty(firstName)) {
            user.withFirstName(firstName);
        }

        String lastName = data.getString("user[profile_fields][last_name]");
        if (MRGSStringUtils.isNotEmpty(lastName)) {
            user.withLastName(lastName);
        }

        // A full name is set only when both parts are present; "Ann" and "Lee" give "Ann Lee", and
        // a lone first name sets no full name.
        if (MRGSStringUtils.isNotEmpty(firstName) && MRGSStringUtils.isNotEmpty(lastName)) {
            user.withFullName(firstName + " " + lastName);
        }

        String nickName = data.getString("user[profile_fields][nickname]");
        if (MRGSStringUtils.isNotEmpty(nickName)) {
            user.withNickName(nickName);
        }

        String birthday = data.getString("user[profile_fields][birthday]");
        if (MRGSStringUtils.isNotEmpty(birthday)) {
            user.withBirthDate(birthday);
        }

        String gender = data.getString("user[profile_fields][gender]");
        if (MRGSStringUtils.isNotEmpty(gender)) {
            user.withGender(gender);
        }

        return user.build();
    }

    @Override
    public String getUrl() {
        return createUrlPath();
    }

    /**
     * Puts the redirect URL and its extra parameters into one encoded redirect_uri value, then
     * appends optional flags and the parameters for the current source.
     */
    private String createUrlPath() {
        final String host = ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost();

        boolean supportCustomTabs = "CHROME_CUSTOM_TAB".equals(source);
        String supportCustomTabsParam = "&support_scheme=";
        supportCustomTabsParam += supportCustomTabs ? "1" : "0";

        Uri hostUri = Uri.parse(host);
        String hostFromUri = hostUri.getHost();

        String bundleId = "&bundle_id=" + MyGamesUtilsKt.customRedirectScheme();

        String encodedRedirectUri;
        // The host parameter is left out when the configured host has no parsable hostname or when
        // that hostname is "account.my.games"; only other hostnames are passed along.
        if (!MRGSStringUtils.isNotEmpty(hostFromUri) || "account.my.games".equals(hostFromUri)) {
            encodedRedirectUri = Utility.encodeUrl(redirectUrl + supportCustomTabsParam + bundleId);
        } else {
            String hostParam = "&host=" + hostFromUri;
            encodedRedirectUri = Utility.encodeUrl(redirectUrl + supportCustomTabsParam + hostParam + bundleId);
        }

        String commonUrl = String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                host, clientId, encodedRedirectUri, state);
        if (MRGSStringUtils.isNotEmpty(appName)) {
            // appName and locale are appended as given, without the encoding applied to
            // redirect_uri.
            commonUrl += "&client_name=" + appName;
        }
        if (locale != null) {
            commonUrl += "&lang=" + locale;
        }
        if (MRGSMyGames.getInstance().shouldIgnoreCachedSession()) {
            commonUrl += "&ignore_current_session=1";
        }
        commonUrl += "&disable_popup=1";

        if ("WEB_VIEW".equals(source)) {
            return applyExtraParamsWebView(commonUrl);
        } else {
            return applyExtraParamsBrowser(commonUrl);
        }
    }

    @NonNull
    private String applyExtraParamsWebView(@NonNull String commonUrl) {
        // Hiding the brand returns early, so the caller's showAuthButton and excluded list are
        // ignored in this case.
        if (shouldHideBrand) {
            return commonUrl
                    + "&signup_social=" + Boolean.FALSE
                    + "&show_auth_btn=" + Boolean.FALSE;
        }

        commonUrl = addShowAuthButton(commonUrl);

        // The set drops duplicates, and HashSet order is unspecified. For example, an excluded
        // list of ["vk","fb"] yields fb, g and vk in some order.
        Set<String> notSupportedParams = new HashSet<>(Arrays.asList(EXCLUDED_NOT_SUPPORTED_SOCIALS));
        if (excludedSocials != null && !excludedSocials.isEmpty()) {
            notSupportedParams.addAll(excludedSocials);
        }
        commonUrl += "&signup_exclude=" + String.join(",", notSupportedParams);

        return commonUrl;
    }

    @NonNull
    private String applyExtraParamsBrowser(@NonNull String url) {
        String resultString = addShowAuthButton(url);

        // Browser mode adds signup_exclude only when the caller excluded something.
        if (excludedSocials != null && !excludedSocials.isEmpty()) {
            Set<String> excluded = new HashSet<>(excludedSocials);
            resultString += "&signup_exclude=" + String.join(",", excluded);
        }

        return resultString;
    }

    private String addShowAuthButton(@NonNull String string) {
        if (MRGSStringUtils.isNotEmpty(showAuthButton)) {
            return string + "&show_auth_btn="
                   + showAuthButton;
        } else {
            return string;
        }
    }

    @Override
    public void dismiss() {
        sendLoginResultToReceiver(AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(Bundle data) {
        data.putString("APP_ID_KEY", appId);
        data.putString("APP_NAME_KEY", appName);
        data.putString("CLIENT_ID_KEY", clientId);
        data.putString("CLIENT_SOURCE", source);
        data.putString("locale", locale);
        data.putBoolean("should_hide_brand", shouldHideBrand);
        data.putBoolean("should_use_dev_environment", shouldUseDevEnvironment);
        data.putString("show_auth_btn", showAuthButton);
        data.putStringArrayList("signup_exclude", new ArrayList<>(excludedSocials));
        data.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
        // Saved under "saved_url_sate", the exact key the constructor checks, so the restored
        // controller keeps this state.
        data.putString("saved_url_sate", state);
    }

    @Nullable
    @Override
    public String getCustomTabPackage() {
        return browserPackage;
    }

    /**
     * Used by the fragment on an SSL error; the fragment dismisses itself afterwards.
     */
    void dismissWithError(String error) {
        sendLoginResultToReceiver(AuthErrors.apiError(error));
    }

    private void close() {
        WebViewInterface view = webView.get();
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * A null error sends an empty Bundle, which the receiver reports as a cancellation.
     */
    private void sendLoginResultToReceiver(MRGSError error) {
        Bundle data = new Bundle();
        if (error != null) {
            data.putParcelable("LOGIN_ERROR_KEY", error);
        }
        // The receiver acts only on this result code and ignores any other.
        resultReceiver.send(1233123, data);
    }

    private void sendLoginResultToReceiver(MRGSAccessToken authToken, @Nullable MRGSUser user) {
        // When the service is not initialized, the token is only stored and the receiver is not
        // called, so the callback hears nothing from this path.
        if (!MRGService.getInstance().isInitialized()) {
            try {
                AccessTokenStorage storage = AccessTokenStorage.createMyGamesStorageDefault();
                storage.save(authToken);
            } catch (Exception e) {
                MRGSLog.error("MRGSMyGamesAuth, Couldn't save token, cause: ", e);
            }
            return;
        }

        // A null token leaves LOGIN_RESPONSE out, so the receiver takes its error branch and
        // reports a cancellation.
        Bundle data = new Bundle();
        if (authToken != null) {
            data.putParcelable("LOGIN_RESPONSE", authToken);
        }
        if (user != null) {
            data.putParcelable("USER_DATA", user);
        }
        resultReceiver.send(1233123, data);
    }

    // Logs the call and starts the activity only when an intent is given.
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Turns results sent through the Bundle back into callback calls; the main-looper Handler
     * makes onSuccess and onError run on the main thread.
     */
    private static class LoginResultReceiver extends ResultReceiver {

        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A token means success; without one, the stored error is used, falling back to a
            // cancellation when none was sent.
            if (resultCode == 1233123) {
                MRGSAccessToken accessToken = resultData.getParcelable("LOGIN_RESPONSE");
                if (accessToken != null) {
                    Credentials credentials = new Credentials("mygames");
                    credentials.setAccessToken(accessToken);
                    if (resultData.containsKey("USER_DATA")) {
                        MRGSUser user = resultData.getParcelable("USER_DATA");
                        // A user is optional; without one, the credentials carry only the token.
                        if (user != null) {
                            credentials.setUserId(user.getUserId());
                            credentials.setUser(user);
                        }
                    }
                    callback.onSuccess(credentials);

                } else {
                    MRGSError error = resultData.getParcelable("LOGIN_ERROR_KEY");
                    if (error == null) {
                        error = AuthErrors.canceled();
                    }
                    callback.onError(error);
                }
            }
        }
    }
}
