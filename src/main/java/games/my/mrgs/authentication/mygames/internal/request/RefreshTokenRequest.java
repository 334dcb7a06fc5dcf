/*
 * Exchanges a refresh token for a new access token through the MRGS auth endpoint and reports the
 * result as Credentials. The constructor fixes the full request URL, and getToken runs
 * executeRequest on a background task. executeRequest checks connectivity, posts the request, and
 * turns transport failures, non-200 codes and JSON "error" bodies into an MRGSError. A successful
 * body is then parsed into an AuthToken and, when present, into a user via ParseUtils.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RefreshTokenRequest
{
    /**
     * Full URL with all parameters, built once and reused by every getToken call.
     */
    private final String path;

    public RefreshTokenRequest(@NonNull String mrgsId, @NonNull String refreshToken, @NonNull String host, boolean isSandbox)
    {
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        String sandbox = isSandbox ? "&dev_env=1" : "";
        String hostParam = "&host=" + host;

        path = String.format("%spub/mygamesauth.php?mrgs_id=%s&refresh_token=%s%s%s",
                service.getHost().getMRGSHost(),
                mrgsId,
                refreshToken,
                sandbox,
                hostParam
        );
    }

    public void getToken(MRGSLoginCallback callback)
    {
        ThreadUtils.invokeInBackground(() -> {
            // Each return in executeRequest fills either the body or the error slot, so only one
            // of the two branches below reports to the callback.
            final MRGSPair<String, MRGSError> result = executeRequest();
            if (!MRGSStringUtils.isEmpty(result.first)) {
                MRGSMap responseMap = MRGSJson.mapWithString(result.first);
                // An unparseable body becomes an empty map, which then fails the checks below and
                // reports "Can not obtain token".
                if (responseMap == null) {
                    responseMap = new MRGSMap();
                }

                final String accessToken = (String) responseMap.get("access_token", "");
                final String refreshToken = (String) responseMap.get("refresh_token", "");
                final Integer expiresIn = (Integer) responseMap.get("expires_in", 0);

                // All three values are required; a zero or missing expires_in is rejected just
                // like a missing token.
                if (MRGSStringUtils.isNotEmpty(accessToken) && MRGSStringUtils.isNotEmpty(refreshToken) && expiresIn > 0) {
                    // The new refresh token is stored as the token secret, and the expiry is made
                    // absolute: timeUnix 1,000,000 plus expires_in 3600 gives 1,003,600.
                    AuthToken token = AuthToken.builder("mygames")
                                               .withAccessToken(accessToken)
                                               .withTokenSecret(refreshToken)
                                               .withExpirationDate(MRGS.timeUnix() + expiresIn)
                                               .build();

                    Credentials credentials = new Credentials("mygames");
                    credentials.setAccessToken(token);
                    // The user is attached before onSuccess so callers receive complete
                    // credentials; a response without a user still succeeds.
                    updateUser(credentials, responseMap);

                    callback.onSuccess(credentials);
                } else {
                    callback.onError(AuthErrors.apiError("Can not obtain token"));
                }
            }

            if (result.second != null) {
                callback.onError(result.second);
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest()
    {
        // A reachability of zero or less fails at once without opening a connection.
        if (MRGSDevice.getInstance().getReachability() <= 0) {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }

        MRGSRestClient request = null;

        try {
            request = createRequest();
            request.Execute(MRGSRestClient.RequestMethod.POST);

            // A 200 reply can still carry an error, so the body is checked for an "error" key
            // before it counts as success.
            if (request.getResponseCode() == 200) {
                String rawData = request.getResponse();
                if (MRGSStringUtils.isEmpty(rawData)) {
                    return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                }

                final Optional<MRGSError> error = tryParseAsError(rawData);
                if (error.isPresent()) {
                    return new MRGSPair<>(null, error.get());
                }

                return new MRGSPair<>(rawData, null);
            } else if (request.isTimeout()) {
                return new MRGSPair<>(null, AuthErrors.timeoutError());
            }

            return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error"));
        }
        catch (Throwable e) {
            return new MRGSPair<>(null, AuthErrors.apiError(e.getMessage()));
        }
    }

    private MRGSRestClient createRequest()
    {
        NoSslTrustingFactory factory = NoSslTrustingFactory.provide();
        HostProvider mHostProvider = HostProvider.getInstance();
        MRGSRestClient request = new MRGSRestClient(path, factory, mHostProvider);
        // Connect and read timeouts are 30 seconds each, given in milliseconds.
        request.setConnectionTimeout(30 * 1000);
        request.setSocketTimeout(30 * 1000);
        return request;
    }

    private Optional<MRGSError> tryParseAsError(String rawData)
    {
        final MRGSMap map = MRGSJson.mapWithString(rawData);
        // Only a JSON object with an "error" key counts here; a non-JSON body passes through and
        // later fails token extraction.
        if (map != null && map.containsKey("error")) {
            return Optional.of(AuthErrors.apiError((String)map.get("error")));
        }
        return Optional.empty();
    }

    private void updateUser(@NonNull MRGSCredentials credentials, @NonNull MRGSMap responseMap)
    {
        MRGSMap userRaw = (MRGSMap) responseMap.get("user", new MRGSMap());
        // Leaves the credentials without a user when the response has no non-empty "user" object.
        if (userRaw != null && !userRaw.isEmpty()) {
            final MRGSUser user = ParseUtils.parseUser(userRaw);
            ((Credentials) credentials).setUser(user);
        }
    }
}
