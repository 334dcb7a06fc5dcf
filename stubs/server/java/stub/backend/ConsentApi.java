// Stand-in for the consent endpoints of the SDK's backend: compliance info, GDPR events, the Didomi check and the COPPA parent emails.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import stub.backend.BackendServer.Request;
import stub.backend.BackendServer.Response;

/**
 * Answers from the request, the caller's country (geoip.json: every caller is "local") and
 * stubs/server/data/compliance.json. Each server keeps its own COPPA emails; the GDPR events are the
 * server's recorded requests to pub/gdpr.php.
 */
public final class ConsentApi {
    private static final Map<BackendServer, ConsentApi> APIS = Collections.synchronizedMap(new WeakHashMap<>());

    /** A parent email sent by COPPA: the parent answers through the mail's link. */
    private static final class ParentEmail {
        final String email;
        volatile boolean proceeded;
        volatile boolean allowed;

        ParentEmail(String email) {
            this.email = email;
        }
    }

    private final Map<String, ParentEmail> emails = new ConcurrentHashMap<>();

    private ConsentApi() {
    }

    static void register(BackendServer server) {
        ConsentApi api = new ConsentApi();
        APIS.put(server, api);
        server.on("pub/projectComplianceInfo\\.php", r -> json(() -> api.compliance(r)));
        server.on("pub/gdpr\\.php", ConsentApi::gdprEvent);
        server.on("pub/checkDidomi\\.php", r -> json(() -> new JSONObject()
                .put("response", new JSONObject().put("showDidomi", in("tcf", country()) ? 1 : 0))));
        server.on("api/[^/]+/email/(create|check)/?", r -> r.headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", "").isEmpty()
                ? new Response(405, "{\"error\":\"invalid token\"}")
                : json(() -> api.email(r)));
    }

    /** What the parent's click on the link in the COPPA email does: allows or refuses. */
    public static void parentAnswers(BackendServer server, String email, boolean allowed) {
        for (ParentEmail sent : APIS.get(server).emails.values()) {
            if (sent.email.equalsIgnoreCase(email)) {
                sent.allowed = allowed;
                sent.proceeded = true;
            }
        }
    }

    private JSONObject compliance(Request r) throws JSONException {
        String appId = CoreApi.query(r.query).getOrDefault("appId", "");
        if (appId.isEmpty()) throw new JSONException("appId is required");
        JSONObject data = new JSONObject(BackendServer.data("compliance.json")).getJSONObject("apps");
        JSONObject app = data.optJSONObject(appId) != null ? data.getJSONObject(appId) : data.getJSONObject("*");
        JSONObject geo = new JSONObject(BackendServer.data("geoip.json")).getJSONObject("local");
        String country = geo.getString("country");
        JSONObject response = new JSONObject()
                .put("country", country)
                .put("city", geo.optString("city"))
                .put("showGDPR", in("tcf", country) ? 1 : 0)
                .put("showDidomi", in("tcf", country) ? 1 : 0)
                .put("showPIPA", in("pipa", country) ? 1 : 0)
                .put("showCCPA", in("ccpa", country) ? 1 : 0)
                .put("showCOPPA", in("coppa", country) ? 1 : 0);
        for (Iterator<String> keys = app.keys(); keys.hasNext(); ) {
            String key = keys.next();
            response.put(key, app.get(key));
        }
        return new JSONObject().put("response", response).put("serverTimeUnix", System.currentTimeMillis() / 1000);
    }

    /** The agreement's open and accept events; only a known action of a known app is taken. */
    private static Response gdprEvent(Request r) {
        Map<String, String> query = CoreApi.query(r.query);
        String action = query.getOrDefault("action", "");
        if (!"POST".equals(r.method) || !(action.equals("mrgsgdpr") || action.equals("mrgsgdprOpen"))
                || query.getOrDefault("appId", "").isEmpty()) {
            return new Response(400, "{\"error\":\"bad event\"}");
        }
        return new Response(200, "{\"response\":\"OK\"}");
    }

    private JSONObject email(Request r) throws JSONException {
        JSONObject body = new JSONObject(r.body);
        JSONObject answer = new JSONObject().put("currentTime", System.currentTimeMillis() / 1000);
        if (r.path.matches(".*/create/?")) {
            String email = body.optString("email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return answer.put("errorText", "invalid email");
            String token = UUID.randomUUID().toString();
            emails.put(token, new ParentEmail(email));
            return answer.put("response", new JSONObject().put("email", email).put("token", token));
        }
        JSONArray tokens = body.optJSONArray("token");
        JSONArray states = new JSONArray();
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            ParentEmail sent = emails.get(tokens.getString(i));
            if (sent == null) continue;
            states.put(new JSONObject().put("token", tokens.getString(i))
                    .put("isValid", sent.proceeded && sent.allowed ? 1 : 0)
                    .put("proceeded", sent.proceeded ? 1 : 0));
        }
        return answer.put("response", states);
    }

    private static String country() {
        try {
            return new JSONObject(BackendServer.data("geoip.json")).getJSONObject("local").getString("country");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean in(String region, String country) {
        try {
            JSONArray list = new JSONObject(BackendServer.data("compliance.json")).getJSONObject("regions").getJSONArray(region);
            for (int i = 0; i < list.length(); i++) if (list.getString(i).equals(country)) return true;
            return false;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Answer {
        JSONObject get() throws JSONException;
    }

    private static Response json(Answer answer) {
        try {
            return new Response(200, answer.get().toString());
        } catch (JSONException | RuntimeException e) {
            return new Response(400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }
}
