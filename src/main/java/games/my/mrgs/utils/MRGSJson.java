/*
 * Bridges org.json and the SDK's map and list types in both directions. Parsing wraps a JSONObject
 * or JSONArray and walks it recursively through fromJson. Serializing walks maps and collections
 * recursively through toJson. Parse failures give null, while serialize failures are logged and
 * also give null.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON text to MRGSMap / MRGSList trees and back. Objects become MRGSMap, arrays
 * MRGSList, JSON null a null value, and numbers Integer, Long or Double as the parser reads them.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * Returns null when the text is empty or is not a JSON object.
     */
    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            // new JSONObject throws for text that isn't an object, for example an array, and that
            // ends here as null.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the text is empty or is not a JSON array.
     */
    @Nullable
    public static MRGSList<Object> listWithString(@Nullable String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    @Nullable
    public static String stringWithMap(@Nullable Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        try {
            return toJson(map).toString();
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson couldn't convert map to json", e);
            return null;
        }
    }

    @Nullable
    public static String stringWithList(@Nullable List<?> list) {
        if (list == null) {
            return null;
        }
        try {
            return toJson(list).toString();
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson couldn't convert list to json", e);
            return null;
        }
    }

    @NonNull
    public static Map<String, Object> toHashMap(@NonNull JSONObject json) throws JSONException {
        Map<String, Object> result = new HashMap<>();
        // The same walk as toMap but into a plain HashMap. Nested values still become MRGSMap and
        // MRGSList through fromJson, and JSON errors go to the caller.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, fromJson(json.get(key)));
        }
        return result;
    }

    /**
     * Unlike JSONObject.optString, a missing key and a JSON null both give "".
     */
    @NonNull
    public static String optString(@NonNull JSONObject json, @NonNull String key) {
        Object value = json.opt(key);
        // Other values come back as their text; for example, a number 5 gives "5".
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    private static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap result = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, fromJson(json.get(key)));
        }
        return result;
    }

    private static MRGSList<Object> toList(JSONArray json) throws JSONException {
        MRGSList<Object> result = new MRGSList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            result.add(fromJson(json.get(i)));
        }
        return result;
    }

    private static Object fromJson(Object value) throws JSONException {
        // The recursion follows the JSON nesting, so each nested object or array becomes its own
        // MRGSMap or MRGSList.
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL is turned into Java null so callers never see the org.json marker.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject result = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are stringified with String.valueOf, so a null key becomes "null". When two
                // keys have the same text, only the one met later in iteration is kept.
                result.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Collection) {
            JSONArray result = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Items are converted recursively too, so a List of Maps becomes an array of JSON
                // objects.
                result.put(toJson(item));
            }
            return result;
        }
        // Strings, numbers, booleans, null and arrays as JSON values; any other object as its text.
        return JSONObject.wrap(value);
    }
}
