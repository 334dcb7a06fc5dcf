// Stand-in for the Facebook Graph API on this machine (port 443; stubs/server/hosts points graph.facebook.com and
// graph.fb.gg here): me, <id>, me/permissions, me/friends, me/apprequests, DELETE <request id>, <id>/picture and the
// token extension oauth/access_token, answered from the request and the accounts of stubs/server/data/graph.json.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stub.backend.BackendServer.Request;
import stub.backend.BackendServer.Response;

public final class GraphApi {
    private static final String VERSION = "v\\d+\\.\\d+/";
    private static final long EXTENDED_LIFETIME = 60L * 24 * 3600;

    private static JSONObject data;
    /** Access token -> user id: the data file's, and those the token extension gave out. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Set<String> deletedRequests = ConcurrentHashMap.newKeySet();

    private GraphApi() {
    }

    /** Starts the stand-in on port 443 of this machine, waiting a while if another test run holds that port. */
    public static BackendServer start() {
        for (int attempt = 0; ; attempt++) {
            try {
                return BackendServer.start(443, GraphApi::register);
            } catch (IllegalStateException e) {
                if (!(e.getCause() instanceof BindException) || attempt == 60) throw e;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /** The player took the app off their account: their tokens are refused from now on. */
    public static void revoke(String userId) {
        tokens.values().removeIf(userId::equals);
    }

    /** Back to the accounts of the data file: tokens given out or revoked and deleted requests are forgotten. */
    public static synchronized void reset() {
        try {
            data = new JSONObject(BackendServer.data("graph.json"));
            tokens.clear();
            deletedRequests.clear();
            for (Iterator<String> it = data.getJSONObject("tokens").keys(); it.hasNext(); ) {
                String token = it.next();
                tokens.put(token, data.getJSONObject("tokens").getString(token));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(BackendServer server) {
        reset();
        server.on(VERSION + "oauth/access_token", json(GraphApi::extendToken));
        server.on(VERSION + "me/permissions", signedIn((r, me) -> {
            JSONArray list = new JSONArray();
            JSONObject granted = section("permissions", me);
            for (Iterator<String> it = granted.keys(); it.hasNext(); ) {
                String permission = it.next();
                list.put(new JSONObject().put("permission", permission).put("status", granted.getString(permission)));
            }
            return ok(new JSONObject().put("data", list));
        }));
        server.on(VERSION + "me/friends", signedIn((r, me) -> {
            JSONArray list = new JSONArray();
            // Friends are listed only with the user_friends permission.
            if ("granted".equals(section("permissions", me).optString("user_friends"))) {
                JSONArray ids = data.getJSONObject("friends").optJSONArray(me);
                for (int i = 0; ids != null && i < ids.length(); i++) list.put(user(ids.getString(i)));
            }
            return ok(new JSONObject().put("data", list));
        }));
        server.on(VERSION + "me/apprequests", signedIn((r, me) -> {
            JSONArray list = new JSONArray();
            JSONArray requests = data.getJSONObject("apprequests").optJSONArray(me);
            for (int i = 0; requests != null && i < requests.length(); i++) {
                if (!deletedRequests.contains(requests.getJSONObject(i).getString("id"))) list.put(requests.getJSONObject(i));
            }
            return ok(new JSONObject().put("data", list));
        }));
        server.on(VERSION + "[^/]+/picture", GraphApi::picture);
        server.on(VERSION + "[^/]+", signedIn((r, me) -> {
            String id = BackendServer.decode(r.path.substring(r.path.indexOf('/') + 1));
            if ("DELETE".equals(r.method)) return deleteRequest(me, id);
            JSONObject user = user("me".equals(id) ? me : id);
            return user != null ? ok(user) : error(404, "Unsupported get request. Object with ID '" + id + "' does not exist");
        }));
    }

    private interface Handler {
        Response answer(Request request, String userId) throws JSONException;
    }

    /** Answers for the user whose access token the request carries; an unknown token is refused as Graph does. */
    private static Function<Request, Response> signedIn(Handler handler) {
        return json(r -> {
            String me = tokens.get(query(r).getOrDefault("access_token", ""));
            return me == null ? error(400, "Invalid OAuth access token.") : handler.answer(r, me);
        });
    }

    /** The query's fields: Graph reads the access token from the query whatever the method. */
    private static Map<String, String> query(Request r) {
        Map<String, String> query = new HashMap<>();
        for (String pair : r.query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) query.put(BackendServer.decode(pair.substring(0, i)), BackendServer.decode(pair.substring(i + 1)));
        }
        return query;
    }

    private interface Json {
        Response answer(Request request) throws JSONException;
    }

    private static Function<Request, Response> json(Json json) {
        return r -> {
            try {
                return json.answer(r);
            } catch (JSONException e) {
                return new Response(500, "{\"error\":{\"message\":\"" + e.getMessage() + "\"}}");
            }
        };
    }

    /** fb_extend_sso_token: a new long-lived token for the same user, for this app only. */
    private static Response extendToken(Request r) throws JSONException {
        Map<String, String> form = r.form();
        if (!"fb_extend_sso_token".equals(form.get("grant_type"))) return error(400, "Unsupported grant_type");
        if (!data.getString("app_id").equals(form.get("client_id"))) return error(400, "Error validating application.");
        String me = tokens.get(form.getOrDefault("access_token", ""));
        if (me == null) return error(400, "Invalid OAuth access token.");
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, me);
        return ok(new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_at", System.currentTimeMillis() / 1000 + EXTENDED_LIFETIME));
    }

    private static Response deleteRequest(String me, String id) throws JSONException {
        JSONArray requests = data.getJSONObject("apprequests").optJSONArray(me);
        for (int i = 0; requests != null && i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("id").equals(id) && deletedRequests.add(id)) {
                return ok(new JSONObject().put("success", true));
            }
        }
        return error(404, "Unsupported delete request. Object with ID '" + id + "' does not exist");
    }

    /** The user's picture: a plain square of their own colour, of the asked size (50x50 by default). */
    private static Response picture(Request r) {
        // Unlike Graph, whose picture edge answers with a redirect to the image by default (and
        // with JSON giving the image's URL when redirect=0 is asked), this stub always answers
        // with the PNG bytes themselves. The id is taken from the path as it stands and no access
        // token is read, so me/picture looks up an account whose id is "me", where Graph gives the
        // signed-in user's picture.
        String id = BackendServer.decode(r.path.substring(r.path.indexOf('/') + 1, r.path.lastIndexOf('/')));
        if (user(id) == null) return new Response(404, "{\"error\":{\"message\":\"Unknown user\"}}");
        Map<String, String> form = r.form();
        int width = Integer.parseInt(form.getOrDefault("width", "0"));
        int height = Integer.parseInt(form.getOrDefault("height", "0"));
        BufferedImage image = new BufferedImage(width > 0 ? width : 50, height > 0 ? height : 50, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(id.hashCode()).getRGB();
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return new Response(500, "{\"error\":{\"message\":\"no picture\"}}");
        }
        return new Response(200, png.toByteArray(), Map.of("Content-Type", "image/png"));
    }

    private static JSONObject user(String id) {
        JSONObject user = data.optJSONObject("users").optJSONObject(id);
        try {
            return user == null ? null : new JSONObject(user.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject section(String name, String userId) throws JSONException {
        JSONObject section = data.getJSONObject(name).optJSONObject(userId);
        return section != null ? section : new JSONObject();
    }

    private static Response ok(JSONObject answer) {
        return new Response(200, answer.toString());
    }

    private static Response error(int code, String message) throws JSONException {
        JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code == 400 ? 190 : 100);
        return new Response(code, new JSONObject().put("error", error).toString());
    }
}
