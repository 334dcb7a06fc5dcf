/*
 * Blocking CoppaApi implementation over the shared RestClient. Each call builds a JSON POST to a
 * URL made from the host and the app id, runs it synchronously on the caller's thread and unwraps
 * the "response" field. The RestClient is created lazily on first use, from the app id and secret
 * providers. Any failure along the way, including a missing id or secret, arrives at the callback
 * as an Exception instead of being thrown.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.HttpTimeout;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.internal.functions.Provider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaApiImpl implements CoppaApi {

    /**
     * 10000 ms, used as the request timeout for both calls.
     */
    private static long TIMEOUT_10_SECONDS = 10000;

    /**
     * Filled lazily by getRestClient; stays null until the first request.
     */
    private RestClient restClient;

    private final Provider<String> appIdProvider;

    private final Provider<String> appSecretProvider;

    private final MRGSHost host;

    public CoppaApiImpl(@NonNull Provider<String> appIdProvider,
                        @NonNull Provider<String> appSecretProvider,
                        @NonNull MRGSHost host) {
        this.appIdProvider = appIdProvider;
        this.appSecretProvider = appSecretProvider;
        this.host = host;
    }

    /**
     * Double-checked creation: the unlocked read skips locking once a client exists, and the
     * second read under the lock stops two threads from both building one.
     */
    private RestClient getRestClient() throws IllegalArgumentException {
        RestClient client = restClient;
        if (client == null) {
            synchronized (this) {
                client = restClient;
                if (client == null) {
                    client = createRestClient();
                    restClient = client;
                }
            }
        }

        return client;
    }

    /**
     * Both the id and the secret are read at this point, so they only have to be available by the
     * first request, not at construction time.
     */
    private RestClient createRestClient() throws IllegalArgumentException {
        String appId = appIdProvider.get();
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("App id cannot be null or empty");
        }

        String appSecret = appSecretProvider.get();
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("App secret cannot be null or empty");
        }

        AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);

        // The interceptors are added in this order: retry, host swap, then auth header.
        return new RestClient.Builder()
                .addInterceptor(new RetryRequestInterceptor())
                .addInterceptor(new HostSwapInterceptor())
                .addInterceptor(new AuthHeaderProvider(authCenter))
                .build();
    }

    @Override
    public void createEmail(@NonNull String email, @NonNull String lang, @NonNull Callback<JSONObject> callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("email", email);
            request.put("lang", lang);

            HttpTimeout.Configuration timeoutConfig = new HttpTimeout.Configuration();
            timeoutConfig.setRequestTimeout(TIMEOUT_10_SECONDS);

            // The URL comes from the app id at call time, and it is built before getRestClient
            // runs.
            HttpRequest httpRequest = new HttpRequest.Builder()
                    .url(host.createEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, request.toString()))
                    .timeoutConfiguration(timeoutConfig.build())
                    .build();

            HttpResponse response = getRestClient()
                    .newCall(httpRequest)
                    .execute();

            // Status, body and "response" checks all throw, so each kind of failure takes the same
            // catch path to onFailure.
            if (!response.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + response.code()
                        + " message: " + response.message());
            }

            String httpBody = response.body();
            if (MRGSStringUtils.isEmpty(httpBody)) {
                throw new IllegalArgumentException("Http body is empty");
            }

            JSONObject jsonObject = new JSONObject(httpBody);
            if (!jsonObject.has("response")) {
                throw new IllegalArgumentException("Response is null");
            }

            // getJSONObject throws if "response" is not an object; that also ends in onFailure.
            jsonObject = jsonObject.getJSONObject("response");
            callback.onSuccess(jsonObject);

        } catch (Throwable e) {
            // The message is copied and the original kept as the cause. An exception thrown by
            // onSuccess itself is caught here as well and reported through onFailure.
            callback.onFailure(new Exception(e.getMessage(), e));
        }
    }

    @Override
    public void checkEmail(@NonNull List<String> tokensList, @NonNull Callback<JSONArray> callback) {
        try {
            JSONObject request = new JSONObject();
            JSONArray tokens = new JSONArray();
            for (String token : tokensList) {
                tokens.put(token);
            }
            // An empty token list still sends "token" as an empty array.
            request.putOpt("token", tokens);

            HttpTimeout.Configuration timeoutConfig = new HttpTimeout.Configuration();
            timeoutConfig.setRequestTimeout(TIMEOUT_10_SECONDS);

            HttpRequest httpRequest = new HttpRequest.Builder()
                    .url(host.checkEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, request.toString()))
                    .timeoutConfiguration(timeoutConfig.build())
                    .build();

            HttpResponse response = getRestClient()
                    .newCall(httpRequest)
                    .execute();

            if (!response.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + response.code()
                        + " message: " + response.message());
            }

            String httpBody = response.body();
            if (MRGSStringUtils.isEmpty(httpBody)) {
                throw new IllegalArgumentException("Http body is empty");
            }

            JSONObject jsonObject = new JSONObject(httpBody);
            if (!jsonObject.has("response")) {
                throw new IllegalArgumentException("Response is null");
            }

            // Unlike createEmail, this call expects "response" to be an array.
            JSONArray jsonArray = jsonObject.getJSONArray("response");
            callback.onSuccess(jsonArray);

        } catch (Throwable e) {
            callback.onFailure(new Exception(e.getMessage(), e));
        }
    }
}
