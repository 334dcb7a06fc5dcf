/*
 * Drives a web-view share dialog and turns its redirect into a result for a ResultReceiver. The
 * constructor reads the app ID and the receiver from a bundle, then builds both the dialog URL and
 * the redirect prefix. The web view loads getUrl and passes each navigation to
 * shouldOverrideUrlLoading. A navigation that starts with the redirect prefix is parsed for a "to"
 * list and sent to the receiver; the resultSent flag then stops dismiss from also sending a cancel
 * error.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShareController implements WebViewController {

    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

    /**
     * Redirect prefix; any navigation that starts with it ends the dialog.
     */
    private final String callbackUrl;
    private final String requestUrl;
    private final ResultReceiver resultReceiver;
    /**
     * Stays false until a parsed result has been sent, and while it is false dismiss reports a
     * cancel error.
     */
    private boolean resultSent;

    ShareController(@NonNull WebViewInterface webViewFragment,
                    @NonNull Bundle data) {
        this.webViewFragmentWeakReference = new WeakReference<>(webViewFragment);

        final String applicationId = data.getString("facebook_app_id");
        callbackUrl = FacebookUtils.getRedirectUrl(applicationId);

        // The redirect URI and the link are URL-encoded because they sit inside query values, and
        // Locale.US keeps the formatting independent of the device locale.
        requestUrl = "https://m.facebook.com/dialog/" +
                String.format(Locale.US, "send?app_id=%s&redirect_uri=%s&display=popup&link=%s", applicationId, Utility.encodeUrl(callbackUrl), Utility.encodeUrl("https://share.example"));

        // Read under the same key that saveStateToBundle writes, so a controller rebuilt from
        // saved state reports to the same receiver.
        resultReceiver = data.getParcelable("RESULT_RECEIVER_KEY");
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // This is a prefix match, so the redirect URL with a query appended (callbackUrl plus
        // "?to=...") is intercepted, and returning true tells the web view not to load it. Any
        // other URL returns false and loads normally.
        if (url.startsWith(callbackUrl)) {
            final MRGSPair<ArrayList<String>, MRGSError> result = tryParseResponse(url);
            sendResultToReceiver(result.first, result.second);
            resultSent = true;
            // dismiss() sends a cancel error only when no real result has been sent yet.
            dismiss();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getUrl() {
        return new StringBuilder(requestUrl).toString();
    }

    @Override
    public void dismiss() {
        if (!resultSent) {
            sendResultToReceiver(null, AuthErrors.canceled());
        }
    }

    @Override
    public void saveStateToBundle(Bundle out) {
        out.putParcelable("RESULT_RECEIVER_KEY", resultReceiver);
        out.putString("DIALOG_TYPE", "SHARE");
    }

    @Nullable
    @Override
    public String getCustomTabPackage() {
        return null;
    }

    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String responseUrl) {
        // Receivers come from the "to" list of the parsed redirect query. When that list is absent
        // the pair carries an API error instead, so exactly one side of the pair is non-null.
        ArrayList<String> receivers = Utility.parseResponseUri(responseUrl).getStringArrayList("to");
        if (receivers != null) {
            return new MRGSPair<>(receivers, null);
        } else {
            return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
        }
    }

    /**
     * The error and the list go in under separate keys, and a key is left out when its value is
     * null.
     */
    private void sendResultToReceiver(ArrayList<String> response, MRGSError error) {
        Bundle resultData = new Bundle();
        if (error != null) {
            resultData.putParcelable("RESPONSE_ERROR", error);
        }
        if (response != null) {
            resultData.putStringArrayList("RESPONSE_KEY", response);
        }
        // This result code must match the one ShareResultReceiver checks, or the bundle is ignored
        // there.
        resultReceiver.send(1233123, resultData);
    }

    /**
     * Maps the receiver bundle to a ShareCallback: any error leads to onError, otherwise
     * onSuccess. The user list is not passed on.
     */
    private static class ShareResultReceiver extends ResultReceiver {
        private MRGSSocial.ShareCallback callback;

        protected ShareResultReceiver() {
            // With a null Handler, send calls onReceiveResult directly on the calling thread.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1233123) {
                final MRGSError error = resultData.getParcelable("RESPONSE_ERROR");
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }
    }

}
