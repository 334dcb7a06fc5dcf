/*
 * Bridges Firebase Cloud Messaging into the PushMessaging contract. initialize sets up the default
 * Firebase app from the given context, and getToken asks Firebase for the device token
 * asynchronously and wraps it as a PushTokenInfo tagged "google".
 */
package games.my.mrgs.notifications.internal.google;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GooglePushMessaging implements PushMessaging {

    private static final String TAG = GooglePushMessaging.class.getSimpleName();

    @Override
    public void initialize(@NonNull final Context context) {
        MRGSLog.function();
        // Has to run before getToken so that FirebaseMessaging.getInstance finds a default
        // Firebase app to attach to.
        FirebaseApp.initializeApp(context);
    }

    @Override
    public void getToken(@NonNull final Consumer<PushTokenInfo> tokenCallback) {
        MRGSLog.function();
        // The callback runs when the task completes, not inside this call. It receives null when
        // the task fails or the token is empty, and a PushTokenInfo otherwise.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Exception exception = task.getException();
                MRGSLog.d(TAG + " getToken() failed, cause: " + exception);
                tokenCallback.accept(null);
                return;
            }

            String fcmToken = task.getResult();
            MRGSLog.d(TAG + " getToken(), " + fcmToken);
            PushTokenInfo result = null;
            if (MRGSStringUtils.isNotEmpty(fcmToken)) {
                result = new PushTokenInfo("google", fcmToken);
            }
            tokenCallback.accept(result);
        });
    }
}
