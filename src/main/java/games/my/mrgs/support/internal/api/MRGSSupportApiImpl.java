package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.data.Auth;
import games.my.mrgs.support.internal.api.requests.AuthRequest;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account deletion goes through the TransferManager to the MRGS api host, so its answer reaches the
 * (support_)deleteProfile and (support_)cancelProfileDeletion delegates; the session goes through
 * the my_games_support_auth action; the ticket count is asked of the support host directly.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSSupportApiImpl implements MRGSSupportApi {
    private static final String TAG = "MRGSSupportApiImpl";

    @NonNull
    private final String appId;
    @NonNull
    private final MRGSHost host;
    @NonNull
    private final SupportHost supportHost;
    @NonNull
    private final RestClient restClient;

    public MRGSSupportApiImpl(@NonNull String appId, @NonNull MRGSHost host, @NonNull SupportHost supportHost, @NonNull RestClient restClient) {
        this.appId = appId;
        this.host = host;
        this.supportHost = supportHost;
        this.restClient = restClient;
    }

    @Override
    public void deleteProfile(@NonNull String userId, @NonNull String openUDID) {
        try {
            JSONObject body = new JSONObject()
                    .put("userId", userId)
                    .put("deviceId", openUDID);
            send(host.deleteProfile(appId), body);
        } catch (JSONException e) {
            MRGSLog.error(TAG + "#deleteProfile, exception: " + e);
        }
    }

    @Override
    public void cancelProfileDeletion(@NonNull String userId, long ticketId) {
        try {
            JSONObject body = new JSONObject()
                    .put("userId", userId)
                    .put("ticketId", ticketId);
            send(host.cancelProfileDeletion(appId), body);
        } catch (JSONException e) {
            MRGSLog.error(TAG + "#cancelProfileDeletion, exception: " + e);
        }
    }

    private void send(@NonNull String url, @NonNull JSONObject body) {
        TransferManager.sendNow(new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .build());
    }

    @NonNull
    @Override
    public Disposable auth(@NonNull String userId, @Nullable MRGSMyGamesSupportWidgetConfig config,
                           @NonNull List<MRGSMap> credentials, @NonNull Callback<Auth> callback) {
        AuthRequest request = AuthRequest.newRequest(appId, userId);
        request.setIdfa(DeviceUtils.getAdvertisingId());
        request.setIdfv(DeviceUtils.getVendorId());
        request.setLocale(Locale.getDefault().toString());
        request.setLanguage(config != null && config.getLanguage() != null ? config.getLanguage() : MRGSDevice.getInstance().getLanguage());
        if (config != null) {
            request.setTheme(config.getTheme().themeName);
            request.setExtraParams(config.getExtraParameters());
            for (games.my.mrgs.support.MRGSMyGamesSupport.Credential credential : config.getCredentials()) {
                credentials.add(credential.toMRGSMap());
            }
        }
        request.setSocialCredentials(credentials);
        CallDisposable disposable = new CallDisposable() {
            @Override
            public synchronized void dispose() {
                super.dispose();
                request.dispose();
            }
        };
        // The device id comes later: a request disposed by then is never sent, so no answer of
        // the same action reaches its callback.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            synchronized (disposable) {
                if (!disposable.isDisposed) {
                    request.setDeviceId(openUDID);
                    request.enqueue(callback);
                }
            }
        });
        return disposable;
    }

    @NonNull
    @Override
    public Disposable unreadTickets(@NonNull Auth auth, @NonNull Callback<Integer> callback) {
        HttpRequest request = new HttpRequest.Builder()
                .url(supportHost.getUnreadTicketsUrl())
                .addHeader("Authorization", "Bearer " + auth.getToken())
                .get()
                .build();
        CallDisposable disposable = new CallDisposable();
        restClient.newCall(request).enqueue(new games.my.mrgs.internal.api.Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                if (disposable.isDisposed) {
                    return;
                }
                if (!response.isSuccessful()) {
                    callback.onFailure(new IOException("Unread tickets: " + response.code() + " " + response.message()));
                    return;
                }
                try {
                    callback.onResponse(Response.success(new JSONObject(response.body()).getInt("unread")));
                } catch (JSONException e) {
                    callback.onFailure(new IOException("Unread tickets: " + e.getMessage(), e));
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (!disposable.isDisposed) {
                    callback.onFailure(e);
                }
            }
        });
        return disposable;
    }

    private static class CallDisposable implements Disposable {
        volatile boolean isDisposed;

        @Override
        public void dispose() {
            isDisposed = true;
        }
    }
}
