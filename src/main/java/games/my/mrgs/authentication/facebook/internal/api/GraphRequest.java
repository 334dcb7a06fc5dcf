/*
 * Builds and runs Facebook Graph API calls and is the base for the request classes here. The
 * constructor stores the token, adds the access token as the first query parameter and splits the
 * path into encoded segments. Subclasses may append segments and parameters before calling
 * execute. execute runs executeRequest through ThreadUtils.invokeInBackground, which assembles the
 * URL, checks reachability, makes the HTTP call and yields either the body or an MRGSError. A body
 * is then parsed as a JSON object for onSuccess.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GraphRequest {

    /**
     * Each execute call ends in exactly one of these two methods, invoked on the thread running
     * the background task.
     */
    public interface RequestMapCallback {
        void onSuccess(MRGSMap response);
        void onError(MRGSError error);
    }

    private final LinkedList<String> pathComponents;
    /**
     * Already-encoded key/value pairs. Duplicates are kept and are emitted in insertion order.
     */
    private final LinkedList<MRGSPair<String, String>> params;
    protected final Token token;

    public GraphRequest(Token token, String path) {
        pathComponents = new LinkedList<>();
        params = new LinkedList<>();
        this.token = token;
        // Added before any subclass parameters, so access_token is always the first pair in the
        // query string.
        addParam("access_token", token.getAccessToken());
        addPath(path);
    }

    /**
     * split drops trailing empty strings but keeps leading and inner ones. So "/me" adds an empty
     * segment and produces a double slash in the URL, while "me/" adds just "me".
     */
    protected void addPath(String path) {
        try {
            // Each segment is encoded on its own, so "me/friends" stays two path segments.
            for (String segment : path.split("/")) {
                pathComponents.add(URLEncoder.encode(segment, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    /**
     * Both key and value are encoded here, so joinParams must not encode them again; for example,
     * a space in a value becomes "+".
     */
    protected void addParam(String key, String value) {
        try {
            params.add(new MRGSPair<>(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    private String createGraphPath() {
        List<String> graphPaths = new ArrayList<>(pathComponents.size() + 1);
        graphPaths.add(token.isGameLogin() ? "https://graph.fb.gg" : "https://graph.facebook.com");
        graphPaths.add("v19.0");
        graphPaths.addAll(pathComponents);

        final String graphPath = MRGSStringUtils.join(graphPaths, "/");

        return graphPath + joinParams();
    }

    /**
     * Returns "" when there are no parameters, otherwise "?k1=v1&k2=v2", with "&" placed only
     * between pairs.
     */
    private String joinParams() {
        if (params.isEmpty()) {
            return "";
        } else {
            StringBuilder result = new StringBuilder("?");
            Iterator<MRGSPair<String, String>> iter = params.iterator();

            while (iter.hasNext()) {
                MRGSPair<String, String> param = iter.next();
                result.append(String.format(Locale.US, "%s=%s", param.first, param.second));

                if (iter.hasNext()) {
                    result.append("&");
                }
            }

            return result.toString();
        }
    }

    private MRGSRestClient createRequest() {
        final MRGSRestClient request = new MRGSRestClient(createGraphPath());
        request.setConnectionTimeout(5000);
        request.setSocketTimeout(5000);
        return request;
    }

    public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod method) {
        ThreadUtils.invokeInBackground(() -> {
            MRGSPair<String,MRGSError> response = executeRequest(method);

            if (response.second != null) {
                callback.onError(response.second);
            } else {

                Optional<MRGSMap> data = parseObjectResponse(response.first);

                if (data.isPresent()) {
                    callback.onSuccess(data.get());
                } else {
                    // Reached when MRGSJson.mapWithString returns null for a non-empty body.
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest(final MRGSRestClient.RequestMethod method) {

        // The outcomes are checked in this order. No reachability gives noInternetConnection.
        // Status 200 with an empty body gives "Data is empty". A 200 body with a top-level "error"
        // key becomes an apiError. A non-200 response becomes timeoutError when the client flags a
        // timeout, otherwise an MRGSError carrying the HTTP status code.
        if (MRGSDevice.getInstance().getReachability() > 0) {
            try {
                final MRGSRestClient request = createRequest();
                request.Execute(method);

                if (request.getResponseCode() == 200) {
                    String response = request.getResponse();

                    if (!MRGSStringUtils.isEmpty(response)) {

                        final Optional<MRGSError> error = tryParseAsError(response);

                        if (error.isPresent()) {
                            return new MRGSPair<>(null, error.get());
                        } else {
                            return new MRGSPair<>(response, null);
                        }
                    } else {
                        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                    }
                } else if (request.isTimeout()) {
                    return new MRGSPair<>(null, AuthErrors.timeoutError());
                } else {
                    return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error."));
                }

            } catch (Throwable e) {
                // Any Throwable ends here, including a ClassCastException thrown by
                // tryParseAsError when the "error" value is not a String.
                String description = e.getMessage();
                if (MRGSStringUtils.isEmpty(description)) {
                    description = "Unknown error.";
                }
                return new MRGSPair<>(null, AuthErrors.apiError(description));
            }
        } else {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
    }


    /**
     * Only a top-level "error" key counts as an error. The same body is parsed again later by
     * parseObjectResponse.
     */
    private Optional<MRGSError> tryParseAsError(String data) {
        final MRGSMap dict = MRGSJson.mapWithString(data);

        if (dict != null && dict.containsKey("error")) {
            return Optional.of(AuthErrors.apiError((String)dict.get("error")));
        }

        return Optional.empty();
    }

    private Optional<MRGSMap> parseObjectResponse(String data) {
        return Optional.ofNullable(MRGSJson.mapWithString(data));
    }
}
