/*
 * Abstract entry point to the SDK. getInstance lazily builds one MRGServiceImpl with
 * double-checked locking. The static service overloads fill in null modules or delegate and
 * forward to MRGServiceImpl.service. The other static helpers cast the singleton to MRGServiceImpl
 * to reach its internal methods, which works because getInstance only ever creates that class.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
abstract public class MRGService {

    private static volatile MRGService instance = null;

    @NonNull
    public static MRGService getInstance() {
        MRGService localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGServiceImpl();
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public abstract int getServerTime();

    // Id-and-key overload; it forwards with no server-data delegate.
    public static void service(@NonNull Context context, @NonNull String id, @NonNull String key) {
        service(context, id, key, null);
    }

    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String apiKey, @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, appId, apiKey, delegate);
    }

    // Params-based overloads chain down, adding null modules and then a null delegate, until the
    // four-argument form forwards to MRGServiceImpl.
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params) {
        service(context, params, null);
    }

    public static void service(@NonNull Context context, @NonNull MRGServiceParams params, @Nullable List<MRGSModuleParams> modules) {
        service(context, params, modules, null);
    }

    public static void service(@NonNull Context context, @NonNull MRGServiceParams params, @Nullable List<MRGSModuleParams> modules, @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, params, modules, delegate);
    }

    public static Context getAppContext() {
        // The cast holds because getInstance only ever creates an MRGServiceImpl.
        return ((MRGServiceImpl)MRGService.getInstance()).getContext();
    }

    // Forwards an activity result to the implementation's internal handler.
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        ((MRGServiceImpl)MRGService.getInstance()).onActivityResultInternal(activity, requestCode, resultCode, intent);
    }

    public abstract void setHost(@Nullable String host);

    public static void mmCookieSend(String[] cookies) {
        ((MRGServiceImpl)MRGService.getInstance()).mmCookieSendInertanl(cookies);
    }

    public abstract void checkIntegration();
    // Overload that takes a callback for the integration-check result; the callback may be null.
    public abstract void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> callback);

    @Nullable
    public abstract Activity getCurrentActivity();

    public abstract boolean isInitialized();
    public abstract boolean isCrashReportEnabled();
    public abstract boolean isTestDevice();
    public abstract boolean isDebuggable();
    public abstract boolean isAppActive();
}
