// Stand-in for the showcase's part of the SDK's backend: the legacy actions iuas_check_campaign / iuas_test_campaign
// (a roller of campaigns from stubs/server/data/showcase/rollers.json), iuas_show_roller, iuas_show_campaign,
// iuas_click_campaign, and the creative and title files of that folder under showcase/files/.
package stub.backend;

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

public final class ShowcaseApi {
    private static final String FILES = "showcase/files/";
    /** The roller of rollers.json that iuas_check_campaign answers; a name it doesn't hold answers an error. */
    private static volatile String roller = "roller";

    private ShowcaseApi() {
    }

    /** Which roller of rollers.json the campaign check answers from now on ("roller", "empty"; any other: an error). */
    public static void answerRoller(String name) {
        roller = name;
    }

    static void register(BackendServer server) {
        CoreApi.action("iuas_check_campaign", r -> {
            JSONObject rollers = new JSONObject(BackendServer.data("showcase/rollers.json"));
            // The showcase asks for a roller; without roller_supported there is no roller to give.
            if (r.post.optInt("roller_supported") != 1 || !rollers.has(roller)) return error("no campaign");
            return new JSONObject().put("response", withFiles(rollers.getJSONObject(roller)));
        });
        CoreApi.action("iuas_test_campaign", r -> {
            JSONObject test = new JSONObject(BackendServer.data("showcase/rollers.json")).getJSONObject("test");
            String id = r.post.optString("iuas_id");
            return test.has(id) ? new JSONObject().put("response", withFiles(test.getJSONObject(id))) : error("unknown iuas_id");
        });
        CoreApi.action("iuas_show_roller", r -> required(r, "roller_id"));
        CoreApi.action("iuas_show_campaign", r -> required(r, "campaign_id"));
        CoreApi.action("iuas_click_campaign", r -> required(r, "campaign_id"));
        // The files with their md5 as ETag (the SDK checks each download against it); HEAD answers the headers alone.
        server.on(FILES + "[\\w.-]+", r -> {
            File file = file(r.path.substring(FILES.length()));
            if (!file.isFile()) return new Response(404, "{\"error\":\"not found\"}");
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String type = file.getName().endsWith(".png") ? "image/png" : "video/mp4";
                return new Response(200, bytes, Map.of("ETag", "\"" + md5(bytes) + "\"", "Content-Type", type));
            } catch (IOException e) {
                return new Response(500, "{\"error\":\"unreadable file\"}");
            }
        });
    }

    private static JSONObject required(CoreApi.Legacy r, String field) throws JSONException {
        return r.post.optString(field).isEmpty() ? error(field + " is required") : new JSONObject().put("response", "OK");
    }

    /** The roller with each creative file name turned into its path on this server and its hash filled in. */
    private static JSONObject withFiles(JSONObject roller) throws JSONException {
        for (int i = 0; i < roller.getJSONArray("campaigns").length(); i++) {
            JSONObject campaign = roller.getJSONArray("campaigns").getJSONObject(i);
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = campaign.keys(); it.hasNext(); ) keys.add(it.next());
            for (String key : keys) {
                if (!key.startsWith("creative_")) continue;
                String name = campaign.getString(key);
                // creative_file_800 -> creative_file_hash_800, creative_video_file -> creative_video_file_hash
                String hashKey = key.endsWith("_file") ? key + "_hash" : key.replaceFirst("_file_", "_file_hash_");
                try {
                    campaign.put(hashKey, md5(Files.readAllBytes(file(name).toPath())));
                } catch (IOException e) {
                    throw new JSONException("no file " + name);
                }
                campaign.put(key, FILES + name);
            }
        }
        return roller;
    }

    private static File file(String name) {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/server").isDirectory()) dir = dir.getParentFile();
        return new File(dir == null ? new File(".") : dir, "stubs/server/data/showcase/" + name);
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
