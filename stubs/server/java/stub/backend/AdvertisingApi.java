// Stand-in for the cross-promo adverts' and the game center's part of the SDK's backend: the legacy actions
// iuas_check_campaign (an advert's, without roller_supported), iuas_get_gamecenter, iuas_test_gamecenter,
// iuas_show_gamecenter, iuas_begin_campaign, the creative files under advertising/files/ and gc/files/, and the
// tracking links under advertising/track/.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stub.backend.BackendServer.Response;

/**
 * Answers from stubs/server/data/advertising/campaigns.json (one campaign of each content type) and
 * stubs/server/data/gc/gamecenter.json. The showcase shares iuas_check_campaign: its requests carry
 * roller_supported and go on to {@link ShowcaseApi}'s answer.
 */
public final class AdvertisingApi {
    private static final String ADS = "advertising/";
    private static final String GC = "gc/";
    private static final String TRACK = "advertising/track/";
    /** The campaign of campaigns.json that an advert's check answers; a name it doesn't hold answers an error. */
    private static volatile String campaign = "static";

    private AdvertisingApi() {
    }

    /** Which campaign of campaigns.json an advert's check answers from now on ("static", "video", "playable"; any other: an error). */
    public static void answerCampaign(String name) {
        campaign = name;
    }

    static void register(BackendServer server) {
        String base = "https://" + server.host() + "/";
        showcaseAction = CoreApi.action("iuas_check_campaign", r -> {
            if (r.post.optInt("roller_supported") == 1) return showcase(r);
            JSONObject campaigns = new JSONObject(BackendServer.data(ADS + "campaigns.json"));
            String name = campaign;
            // forcevideo asks for a video, or a playable ad when the advert supports them.
            if (r.post.optInt("forcevideo") == 1 && !"playable".equals(name)) name = "video";
            if ("playable".equals(name) && r.post.optInt("forcevideo") == 1 && r.post.optInt("html5Supported") != 1) name = "video";
            if (!campaigns.has(name) || name.startsWith("_")) return error("no campaign");
            JSONObject answer = campaigns.getJSONObject(name);
            if (watched(r.post, answer.getString("id"))) return error("no campaign");
            return new JSONObject().put("response", withFiles(answer, ADS, base));
        });
        CoreApi.action("iuas_get_gamecenter", r -> {
            JSONObject data = new JSONObject(BackendServer.data(GC + "gamecenter.json"));
            JSONObject player = data.getJSONObject("players").optJSONObject(player(r.post));
            return new JSONObject().put("response", withPlayer(withFiles(data.getJSONObject("gamecenter"), GC, base), player));
        });
        CoreApi.action("iuas_test_gamecenter", r -> {
            JSONObject data = new JSONObject(BackendServer.data(GC + "gamecenter.json"));
            JSONObject tests = data.getJSONObject("test");
            String id = r.post.optString("iuas_id", tests.keys().next());
            if (!tests.has(id)) return error("unknown iuas_id");
            JSONObject player = r.post.optInt("ignore_user") == 1 ? null : data.getJSONObject("players").optJSONObject(player(r.post));
            return new JSONObject().put("response", withPlayer(withFiles(tests.getJSONObject(id), GC, base), player));
        });
        CoreApi.action("iuas_show_gamecenter", r -> required(r, "gamecenter_id"));
        CoreApi.action("iuas_begin_campaign", r -> required(r, "campaign_id"));
        files(server, ADS);
        files(server, GC);
        // A tracking link is counted by the request log; "broken" stands for a tracker that is down.
        server.on(TRACK + "\\w+", r -> r.path.endsWith("/broken")
                ? new Response(500, "{\"error\":\"tracker down\"}") : new Response(200, "{}"));
    }

    /** ShowcaseApi's answer to iuas_check_campaign, which this one replaces and hands the showcase's requests on to. */
    private static CoreApi.Action showcaseAction;

    private static JSONObject showcase(CoreApi.Legacy r) throws JSONException {
        return showcaseAction != null ? showcaseAction.answer(r) : error("no campaign");
    }

    private static boolean watched(JSONObject post, String id) {
        JSONObject history = post.optJSONObject("watch_history");
        JSONArray campaigns = history == null ? null : history.optJSONArray("campaigns");
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            JSONObject item = campaigns.optJSONObject(i);
            if (item != null && id.equals(item.optString("campaign_id"))) return true;
        }
        return false;
    }

    private static String player(JSONObject post) {
        String user = post.optString("socialUserId");
        return user.isEmpty() ? post.optString("socialAccessToken") : user;
    }

    /** The player's times and ids in each game merged into its card. */
    private static JSONObject withPlayer(JSONObject gamecenter, JSONObject player) throws JSONException {
        if (player == null) return gamecenter;
        JSONArray campaigns = gamecenter.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject card = campaigns.getJSONObject(i);
            JSONObject times = player.optJSONObject(card.getString("id"));
            if (times == null) continue;
            for (Iterator<String> it = times.keys(); it.hasNext(); ) {
                String key = it.next();
                card.put(key, times.get(key));
            }
        }
        return gamecenter;
    }

    /**
     * The campaign (or each card of a game center) with each file name turned into its path on this server and its
     * hash filled in, and each tracking link made absolute.
     */
    private static JSONObject withFiles(JSONObject object, String folder, String base) throws JSONException {
        JSONArray cards = object.optJSONArray("campaigns");
        for (int i = 0; cards != null && i < cards.length(); i++) withFiles(cards.getJSONObject(i), folder, base);
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        for (String key : keys) {
            Object value = object.get(key);
            if (value instanceof String && ((String) value).startsWith(TRACK)) {
                object.put(key, base + value);
            } else if (value instanceof JSONArray && key.endsWith("Links")) {
                JSONArray links = (JSONArray) value;
                for (int j = 0; j < links.length(); j++) links.put(j, base + links.getString(j));
            } else if (value instanceof String && (key.startsWith("creative_") || key.equals("icon") || key.equals("bonus_icon"))) {
                String name = (String) value;
                // creative_file_800 -> creative_file_hash_800, creative_video_file -> creative_video_file_hash, icon -> icon_hash
                String hashKey = key.contains("_file_") ? key.replaceFirst("_file_", "_file_hash_") : key + "_hash";
                try {
                    object.put(hashKey, md5(Files.readAllBytes(file(folder, name).toPath())));
                } catch (IOException e) {
                    throw new JSONException("no file " + name);
                }
                object.put(key, folder + "files/" + name);
            }
        }
        return object;
    }

    /** The folder's files with their md5 as ETag (the SDK checks each download against it); HEAD answers the headers alone. */
    private static void files(BackendServer server, String folder) {
        server.on(folder + "files/[\\w.-]+", r -> {
            File file = file(folder, r.path.substring(r.path.lastIndexOf('/') + 1));
            if (!file.isFile() || file.getName().endsWith(".json")) return new Response(404, "{\"error\":\"not found\"}");
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String name = file.getName();
                String type = name.endsWith(".png") ? "image/png" : name.endsWith(".zip") ? "application/zip" : "video/mp4";
                return new Response(200, bytes, Map.of("ETag", "\"" + md5(bytes) + "\"", "Content-Type", type));
            } catch (IOException e) {
                return new Response(500, "{\"error\":\"unreadable file\"}");
            }
        });
    }

    private static JSONObject required(CoreApi.Legacy r, String field) throws JSONException {
        return r.post.optString(field).isEmpty() ? error(field + " is required") : new JSONObject().put("response", "OK");
    }

    private static File file(String folder, String name) {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/server").isDirectory()) dir = dir.getParentFile();
        return new File(dir == null ? new File(".") : dir, "stubs/server/data/" + folder + name);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("errorText", text);
    }
}
