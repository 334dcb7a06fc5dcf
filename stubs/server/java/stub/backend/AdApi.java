// Stand-in for the ad SDK's API (com.braviria): <prefix>/v1/<action> for config, prefetch, ad, event
// and debug, the ad's files and its loss url; built from the request and stubs/server/data/braviria_ad.json.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

import stub.backend.BackendServer.Request;
import stub.backend.BackendServer.Response;

public final class AdApi {
    private AdApi() {
    }

    /** Adds the ad API under the given prefix (the SDK's apiUrlPrefix, "api" by default). */
    public static void register(BackendServer server, String prefix) {
        JSONObject data = parse(BackendServer.data("braviria_ad.json"));
        String base = "https://" + server.host() + "/" + prefix;
        server.on(prefix + "/v1/config", wrap(r -> answer(r, new JSONObject().put("config", data.getJSONObject("config")))));
        server.on(prefix + "/v1/prefetch", wrap(r -> {
            JSONArray cache = new JSONArray();
            JSONObject files = data.getJSONObject("prefetch");
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String name = it.next();
                cache.put(new JSONObject().put("fileName", name).put("url", base + "/files/prefetch/" + name));
            }
            return answer(r, new JSONObject().put("cache", cache));
        }));
        server.on(prefix + "/v1/ad", wrap(r -> {
            JSONObject ad = data.getJSONObject("ad");
            JSONObject params = new JSONObject(r.body).optJSONObject("params");
            String placement = params == null ? "" : params.optString("adPlacement");
            if (!placement.isEmpty() && !ad.getJSONArray("placements").toString().contains("\"" + placement + "\"")) {
                return new Response(404, new JSONObject().put("errorCode", 404).put("errorMsg", "unknown placement").toString());
            }
            String bid = UUID.randomUUID().toString();
            JSONArray resources = new JSONArray();
            JSONObject files = ad.getJSONObject("files");
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String name = it.next();
                resources.put(new JSONObject().put("fileName", name).put("url", base + "/files/ad/" + name));
            }
            JSONArray lossUrls = new JSONArray().put(new JSONObject()
                    .put("uri", base + "/loss?bid=" + bid + "&reason=[LOSS_REASON]").put("acceptOnly2xx", true));
            JSONObject payload = new JSONObject(ad.getJSONObject("serverPayload").toString())
                    .put("adType", params == null ? "" : params.optString("adType"));
            return answer(r, new JSONObject().put("idBid", bid).put("withOmidSdk", ad.getBoolean("withOmidSdk"))
                    .put("resources", resources).put("lossUrls", lossUrls).put("serverPayload", payload));
        }));
        server.on(prefix + "/v1/(event|debug)", wrap(r -> answer(r, new JSONObject())));
        server.on(prefix + "/files/prefetch/(.+)", wrap(r ->
                new Response(200, data.getJSONObject("prefetch").optString(last(r.path), ""))));
        server.on(prefix + "/files/ad/(.+)", wrap(r -> {
            String content = data.getJSONObject("ad").getJSONObject("files").optString(last(r.path), null);
            return content == null ? new Response(404, "") : new Response(200, content);
        }));
        server.on(prefix + "/loss", wrap(r -> new Response(200, "")));
    }

    private interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** A handler whose failure answers 500. */
    private static java.util.function.Function<Request, Response> wrap(Handler handler) {
        return r -> {
            try {
                return handler.handle(r);
            } catch (Exception e) {
                return new Response(500, "{\"errorMsg\":\"" + e + "\"}");
            }
        };
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SDK's envelope: the server time and, on error, a code. An empty body is refused. */
    private static Response answer(Request r, JSONObject body) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(r.body);
        } catch (Exception e) {
            return new Response(400, new JSONObject().put("errorCode", 400).put("errorMsg", "bad json").toString());
        }
        if (request.optString("appKey").isEmpty()) {
            return new Response(200, body.put("tsResponse", System.currentTimeMillis() / 1000)
                    .put("errorCode", 401).put("errorMsg", "no app key").toString());
        }
        return new Response(200, body.put("tsResponse", System.currentTimeMillis() / 1000).toString());
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
