/*
 * Builds one support-auth call and reports its outcome at most once. The constructor fixes the GET
 * action and the required POST fields, and the setters add optional POST fields. enqueue stores
 * the callback, registers this object as the delegate for the action, then buffers it for sending.
 * uploadFinished or uploadFailed ignores answers whose POST body differs from this one, then on
 * the UI thread gives the callback a parsed Auth or an IOException and disposes.
 */
package games.my.mrgs.support.internal.api.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.api.data.Auth;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AuthRequest extends MRGSRequest implements MRGSTransferManager.MRGSTransferManagerDelegate, Disposable {
    private static final String TAG = AuthRequest.class.getSimpleName();

    /**
     * dispose may run on any thread, and the UI-thread runnables read this flag, so it is
     * volatile.
     */
    private volatile boolean isDisposed = false;

    @Nullable
    private Callback<Auth> callback;

    /**
     * This constructor is package-private, so newRequest is the public way to create a request.
     * The action value matches the key that enqueue and dispose register under.
     */
    AuthRequest(@NonNull String projectId, @NonNull String userId) {
        mGet.addObject("action", "my_games_support_auth");

        mPost.addObject("project_id", projectId);
        mPost.addObject("user_id", userId);
    }

    @NonNull
    public static AuthRequest newRequest(@NonNull String projectId, @NonNull String userId) {
        return new AuthRequest(projectId, userId);
    }

    /**
     * Like every optional setter below, this adds the field only when the value is non-empty, so
     * null or an empty string leaves the key out of the POST body.
     */
    public void setDeviceId(@Nullable String deviceId) {
        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            mPost.addObject("device_id", deviceId);
        }
    }

    public void setIdfa(@Nullable String idfa) {
        if (MRGSStringUtils.isNotEmpty(idfa)) {
            mPost.addObject("idfa", idfa);
        }
    }

    public void setIdfv(@Nullable String idfv) {
        if (MRGSStringUtils.isNotEmpty(idfv)) {
            mPost.addObject("idfv", idfv);
        }
    }

    public void setLocale(@Nullable String locale) {
        if (MRGSStringUtils.isNotEmpty(locale)) {
            mPost.addObject("locale", locale);
        }
    }

    public void setLanguage(@Nullable String language) {
        if (MRGSStringUtils.isNotEmpty(language)) {
            mPost.addObject( "lang", language);
        }
    }

    public void setTheme(@NonNull String theme) {
        if (MRGSStringUtils.isNotEmpty(theme)) {
            mPost.addObject("theme", theme);
        }
    }

    public void setExtraParams(@Nullable String extraParams) {
        if (MRGSStringUtils.isNotEmpty(extraParams)) {
            mPost.addObject("extra_params", extraParams);
        }
    }

    /**
     * An empty list leaves the key out, and a non-empty list goes into the body as given.
     */
    public void setSocialCredentials(@NonNull List<MRGSMap> authenticatedNetworks) {
        if (!authenticatedNetworks.isEmpty()) {
            mPost.addObject("authenticatedNetworks", authenticatedNetworks);
        }
    }

    /**
     * The delegate is registered before the request is buffered. The returned Disposable lets the
     * caller stop delivery.
     */
    public Disposable enqueue(@Nullable Callback<Auth> callback) {
        this.callback = callback;
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("my_games_support_auth", this);

        MRGSTransferManager.addToSendingBuffer(this);
        return this;
    }

    @Override
    public void uploadFinished(String transferAction, MRGSMap answer) {
        // Every request of this action hears every answer: only the answer to its own body counts.
        if (answer != null && !mPost.equals(answer.get("POST"))) {
            return;
        }
        // This is reached when answer is null or carries this request's body. Parsing runs on the
        // calling thread, and only delivery moves to the UI thread.
        final Response<Auth> response = parseResponse(transferAction);

        MRGSThreadUtil.runOnUiThread(() -> {
            // If the caller has already disposed the request, or an earlier delivery has, this
            // result is dropped.
            if (isDisposed) {
                return;
            }

            Callback<Auth> callback = this.callback;
            if (callback != null) {
                callback.onResponse(response);
            }

            // This unregisters the delegate, so later answers for the same action no longer reach
            // this instance.
            dispose();
        });
    }

    @NonNull
    private Response<Auth> parseResponse(@Nullable String transferAction) {
        try {
            MRGSMap map = MRGSJson.mapWithString(transferAction);

            return Response.success(parseData((MRGSMap) map.get("response", new MRGSMap())));
        } catch (Throwable throwable) {
            MRGSLog.error(TAG, throwable);
        }

        return Response.success(null);
    }

    @Nullable
    private Auth parseData(@Nullable MRGSMap data) {
        if (data == null) {
            return null;
        }

        return new Auth(new JSONObject(data));
    }

    @Override
    public void uploadFailed(MRGSMap answer, String errorMessage, MRGSMap response) {
        // The match uses the third argument's POST. A null response is not filtered, so the
        // failure is treated as this request's.
        if (response != null && !mPost.equals(response.get("POST"))) {
            return;
        }
        MRGSThreadUtil.runOnUiThread(() -> {
            if (isDisposed) {
                return;
            }

            Callback<Auth> callback = this.callback;
            if (callback != null) {
                callback.onFailure(new IOException(errorMessage));
            }

            dispose();
        });
    }

    @Override
    public void dispose() {
        // Calls after the first do nothing.
        if (!isDisposed) {
            isDisposed = true;
            callback = null;
            ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("my_games_support_auth", this);
        }
    }
}
