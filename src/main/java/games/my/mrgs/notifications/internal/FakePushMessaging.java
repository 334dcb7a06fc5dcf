/*
 * Fallback used when no real push backend can be created: initialize only logs, and getToken logs
 * and passes null to the consumer at once, so callers must accept a null PushTokenInfo.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

/**<b>RestrictTo</b> It's internal class of SDK*/
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FakePushMessaging implements PushMessaging {

    private static final String TAG = FakePushMessaging.class.getSimpleName();
    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.d(TAG + " initialize(context), failed: push notification was not installed");
    }

    @Override
    public void getToken(@NonNull final Consumer<PushTokenInfo> consumer) {
        MRGSLog.function();
        MRGSLog.d(TAG + " getToken(), failed: push notification was not installed");
        consumer.accept(null);
    }
}
