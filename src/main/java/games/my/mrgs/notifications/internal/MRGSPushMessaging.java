/*
 * Process-wide facade that picks a push backend by platform and forwards initialize and getToken
 * to it unchanged. init must run before getInstance, which returns null until then. The second
 * init overload lets a caller supply the backend directly, and each init call replaces the
 * previous instance.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.notifications.internal.facebook.FacebookPushMessaging;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSPushMessaging implements PushMessaging {

    private final static String TAG = MRGSPushMessaging.class.getSimpleName();
    
    private static MRGSPushMessaging instance;

    @NonNull
    private final PushMessaging pushMessaging;

    private MRGSPushMessaging(@NonNull PushMessaging pushMessaging) {
        this.pushMessaging = pushMessaging;
    }

    @NonNull
    public static PushMessaging getInstance() {
        return instance;
    }

    public static void init(@NonNull MRGSPlatform platform) {
        MRGSLog.function();
        // The backend is chosen once here; later platform changes take effect only through another
        // init.
        instance = new MRGSPushMessaging(createInstance(platform));
    }

    public static void init(@NonNull PushMessaging pushMessaging) {
        MRGSLog.function();
        instance = new MRGSPushMessaging(pushMessaging);
    }
    
    @NonNull
    private static PushMessaging createInstance(@NonNull MRGSPlatform platform) {
        // HUAWEI selects Huawei, FACEBOOK_CLOUD selects Facebook, and any other platform selects
        // Google. Building a backend whose library is absent throws, for example
        // NoClassDefFoundError, which is caught as Throwable so that the fake backend is returned
        // instead.
        try {
            if (platform == MRGSPlatform.HUAWEI) {
                return new HuaweiPushMessaging();
            } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
                return new FacebookPushMessaging();
            } else {
                return new GooglePushMessaging();
            }
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " createInstance, failed: " + e);
            // if push notification library was not installed
            return new FakePushMessaging();
        }
    }

    @Override
    public void initialize(@NonNull Context context) {
        pushMessaging.initialize(context);
    }

    @Override
    public void getToken(@NonNull final Consumer<PushTokenInfo> consumer) {
        pushMessaging.getToken(consumer);
    }
}
