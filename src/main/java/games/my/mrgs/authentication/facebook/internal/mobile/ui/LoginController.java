/*
 * Runs Facebook's OAuth dialog in the custom tab and reports the outcome to a FacebookLogin
 * callback. loginInChromeTabs packs the app id, permissions, browser package and a result receiver
 * into a bundle and starts CustomTabMainActivity. That activity builds this controller and opens
 * authUrl. A redirect to the callback URL becomes a LoginResponse built from that URL and the
 * random state, and it is sent through the receiver. Closing without a redirect sends an empty
 * bundle, which the receiver reports as a cancellation.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.data.LoginResponse;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class LoginController implements WebViewController {

    private final String authUrl;
    private final String callbackUrl;
    private final WeakReference<WebViewInterface> loginFragmentWeakRef;
    // A random value placed in the auth URL and handed to LoginResponse together with the redirect
    // URL.
    private String state;
    private final ResultReceiver resultReceiver;
    @Nullable
    private final String browserPackage;

    // Returns right after starting the activity. The FacebookLogin callback gets onSuccess with
    // the token, or onError, later on the main thread.
    public static void loginInChromeTabs(@NonNull Activity activity,
                                         @NonNull String facebookAppId,
                                         @NonNull final ArrayList<String> requestedPermissions,
                                         @NonNull String browserPackage,
                                         @NonNull final FacebookLogin login) {
        MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");
        Intent loginIntent = createChromeTabsLoginIntent(activity, facebookAppId, requestedPermissions, browserPackage, login);
        startActivitySafely(activity, loginIntent);
    }

    @NonNull
    private static Intent createChromeTabsLoginIntent(@NonNull Activity activity, @NonNull String facebookAppId, @NonNull ArrayList<String> requestedPermissions, @NonNull String browserPackage, @NonNull FacebookLogin login) {

        Bundle extras = new Bundle();
        extras.putString("facebook_app_id", facebookAppId);
        extras.putStringArrayList("facebook_permissions", requestedPermissions);
        // Uses a different receiver key from the game-request flow, and the constructor reads it
        // back under the same key.
        extras.putParcelable("LOGIN_RESULT_RECEIVER_KEY", new LoginResultReceiver(login));
        extras.putString("DIALOG_TYPE", "LOGIN");
        extras.putString("browser_package", browserPackage);
        return CustomTabMainActivity.newIntent(activity, extras);
    }

    // Builds the full auth URL once, so getUrl always returns the same string for this instance.
    LoginController(@NonNull WebViewInterface wvi, Bundle bundle) {
        this.loginFragmentWeakRef = new WeakReference<>(wvi);

        this.browserPackage = bundle.getString("browser_package");

        Context context = MRGService.getAppContext();
        callbackUrl = FacebookUtils.getActionViewUrl(context.getPackageName());

        String appID = bundle.getString("facebook_app_id");
        ArrayList<String> scope = bundle.getStringArrayList("facebook_permissions");
        String url = "https://m.facebook.com/dialog/" + String.format(
                Locale.US, "oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s",
                appID,
                Utility.encodeUrl(callbackUrl)
        );
        try {
            if (scope != null && scope.size() > 0) {
                // Permissions are comma-joined and then UTF-8 URL-encoded, so email and
                // public_profile become email%2Cpublic_profile. A null or empty list adds no scope
                // parameter.
                url += "&scope=" + URLEncoder.encode(MRGSStringUtils.join(scope, ","), "UTF-8");
            }
            // cbt carries the current time in milliseconds. state is drawn from 0 to 2147483646 by
            // SecureRandom.
            url += "&cbt=" + System.currentTimeMillis();
            state = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
            url += "&state=" + state;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        authUrl = url;
        resultReceiver = bundle.getParcelable("LOGIN_RESULT_RECEIVER_KEY");

    }

    @Override
    public String getUrl() {
        return authUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // The redirect is passed on whatever its contents; LoginResponse decides whether it is an
        // error or a token.
        if (url.startsWith(callbackUrl)) {
            sendLoginResultToReceiver(new LoginResponse(url, state));
            close();
            return true;
        }
        return false;
    }

    private void close() {
        WebViewInterface wvi = loginFragmentWeakRef.get();
        if (wvi != null) {
            wvi.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Sends no response, which the receiver turns into a cancellation error.
        sendLoginResultToReceiver(null);
    }

    // Only these three keys are saved, so a controller rebuilt from them draws a new state value.
    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
        bundle.putString("DIALOG_TYPE", "LOGIN");
        bundle.putString("browser_package", browserPackage);
    }

    @Nullable
    @Override
    public String getCustomTabPackage() {
        return browserPackage;
    }

    private void sendLoginResultToReceiver(LoginResponse response) {
        Bundle data = new Bundle();
        if (response != null) {
            data.putParcelable("LOGIN_RESPONSE", response);
        }
        // Code 1233123 is the only code the receiver acts on.
        resultReceiver.send(1233123, data);
    }

    // Logs the launch through SafeDK and skips a null intent.
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    private static class LoginResultReceiver extends ResultReceiver {

        private final FacebookLogin callback;

        LoginResultReceiver(FacebookLogin callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1233123) {
                LoginResponse response = resultData.getParcelable("LOGIN_RESPONSE");
                if (response != null) {
                    // An error response goes to onError, using its own error or a generic "login
                    // empty error" when it carries none. A missing response means the flow was
                    // closed without a redirect and is reported as canceled.
                    if (response.isError()) {
                        callback.onError((MRGSError) response.getError().orElse(AuthErrors.apiError("login empty error")));
                    } else {
                        callback.onSuccess(response.getToken());
                    }
                } else {
                    callback.onError(AuthErrors.canceled());
                }
            }
        }
    }
}
