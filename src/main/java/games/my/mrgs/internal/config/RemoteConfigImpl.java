/*
 * Keeps the current remote config, loading it lazily from RemoteConfigStorage and replacing it
 * when a server reply arrives through the transfer-manager callbacks. updateConfig asks the
 * service API for a config. A reply that reaches uploadFinished is parsed, held in memory, saved
 * to disk and then handed to each registered listener. Replies with no action are dropped without
 * a trace, and other bad replies only produce a log line through uploadFailed.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote config class
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Null until it is read from disk or set from a reply; setConfig writes it under the instance
     * lock.
     */
    @Nullable
    private MRGSConfig config = null;
    private final RemoteConfigStorage storage = new RemoteConfigStorage();
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();
    /**
     * Sent with each config request; it stays false unless setMobTrackingEnabled is called first.
     */
    private boolean isMobTrackingEnabled = false;

    RemoteConfigImpl() {
    }

    @Override
    @Nullable
    public MRGSConfig getLatestConfig() {
        MRGSConfig tmp = config;

        if (tmp == null) {
            synchronized (this) {
                tmp = config;
                if (tmp == null) {
                    // A null read is not remembered, so each call keeps trying the file until a
                    // config exists.
                    tmp = storage.read();
                    config = tmp;
                }
            }
        }

        return tmp;
    }

    public void setMobTrackingEnabled(boolean enabled) {
        isMobTrackingEnabled = enabled;
    }

    /**
     * Adds a listener notified whenever a new {@link MRGSConfig} is received.
     * Null listeners are ignored.
     *
     * @param onUpdateConfigListener object for callback
     */
    @Override
    public void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener onUpdateConfigListener) {
        if (onUpdateConfigListener != null) {
            listeners.add(onUpdateConfigListener);
        }
    }

    /**
     * Sends request to server to update {@link MRGSRemoteConfig} settings
     */
    public void updateConfig() {
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }

    private void setConfig(@NonNull MRGSConfig config) {

        // Storing, saving and notifying under one lock means two replies handled at the same time
        // cannot interleave their disk writes or callbacks; listeners run while the lock is held.
        synchronized (this) {
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

    private void saveConfig() {
        MRGSConfig config = this.config;
        if (config != null) {
            storage.write(config);
        }
    }

    private void notifyUpdate() {
        if (config != null) {
            // Iterates over a copy, so a listener that registers another listener during its
            // callback does not break the loop.
            for (OnUpdateConfigListener listener : new ArrayList<>(listeners)) {
                listener.onConfigUpdated(config);
            }
        }
    }

    //========================================================================//
    //================== MRGSTransferDelegate Methods ==================================//
    //========================================================================//

    /**
     * Handles result for request from server.
     * Responses without an action are ignored.
     *
     * @param data   - of request
     * @param params - additional params
     */
    @Override
    public void uploadFinished(String data, MRGSMap params) {

        String errorMessage = null;

        MRGSMap bodyMap = MRGSJson.mapWithString(data);

        // The do/while(false) block lets each failed check break out to the single uploadFailed
        // call below, while the early returns skip that call.
        do {
            // A body that does not parse, or that lacks an action, returns without calling
            // uploadFailed, so nothing is logged.
            if (bodyMap == null) {
                return;
            }

            if (bodyMap.valueForKey("action") == null) {
                return;
            }

            if (!bodyMap.containsKey("response")) {
                errorMessage = "response is null";
                break;
            }
            MRGSMap responseMap = (MRGSMap) bodyMap.get("response");

            // An empty response map is rejected with the same message as a missing one.
            if (responseMap == null || responseMap.isEmpty()) {
                errorMessage = "response is null";
                break;
            }

            MRGSConfig config;
            try {
                // Turns the map back into JSON text so that MRGSConfig parses it the same way it
                // parses the stored file.
                config = MRGSConfig.from(new JSONObject(responseMap.asJsonString()));
            } catch (JSONException e) {
                errorMessage = e.getMessage();
                break;
            }

            setConfig(config);
            MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
            return;

        } while (false);

        uploadFailed(null, errorMessage, params);
    }

    /**
     * Handler for error request from server.
     *
     * @param key          identifier of request
     * @param errorMessage message with error description
     * @param params       additional params
     */
    @Override
    public void uploadFailed(MRGSMap key, String errorMessage, MRGSMap params) {
        // Only logs; the current config stays as it was, and no listener hears of the failure.
        MRGSLog.vp(TAG + " update config, failed: " + errorMessage);
    }
}
