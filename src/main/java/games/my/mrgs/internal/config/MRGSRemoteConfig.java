/*
 * Exposes one process-wide remote-config object, created lazily as a RemoteConfigImpl, through
 * which callers read the latest config and register update listeners.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class MRGSRemoteConfig {

    public static final String TAG = "MRGSRemoteConfig";
    private static volatile MRGSRemoteConfig instance = null;

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        MRGSRemoteConfig local = instance;
        if (local == null) {
            synchronized (MRGSRemoteConfig.class) {
                local = instance;
                if (local == null) {
                    local = new RemoteConfigImpl();
                    instance = local;
                }
            }
        }
        return local;
    }

    @Nullable
    public abstract MRGSConfig getLatestConfig();

    public abstract void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }
}
