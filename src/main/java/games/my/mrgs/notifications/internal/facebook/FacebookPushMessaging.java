/*
 * Provides push messaging for the Facebook cloud environment. initialize sets up the cloud login
 * handler with up to three timed attempts, and getToken reports the current Facebook user id as
 * the push token.
 */
package games.my.mrgs.notifications.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookPushMessaging implements PushMessaging {

    private static final String TAG = "FacebookPushMessaging";
    /**
     * Counts failed attempts and is shared between calls; because initialize is synchronized,
     * concurrent calls run one after another.
     */
    private int currentTry = 0;

    @Override
    public synchronized void initialize(@NonNull Context context) {
        MRGSLog.function();
        // The loop is skipped when already running in the cloud. The delay is 60, 120, then 180
        // for tries 0, 1 and 2.
        while(!CloudGameLoginHandler.isRunningInCloud() && (currentTry < 3)) {
            // Timeout starts at 60 and grows by 60 with each failed attempt
            int delay = 60 + 60 * currentTry;
            try {
                CloudGameLoginHandler.init(context, delay);
            } catch (FacebookException e) {
                currentTry += 1;
                if (currentTry < 3) {
                    continue;
                }
                MRGSLog.d(TAG + " initialize failed: " + e);
                // Resetting the counter gives a later initialize call three fresh attempts.
                currentTry = 0;
                break;
            }
        }
    }

    @Override
    public void getToken(@NonNull Consumer<PushTokenInfo> callback) {
        MRGSLog.function();
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // The callback receives null when there is no token, when the token has expired or
            // when the user id is empty; otherwise the user id becomes the token under the
            // "facebook.gaming" type.
            if (accessToken == null || accessToken.isExpired() || MRGSStringUtils.isEmpty(accessToken.getUserId())) {
                MRGSLog.d(TAG + " getToken(), failed: token is null or expired");
                callback.accept(null);
                return;
            }
            PushTokenInfo tokenInfo = new PushTokenInfo("facebook.gaming", accessToken.getUserId());
            callback.accept(tokenInfo);
        } catch (Throwable e) {
            MRGSLog.d(TAG + " getToken(), failed: " + e);
            // Any exception also results in a null token being passed to the callback.
            callback.accept(null);
        }
    }
}
