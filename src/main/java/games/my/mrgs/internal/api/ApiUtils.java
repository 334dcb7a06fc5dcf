/*
 * Static helpers for the HTTP layer: argument checks for timeouts and array ranges, rules for
 * which methods carry a body, and JSON round-tripping of HttpRequest. It also checks headers and
 * text, and rewrites host names and project ids in URLs. The JSON form stores enums by ordinal and
 * the body as Base64, and fromJson reverses toJson.
 */
package games.my.mrgs.internal.api;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ApiUtils {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /**
     * Shared zero-length body with no media type.
     */
    public static final HttpRequest.Body EMPTY_REQUEST = HttpRequest.Body.create(null, ApiUtils.EMPTY_BYTE_ARRAY);

    /**
     * Converts the timeout to whole milliseconds, so 2 SECONDS gives 2000. Negative values, values
     * above Integer.MAX_VALUE ms, and positive values that round down to 0 ms, such as 500
     * MICROSECONDS, are rejected.
     */
    public static int checkTimeout(@NonNull String name, long timeout, TimeUnit unit) {
        if (timeout < 0) {
            throw new IllegalArgumentException(name + " < 0");
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }
        long millis = unit.toMillis(timeout);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " too large.");
        }
        if (millis == 0 && timeout > 0) {
            throw new IllegalArgumentException(name + " too small.");
        }
        return (int) millis;
    }

    /**
     * Case-sensitive; every method other than GET and HEAD may carry a body, but only POST
     * requires one.
     */
    public static boolean permitsRequestBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static boolean requiresRequestBody(@NonNull String method) {
        return method.equals("POST");
    }

    /**
     * (offset | count) < 0 catches either one being negative through the sign bit, and comparing
     * arrayLength - offset with count avoids overflowing offset + count. With length 10, offset 8
     * and count 3, 2 < 3, so it throws.
     */
    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Method and media type are stored as enum ordinals, so reordering those enums breaks stored
     * requests. The body key is omitted when there is no body, which fromJson reads back as null.
     */
    @NonNull
    public static JSONObject toJson(@NonNull HttpRequest httpRequest) throws JSONException, IOException {
        final JSONObject result = new JSONObject();

        final URL url = httpRequest.url();
        result.put("url", url.toString());
        result.put("media_type", httpRequest.mediaType().ordinal());
        result.put("method", httpRequest.method().ordinal());
        result.put("persistent", httpRequest.persistent);

        if (httpRequest.body() != null) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            httpRequest.body().writeTo(baos);
            result.put("body", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
        }

        return result;
    }

    @NonNull
    public static HttpRequest fromJson(@NonNull JSONObject jsonObject) throws MalformedURLException {
        final URL url = new URL(jsonObject.optString("url"));
        // A missing method or media_type gives index -1 and throws ArrayIndexOutOfBoundsException;
        // a missing url gives an empty string and MalformedURLException.
        final Method method = Method.values()[jsonObject.optInt("method", -1)];
        final MediaType mediaType = MediaType.values()[jsonObject.optInt("media_type", -1)];
        final boolean persistent = jsonObject.optBoolean("persistent", false);
        // "-1" stands in for an absent body key.
        final String bodyString = jsonObject.optString("body", "-1");

        final HttpRequest.Body body;

        if (!bodyString.equals("-1")) {
            body = HttpRequest.Body.create(mediaType, Base64.decode(bodyString, Base64.DEFAULT));
        } else {
            body = null;
        }

        return new HttpRequest
                .Builder()
                .url(url)
                .mediaType(mediaType)
                .method(method, body)
                .persistent(persistent)
                .build();
    }

    /**
     * Strings longer than 16 are cut to their first 15 characters. The check returns false at the
     * first ISO control character that is not whitespace, and any exception, such as a null input,
     * also yields false.
     */
    static boolean isPlaintext(String str) {
        try {
            if (str.length() > 16) {
                str = str.substring(0, 15);
            }

            for (int i = 0; i < str.length(); i++) {
                int codePoint = str.codePointAt(i);

                if (Character.isISOControl(codePoint)
                        && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The header name must match exactly, case included. Only identity or gzip, ignoring case,
     * count as known, and no header at all also counts as known.
     */
    static boolean bodyHasUnknownEncoding(List<MRGSPair<String, String>> headers) {
        final Optional<MRGSPair<String, String>> contentEncoding = MRGSCollections.find(headers, "Content-Encoding", (pair, o) -> pair.first.equals(o));

        return contentEncoding.isPresent() && !contentEncoding.get().second.equalsIgnoreCase("identity") && !contentEncoding.get().second.equalsIgnoreCase("gzip");
    }

    /**
     * Inserts "-api" before the first dot when the host has at least two dots, so "a.b.c" becomes
     * "a-api.b.c". Hosts already containing "-api" or with fewer than two dots come back
     * unchanged.
     */
    @NonNull
    public static String toApiHost(@NonNull String host) {
        if (host.contains("-api")) {
            return host;
        } else {
            int firstIndex = host.indexOf('.');
            int lastIndex = host.lastIndexOf('.');
            if (firstIndex != -1 && firstIndex != lastIndex) {
                return new StringBuilder(host)
                        .insert(firstIndex, "-api")
                        .toString();
            } else {
                return host;
            }
        }
    }

    public static boolean isApiHost(@NonNull String host) {
        return host.contains("-api");
    }

    /**
     * Replaces the third path segment with the target id when that segment is an integer different
     * from the target. "/v1/123/events" splits to ["", "v1", "123", "events"]; with target 456 it
     * becomes "/v1/456/events/", a trailing slash always being appended. Query and fragment are
     * kept. On an empty target, a short path or any error, the original request is returned.
     */
    public static HttpRequest replaceProjectId(@NonNull String targetProjectId, @NonNull final HttpRequest httpRequest) {
        if (MRGSStringUtils.isEmpty(targetProjectId)) {
            MRGSLog.error("Couldn't modify request, cause: projectId cannot be null or empty.");
            return httpRequest;
        }

        final URL originalUrl = httpRequest.url;
        final String[] pathSegments = originalUrl.getPath().split("/");

        if (pathSegments.length < 3) {
            MRGSLog.d("Couldn't modify request, cause: too short path: " + originalUrl.getPath());
            return httpRequest;
        }

        final String projectId = pathSegments[2];

        if (MRGSStringUtils.isEmpty(projectId)
                || !MRGSStringUtils.isInteger(projectId)
                || projectId.equals(targetProjectId)) {
            return httpRequest;
        }

        try {
            pathSegments[2] = targetProjectId;
            String modifiedPath = String.join("/", pathSegments) + "/";

            URL modifiedUrl = new URL(
                    originalUrl.getProtocol() + "://"
                            + originalUrl.getAuthority()
                            + modifiedPath
                            + (originalUrl.getQuery() != null ? "?" + originalUrl.getQuery() : "")
                            + (originalUrl.getRef() != null ? "#" + originalUrl.getRef() : "")
            );

            MRGSLog.d("Request " + httpRequest.url + " will be sent to " + targetProjectId + " project.");
            return httpRequest.newBuilder().url(modifiedUrl).build();
        } catch (Exception e) {
            MRGSLog.error("Couldn't modify request, cause: ", e);
        }

        return httpRequest;
    }

}
