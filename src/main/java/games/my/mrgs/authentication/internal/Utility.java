/*
 * Turns a redirect URI into a Bundle by merging its query and fragment parameters, and offers
 * helpers to read a long from a Bundle and to encode or decode URL text as UTF-8. parseResponseUri
 * feeds both URI parts through parseUrlQueryString, which collects indexed keys such as name[0]
 * into string lists and stores the other keys as plain strings.
 */
package games.my.mrgs.authentication.internal;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Utility {

    /**
     * Matches array-style query param keys with a single-digit index, such as name[0].
     * Group 1 holds the key without the index; all such keys are collected into one list.
     */
    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d\\])");

    /**
     * The query is parsed first and the fragment is merged over it, so a key present in both keeps
     * the fragment's value: ?code=a#code=b yields code=b.
     */
    public static Bundle parseResponseUri(String url) {
        Uri uri = Uri.parse(url);
        Bundle bundle = parseUrlQueryString(uri.getEncodedQuery());
        bundle.putAll(parseUrlQueryString(uri.getEncodedFragment()));
        return bundle;
    }

    /**
     * Returns an empty bundle for a null or empty query. Keys and values are percent-decoded
     * after splitting.
     */
    private static Bundle parseUrlQueryString(String query) {
        Bundle bundle = new Bundle();
        if (!MRGSStringUtils.isEmpty(query)) {
            String[] parameters = query.split("&");
            Map<String, ArrayList<String>> arrayParams = new HashMap<>();
            for (String parameter : parameters) {
                // The split is on every '=', so a=b=c gives three parts and is skipped, while both
                // key= and a bare key give one part, because Java drops trailing empty strings,
                // and are stored as an empty string.
                String[] keyValuePair = parameter.split("=");
                if (keyValuePair.length == 2) {
                    String key = Uri.decode(keyValuePair[0]);
                    String value = Uri.decode(keyValuePair[1]);
                    Matcher matcher = arrayPattern.matcher(key);
                    if (matcher.matches()) {
                        String arrayKey = matcher.group(1);
                        // The index in the key is ignored and values are appended in the order
                        // they appear, so ids[1]=x&ids[0]=y yields [x, y].
                        ArrayList<String> params = arrayParams.get(arrayKey);
                        if (params == null) {
                            params = new ArrayList<>();
                        }
                        params.add(value);
                        arrayParams.put(arrayKey, params);
                    } else {
                        bundle.putString(key, value);
                    }
                } else if (keyValuePair.length == 1) {
                    bundle.putString(Uri.decode(keyValuePair[0]), "");
                }
            }

            // Lists are written after all plain pairs, so a list replaces any plain string stored
            // under the same base key.
            if (!arrayParams.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : arrayParams.entrySet()) {
                    bundle.putStringArrayList(entry.getKey(), entry.getValue());
                }
            }
        }
        return bundle;
    }

    /**
     * Returns 0 for a null bundle, a missing key, an unparsable string, or any value that is
     * neither Long nor String, including an Integer; "42" gives 42.
     */
    public static long getBundleLong(Bundle bundle, String key) {
        if(bundle == null) return 0L;
        Object bundleValue = bundle.get(key);
        if (bundleValue instanceof Long) {
            return (long) bundleValue;
        } else if (bundleValue instanceof String) {
            try {
                return Long.parseLong((String) bundleValue);
            } catch (NumberFormatException e) {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    /**
     * Uses form encoding, so a space becomes '+'. If UTF-8 is unsupported, the input is returned
     * unchanged.
     */
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Form decoding turns '+' into a space. If UTF-8 is unsupported, the input is returned
     * unchanged.
     */
    public static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return url;
        }
    }
}
