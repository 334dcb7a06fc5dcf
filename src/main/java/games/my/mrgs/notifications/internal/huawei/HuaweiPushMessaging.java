/*
 * Supplies Huawei push tokens through the PushMessaging contract. initialize stores the context
 * and turns on automatic HMS token initialization, and getToken later reads the token with that
 * stored context and hands it to the callback before returning.
 */
package games.my.mrgs.notifications.internal.huawei;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HuaweiPushMessaging implements PushMessaging {

    private static final String TAG = HuaweiPushMessaging.class.getSimpleName();

    @NonNull
    private Context context;

    @Override
    public void initialize(@NonNull final Context context) {
        MRGSLog.function();
        this.context = context;
        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }

    @Override
    public void getToken(@NonNull final Consumer<PushTokenInfo> tokenCallback) {
        MRGSLog.function();
        // An empty or null token gives the callback null, and any other value gives a
        // PushTokenInfo tagged "huawei".
        String huaweiToken = HmsInstanceId.getInstance(context).getToken();
        MRGSLog.d(TAG + " getToken(), " + huaweiToken);
        PushTokenInfo result = null;
        if (MRGSStringUtils.isNotEmpty(huaweiToken)) {
            result = new PushTokenInfo("huawei", huaweiToken);
        }
        tokenCallback.accept(result);
    }
}
