// Stand-in for the MyGames sign-in endpoints of the SDK's backend: the token refresh and the user fetch
// (pub/mygamesauth.php), the subscription page's confirmation (api/{id}/myGamesAuth/checkConfirm/) and the
// subscription state (api/{id}/subscriptions/get/).
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import stub.backend.BackendServer.Request;
import stub.backend.BackendServer.Response;

/**
 * Answers from the request and the accounts of stubs/server/data/mygames.json. Each server keeps its own
 * tokens (the data file's and those it gives out), the session tokens it confirmed and the subscribed users.
 */
public final class MyGamesApi {
    private static final int LIFETIME = 3600;

    private final JSONObject users;
    private final JSONObject confirmations;
    /** Token -> MyGames user id. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    private MyGamesApi() throws JSONException {
        JSONObject data = new JSONObject(BackendServer.data("mygames.json"));
        users = data.getJSONObject("users");
        confirmations = data.getJSONObject("confirmations");
        copy(data.getJSONObject("accessTokens"), accessTokens);
        copy(data.getJSONObject("refreshTokens"), refreshTokens);
        JSONArray list = data.getJSONArray("subscribed");
        for (int i = 0; i < list.length(); i++) subscribed.add(list.getString(i));
    }

    static void register(BackendServer server) {
        MyGamesApi api;
        try {
            api = new MyGamesApi();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.on("pub/mygamesauth\\.php", r -> CoreApi.json(() -> api.auth(CoreApi.query(r.query))));
        server.on("api/[^/]+/myGamesAuth/checkConfirm/?", signed(r -> api.confirm(new JSONObject(r.body))));
        server.on("api/[^/]+/subscriptions/get/?", signed(r -> new Response(200, new JSONObject().put("response",
                new JSONObject().put("exist_profile", api.subscribed.contains(CoreApi.query(r.query).getOrDefault("userId", "")))).toString())));
    }

    /** With refresh_token: new tokens for the same user (the old refresh token is used up); with access_token: the user. */
    private JSONObject auth(Map<String, String> query) throws JSONException {
        if (query.containsKey("refresh_token")) {
            String id = refreshTokens.remove(query.get("refresh_token"));
            return id == null ? new JSONObject().put("error", "invalid_grant") : tokens(id).put("user", users.getJSONObject(id));
        }
        String id = accessTokens.get(query.getOrDefault("access_token", ""));
        return id == null ? new JSONObject().put("error", "invalid_token") : new JSONObject().put("user", users.getJSONObject(id));
    }

    /**
     * The session token of a player whom the data file has confirmed on the subscription page: their account's
     * tokens, once (410 for a session token already used); any other is not confirmed yet.
     */
    private Response confirm(JSONObject body) throws JSONException {
        String token = body.optString("sessionToken");
        String id = confirmations.optString(body.optString("userId"), null);
        if (token.isEmpty() || id == null) return new Response(404, "{\"error\":\"not confirmed\"}");
        if (!confirmed.add(token)) return new Response(410, "{\"error\":\"session token already used\"}");
        subscribed.add(id);
        JSONObject tokens = tokens(id);
        JSONObject user = new JSONObject(users.getJSONObject(id).toString()).put("expires_in", LIFETIME);
        return new Response(200, new JSONObject().put("response", new JSONObject().put("accessToken", tokens.get("access_token"))
                .put("refreshToken", tokens.get("refresh_token")).put("userData", user)).toString());
    }

    private JSONObject tokens(String id) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, id);
        refreshTokens.put(refresh, id);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", LIFETIME);
    }

    private interface Handler {
        Response answer(Request request) throws JSONException;
    }

    /** Answers requests that carry the SDK's API token (the SDK drops its token and asks for a new one on 405). */
    private static Function<Request, Response> signed(Handler handler) {
        return r -> {
            if (r.headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", "").isEmpty()) {
                return new Response(405, "{\"error\":\"invalid token\"}");
            }
            try {
                return handler.answer(r);
            } catch (JSONException e) {
                return new Response(400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
        };
    }

    private static void copy(JSONObject from, Map<String, String> to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.getString(key));
        }
    }
}
