// Stand-in for the core endpoints of the SDK's backend (pub/api.php, oauth, config, metrics, tracker, payments, promo
// codes, email, GeoIP).
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stub.backend.BackendServer.Request;
import stub.backend.BackendServer.Response;

/**
 * Answers each endpoint from the request and from stubs/server/data/apps.json (what the backend holds for
 * an app: its promo codes and web shop too) and geoip.json. The legacy transport's answers carry "action",
 * "currentTime", "isTest" (a string) and either "response" or "errorText". Other areas add their legacy actions
 * with {@link #action}, which also answers api/{id}/payments/android/add (action "payments_android_add").
 */
public final class CoreApi {
    /** One request to an action: its query (pub/api.php's: action, appId, userId), its JSON data (pub/api.php's "data", or the body) and the app's record. */
    public static final class Legacy {
        public final Map<String, String> get;
        public final JSONObject post;
        public final JSONObject app;

        Legacy(Map<String, String> get, JSONObject post, JSONObject app) {
            this.get = get;
            this.post = post;
            this.app = app;
        }
    }

    /** The answer to one legacy action: the fields beside "action", "currentTime" and "isTest". */
    public interface Action {
        JSONObject answer(Legacy request) throws JSONException;
    }

    private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<>();
    /** How far the server's clock (its answers' "currentTime") runs ahead of this machine's, in seconds; a test sets it. */
    public static volatile long clockShift;

    static {
        action("ServerData", r -> r.get.containsKey("userId")
                ? answer("response", new JSONObject().put("client", r.app.getJSONObject("serverData")))
                : error("no user"));
        action("BonusInformer", r -> {
            JSONObject bonus = r.app.getJSONObject("bonuses").optJSONObject(r.post.optString("BonusId"));
            return bonus != null ? answer("response", bonus.put("BonusId", r.post.getString("BonusId"))) : error("unknown bonus");
        });
        action("checkIntegration", r -> answer("response", new JSONObject()
                .put("ivalid_platform", r.app.getString("platform").equalsIgnoreCase(r.post.optString("platform")) ? 0 : 1)
                .put("empty_payments_secret", r.app.getBoolean("paymentsKey") ? 0 : 1)
                .put("invalid_payments_settings", "")
                .put("bundle_id", r.app.getString("bundleId"))));
        action("userLogin", r -> r.post.optJSONObject("user") != null && !r.post.getJSONObject("user").optString("userId").isEmpty()
                ? answer("response", "OK") : error("no user"));
        action("LogToServer", r -> !r.post.optString("log").isEmpty() ? answer("response", "OK") : error("empty log"));
        // Receipts sent for statistics are recorded; a receipt to validate is refused: the stand-in verifies no purchase.
        action("BankCheckReceipt", r -> (r.post.optInt("stat_only") == 1 ? answer("response", "OK")
                : error("the stand-in server validates no receipts")).put("sq", r.get.getOrDefault("sq", "")));
        // The stand-in can't check a store's signature, so no purchase passes as validated.
        action("payments_android_add", r -> error("the stand-in server validates no receipts").put("status", 422));
        for (String social : new String[]{"socialLogin", "socialInvite", "socialFriends", "socialUser"}) {
            action(social, r -> !r.post.optString("social").isEmpty() ? answer("response", "OK") : error("no social network"));
        }
    }

    private CoreApi() {
    }

    /** Adds (or replaces) the answer to a legacy action: the fields to put beside "action", "currentTime" and "isTest"; returns the one it replaces. */
    public static Action action(String name, Action handler) {
        return ACTIONS.put(name, handler);
    }

    /** Any action without its own answer is taken as it is: "response":"OK". */
    static void register(BackendServer server) {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        server.on("pub/api\\.php", r -> json(() -> legacy(r)));
        server.on("oauth/token/?", r -> json(() -> token(r, tokens)));
        server.on("country2", r -> json(() -> new JSONObject(BackendServer.data("geoip.json")).getJSONObject("local")));
        server.on("api/[^/]+/(config|event/(metrics|tracker)/add|payments/(android/add|mygames/products|developer_payload/save)"
                        + "|promocode/check|email/add)/?",
                r -> !tokens.contains(r.headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""))
                        // The SDK drops its token and asks for a new one on 405.
                        ? new Response(405, "{\"error\":\"invalid token\"}")
                        : json(() -> api(r)));
    }

    private static JSONObject legacy(Request r) throws JSONException {
        Map<String, String> get = query(r.query);
        String action = get.getOrDefault("action", "");
        String data = field(r, "data");
        JSONObject answer = new JSONObject().put("action", action).put("currentTime", System.currentTimeMillis() / 1000 + clockShift);
        JSONObject app = app(get.get("appId"));
        answer.put("isTest", app.getBoolean("test") ? "1" : "0");
        if (data == null || !data.startsWith("{")) return answer.put("errorText", "no data");
        Action handler = ACTIONS.get(action);
        return merge(answer, handler != null ? handler.answer(new Legacy(get, new JSONObject(data), app)) : answer("response", "OK"));
    }

    private static JSONObject merge(JSONObject answer, JSONObject fields) throws JSONException {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            answer.put(key, fields.get(key));
        }
        return answer;
    }

    private static JSONObject token(Request r, Set<String> tokens) throws JSONException {
        Map<String, String> form = query(r.body);
        if (!"client_credentials".equals(form.get("grant_type")) || form.getOrDefault("client_id", "").isEmpty()) {
            return new JSONObject().put("error", "invalid_request");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("scope", "")
                .put("expires_in", 3600).put("access_token_expire", System.currentTimeMillis() / 1000 + 3600);
    }

    private static JSONObject api(Request r) throws JSONException {
        String[] parts = r.path.replaceFirst("/$", "").split("/", 3);
        String endpoint = parts[2];
        // The SDK takes the action from the path after api/{id}/, its parts joined by "_".
        JSONObject answer = new JSONObject().put("action", endpoint.replace('/', '_')).put("currentTime", System.currentTimeMillis() / 1000 + clockShift);
        JSONObject app = app(parts[1]);
        switch (endpoint) {
            case "config": {
                JSONObject config = new JSONObject(app.getJSONObject("config").toString());
                return answer.put("response", config.put("testProject", app.getBoolean("test")));
            }
            case "event/metrics/add":
            case "event/tracker/add":
                return answer.put("response", new JSONObject().put("added", new JSONArray(r.body).length()));
            case "payments/android/add":
                return merge(answer, ACTIONS.get("payments_android_add").answer(new Legacy(query(r.query), new JSONObject(r.body), app)));
            case "payments/developer_payload/save": {
                // The payload of a purchase about to start, for the user's products on this device.
                JSONObject body = new JSONObject(r.body);
                return body.optString("userId").isEmpty() || body.optString("deviceId").isEmpty() || body.getJSONArray("productIds").length() == 0
                        ? answer.put("errorText", "no user, device or product") : answer.put("response", "OK");
            }
            case "promocode/check": {
                boolean known = app.getJSONObject("promoCodes").has(new JSONObject(r.body).getString("promocode"));
                return answer.put("response", new JSONObject().put("status", known ? "OK" : "NOT_FOUND"));
            }
            case "payments/mygames/products": {
                // The web shop's products among those asked for; the shop leaves the others out.
                JSONObject shop = app.getJSONObject("webShop");
                JSONArray asked = new JSONObject(r.body).getJSONArray("productIds");
                JSONArray products = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject product = shop.getJSONObject("products").optJSONObject(asked.getString(i));
                    if (product != null) products.put(product);
                }
                return answer.put("response", new JSONObject().put("title", shop.getString("title")).put("products", products));
            }
            default: {
                // email/add (the COPPA email/create and email/check are in ConsentApi)
                String email = new JSONObject(r.body).optString("email");
                return email.contains("@") ? answer.put("response", "OK") : answer.put("errorText", "invalid email");
            }
        }
    }

    private static JSONObject app(String appId) throws JSONException {
        JSONObject apps = new JSONObject(BackendServer.data("apps.json"));
        return apps.has(String.valueOf(appId)) && !"_comment".equals(appId) ? apps.getJSONObject(appId) : apps.getJSONObject("*");
    }

    private static JSONObject answer(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("errorText", text);
    }

    /** A field of a multipart/form-data body (the legacy transport's), or of a url-encoded one. */
    public static String field(Request r, String name) {
        String type = r.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) return query(r.body).get(name);
        String boundary = "--" + type.substring(b + 9).replaceFirst(";.*$", "");
        for (String part : r.body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                return part.substring(head + 4).replaceFirst("\r\n$", "");
            }
        }
        return null;
    }

    public static Map<String, String> query(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            map.put(BackendServer.decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : BackendServer.decode(pair.substring(i + 1)));
        }
        return map;
    }

    interface Answer {
        JSONObject get() throws JSONException;
    }

    static Response json(Answer answer) {
        try {
            return new Response(200, answer.get().toString());
        } catch (JSONException | RuntimeException e) {
            return new Response(400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }
}
