/*
 * Drives a Facebook app-request dialog in the custom tab and reports the chosen recipients to a
 * GameRequestResultCallback. requestWithChromeTabs packs the caller's parameters and a result
 * receiver into a bundle and starts CustomTabMainActivity. That activity builds this controller
 * from the bundle and opens getUrl. When a redirect to the callback URL comes back, it is parsed
 * into a recipient list or an error. The result is sent through the parcelled receiver, which runs
 * the callback on the main thread. handledRedirect is the shared flag that stops dismiss from
 * adding a cancellation after a real result.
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
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameRequestController implements WebViewController {

    private final String requestUrl;
    private final String callbackUrl;
    /**
     * Held weakly so the controller doesn't keep the activity alive; close does nothing once the
     * activity is gone.
     */
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

    private final boolean notInGame;
    private String title;
    private String message;
    private final ArrayList<String> to = new ArrayList<>();
    /**
     * Set once the callback redirect is processed, after which dismiss sends nothing.
     */
    private boolean handledRedirect;

    @Nullable
    private final String browserPackage;
    private final ResultReceiver resultReceiver;
    /**
     * Appended unencoded, and only when notInGame is true.
     */
    private final String filters = "app_non_users";

    /**
     * Reads the keys written by createGameRequestIntent or saveStateToBundle. Title and message
     * default to "", and the recipient list stays empty when FRIENDS is absent. An application
     * context must be available for the callback URL.
     */
    GameRequestController(@NonNull WebViewInterface wvi, @NonNull Bundle extras) {

        webViewFragmentWeakReference = new WeakReference<>(wvi);

        browserPackage = extras.getString("browser_package");

        Context context = MRGService.getAppContext();
        callbackUrl = FacebookUtils.getActionViewUrl(context.getPackageName());
        MRGSLog.vp("MRGSFacebook GameRequestController callbackUrl: " + callbackUrl);
        String appID = extras.getString("facebook_app_id");
        requestUrl = "https://m.facebook.com/dialog/" + String.format(
                Locale.US, "apprequests?app_id=%s&redirect_uri=%s",
                appID,
                Utility.encodeUrl(callbackUrl));
        MRGSLog.vp("MRGSFacebook GameRequestController requestUrl: " + requestUrl);
        resultReceiver = extras.getParcelable("RESULT_RECEIVER_KEY");
        notInGame = extras.getBoolean("NOT_IN_GAME");
        setMessage(extras.getString("MESSAGE", ""));
        setTitle(extras.getString("TITLE", ""));
        setFriendsList(extras.getStringArrayList("FRIENDS"));
    }

    /**
     * Returns right after starting the activity. The callback fires later on the main thread,
     * through onError for a cancellation or failure and through onSuccess with the recipient ids
     * otherwise.
     */
    public static void requestWithChromeTabs(@NonNull Activity activity,
                                             String facebookAppId, String title, String message, boolean notInGame,
                                             List<String> friendsIds,
                                             @NonNull String browserPackage,
                                             final MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.vp("MRGSFacebook requestWithChromeTabs");
        Intent intent = createGameRequestIntent(activity, facebookAppId, title, message, notInGame,
                friendsIds, browserPackage, callback);
        startActivitySafely(activity, intent);
    }

    @NonNull
    private static Intent createGameRequestIntent(Activity activity, String facebookAppId, String title, String message, boolean notInGame, List<String> friendsIds, @NonNull String browserPackage, MRGSSocial.GameRequestResultCallback callback) {

        Bundle extras = new Bundle();
        // The receiver is parcelled into the bundle so that the controller inside
        // CustomTabMainActivity can reach this callback.
        extras.putParcelable("RESULT_RECEIVER_KEY", new GameRequestResultReceiver(callback));
        extras.putString("DIALOG_TYPE", "REQUEST");

        extras.putString("facebook_app_id", facebookAppId);
        extras.putString("TITLE", title);
        extras.putString("MESSAGE", message);
        extras.putBoolean("NOT_IN_GAME", notInGame);

        extras.putString("browser_package", browserPackage);
        // A null or empty list is left out, so the request then names no recipients.
        if (friendsIds != null && !friendsIds.isEmpty()) {
            extras.putStringArrayList("FRIENDS", new ArrayList<>(friendsIds));
        }
        return CustomTabMainActivity.newIntent(activity, extras);
    }

    /**
     * Null leaves the current list unchanged; a non-null list replaces it entirely.
     */
    public void setFriendsList(List<String> friendsIds) {
        if (friendsIds != null) {
            to.clear();
            to.addAll(friendsIds);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // URLs outside the callback prefix are not handled and return the current flag, which is
        // false before the first redirect and true after it.
        if (url.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> res = tryParseResponse(url);
            sendResultToReceiver(res.first, res.second);
            handledRedirect = true;
            close();
        }
        return handledRedirect;
    }

    @Override
    public String getUrl() {
        // Built fresh on each call from the current fields. For title "Hi" and ids a and b it adds
        // &title= with the encoded "Hi", then &to= with the encoded "a,b". An empty title, empty
        // message or empty list adds nothing.
        StringBuilder url = new StringBuilder(requestUrl);
        if (MRGSStringUtils.isNotEmpty(title)) {
            url.append("&title=");
            url.append(Utility.encodeUrl(title));
        }
        if (MRGSStringUtils.isNotEmpty(message)) {
            url.append("&message=");
            url.append(Utility.encodeUrl(message));
        }
        if (!to.isEmpty()) {
            String commaSeparated = MRGSStringUtils.join(to, ",");
            url.append("&to=");
            url.append(Utility.encodeUrl(commaSeparated));
        }
        if (notInGame) {
            url.append("&filters=");
            url.append(filters);
        }
        return url.toString();
    }

    private void close() {
        WebViewInterface wvi = webViewFragmentWeakReference.get();
        if (wvi != null) {
            wvi.dismiss();
        }
    }


    /**
     * Reports a cancellation only if no redirect result has been sent, so the caller gets exactly
     * one outcome.
     */
    @Override
    public void dismiss() {
        if (!handledRedirect) {
            sendResultToReceiver(null, AuthErrors.canceled());
        }
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putParcelable("RESULT_RECEIVER_KEY", resultReceiver);
        // "REQUEST" matches neither "LOGIN" nor "SHARE", so createController rebuilds this class.
        bundle.putString("DIALOG_TYPE", "REQUEST");
        bundle.putBoolean("NOT_IN_GAME", notInGame);
        bundle.putString("MESSAGE", message);
        bundle.putString("TITLE", title);
        bundle.putString("browser_package", browserPackage);
        bundle.putStringArrayList("FRIENDS", to);
    }

    @Nullable
    @Override
    public String getCustomTabPackage() {
        return browserPackage;
    }

    /**
     * Exactly one side of the pair is non-null. A "to" list means success. Otherwise a non-empty
     * error_message is URL-decoded into an API error, and with neither present the result is a
     * generic API error.
     */
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        Bundle response = Utility.parseResponseUri(url);
        ArrayList<String> to = response.getStringArrayList("to");
        if (to != null) {
            return new MRGSPair<>(to, null);
        }
        String error = response.getString("error_message", "");
        if (!MRGSStringUtils.isEmpty(error)) {
            return new MRGSPair<>(null, AuthErrors.apiError(Utility.decodeUrl(error)));
        }
        return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
    }

    private void sendResultToReceiver(ArrayList<String> to, MRGSError error) {
        Bundle data = new Bundle();
        if (error != null) {
            data.putParcelable("RESPONSE_ERROR", error);
        }
        if (to != null) {
            data.putStringArrayList("RESPONSE_KEY", to);
        }
        // Code 1233123 is the only code the receiver acts on; a bundle without an error key is
        // read as success.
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

    /**
     * Its handler is bound to the main looper, so the callback runs on the main thread whichever
     * thread sent the result.
     */
    private static class GameRequestResultReceiver extends ResultReceiver {

        private final MRGSSocial.GameRequestResultCallback callback;

        GameRequestResultReceiver(MRGSSocial.GameRequestResultCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1233123) {
                MRGSError error = resultData.getParcelable("RESPONSE_ERROR");
                // An error takes priority; otherwise the recipient list goes to onSuccess.
                if (error != null) {
                    callback.onError(error);
                } else {
                    ArrayList<String> to = resultData.getStringArrayList("RESPONSE_KEY");
                    callback.onSuccess(to);
                }
            }
        }
    }

}
