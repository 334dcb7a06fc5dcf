/*
 * Turns an HttpRequest into a nested MRGSMap of the form params → {GET: query map, POST: body
 * map}. The GET map holds an action name built from the URL path plus every query pair. The POST
 * map is filled only for a JSON body: a JSON object becomes a map, and a JSON array is kept only
 * for one action. Any other body, and any failure, gives an empty map.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TransferUtils {
    @NonNull
    public static MRGSMap toMRGSMap(@NonNull HttpRequest request) {
        final MRGSMap params = new MRGSMap();
        params.put("action", retrieveAction(request.url()));
        // Query pairs are added after the action, so a query key named action replaces it.
        params.putAll(retrieveQuery(request.url()));

        final MRGSMap raw = new MRGSMap();
        raw.put("GET", params);
        raw.put("POST", retrieveBody(request));

        return new MRGSMap("params", raw);
    }

    @VisibleForTesting
    @NonNull
    static String retrieveAction(@NonNull URL url) {
        // For path /a/b/c/d the split gives ["", "a", "b", "c", "d"], with an empty first item
        // from the leading slash; items from index 3 on are c and d, giving c_d. A path /a/b
        // splits into 3 items and gives "".
        String[] split = url.getPath().split("/");
        return split.length <= 3 ? "" : MRGSStringUtils.join("_", Arrays.copyOfRange(split, 3, split.length));
    }

    @NonNull
    private static Map<Object, Object> retrieveQuery(@NonNull URL url) {
        final Map<Object, Object> map = new MRGSMap();
        final String query = url.getQuery();
        if (MRGSStringUtils.isNotEmpty(query)) {
            for (String keyValue : query.split("&")) {
                // A pair without a value is stored with an empty value. Values are stored as
                // written, without URL decoding, and for duplicate keys the last one wins.
                final String[] pair = keyValue.split("=");
                // For a=b=c only b is kept; an empty piece, as in a&&b, stores "" under the key
                // "".
                map.put(pair.length > 0 ? pair[0] : "", pair.length > 1 ? pair[1] : "");
            }
        }
        return map;
    }

    private static MRGSMap retrieveBody(@NonNull HttpRequest request) {
        final HttpRequest.Body body = request.body();
        if (body == null) {
            return new MRGSMap();
        }

        // Compared by reference, so only the APPLICATION_JSON constant itself matches.
        if (body.contentType() != MediaType.APPLICATION_JSON) {
            return new MRGSMap();
        }

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            body.writeTo(os);
            final String json = os.toString("utf-8");
            if (MRGSStringUtils.isEmpty(json)) return new MRGSMap();

            // Only text whose first character is { or [ is parsed; anything else, leading
            // whitespace included, falls through to an empty map.
            if (json.startsWith("{")) {
                return MRGSJson.mapWithString(json);

            } else if (json.startsWith("[")) {
                return parseArray(retrieveAction(request.url()), MRGSJson.listWithString(json));
            }
        } catch (Exception ignored) {
            MRGSStreamUtils.closeSilently(os);
        }
        return new MRGSMap();
    }

    @NonNull
    private static MRGSMap parseArray(String action, MRGSList value) {
        // A JSON array body is kept, under the key metrics, only for the action event_metrics_add.
        return "event_metrics_add".equals(action) ? new MRGSMap("metrics", value) : new MRGSMap();
    }
}
