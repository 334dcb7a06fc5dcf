/*
 * Collects static helpers that share no state beyond one SecureRandom and one named preferences
 * file. Every user-defaults setter writes with apply(), which updates memory at once and disk
 * later. encode and decode build and open an envelope of IV, ciphertext and GCM tag, and
 * encryptForMRGS and decryptFromMRGS wrap them in Base64 with a key from MRGSDefine. formatForHTTP
 * and fromHTTP turn maps into URL-encoded form text and turn query text back into a flat map.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers the whole SDK shares: time, the user defaults, the cipher of stored data, hashes,
 * ids and the HTTP form format.
 */
public final class MRGS {
    /**
     * Every text-to-bytes step uses this charset, so results don't depend on the device's default
     * charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    // encode writes a random IV of this size in front of the AES-GCM output, whose tag has TAG_BITS.
    private static final int IV_LENGTH = 12;
    /**
     * 128 bits is a 16-byte tag, so the shortest valid envelope is 12 + 16 = 28 bytes, which is
     * the bound decode checks.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MRGS() {
    }

    //
    // Time

    /**
     * Current unix time in seconds.
     */
    public static int timeUnix() {
        // Integer division drops the milliseconds, e.g. 1234567890999 ms gives 1234567890 s.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Number of the current local day since 1970-01-01; it changes at local midnight.
     */
    public static int day() {
        long now = System.currentTimeMillis();
        // The zone offset, including daylight saving at that instant, is added before dividing, so
        // the count changes at local midnight. With +3 h, 22:00 UTC is 01:00 local time and
        // already falls into the next day.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
    }

    /**
     * Seconds since boot, counting deep sleep.
     */
    public static long elapsedRealtime() {
        // The result is in whole seconds, truncated, and unlike timeUnix it can't jump when the
        // wall clock is changed.
        return SystemClock.elapsedRealtime() / 1000L;
    }

    //
    // User defaults: one private preferences file of the SDK

    private static SharedPreferences userDefaults() {
        return MRGSSharedPreferences.newInstance(USER_DEFAULTS);
    }

    public static boolean getUserDefaults(@NonNull String key, boolean defValue) {
        return userDefaults().getBoolean(key, defValue);
    }

    public static int getUserDefaults(@NonNull String key, int defValue) {
        return userDefaults().getInt(key, defValue);
    }

    public static long getUserDefaults(@NonNull String key, long defValue) {
        return userDefaults().getLong(key, defValue);
    }

    public static String getUserDefaults(@NonNull String key, @Nullable String defValue) {
        return userDefaults().getString(key, defValue);
    }

    public static void setUserDefaults(@NonNull String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }

    public static void setUserDefaults(@NonNull String key, int value) {
        userDefaults().edit().putInt(key, value).apply();
    }

    public static void setUserDefaults(@NonNull String key, long value) {
        userDefaults().edit().putLong(key, value).apply();
    }

    /**
     * A null value removes the key.
     */
    public static void setUserDefaults(@NonNull String key, @Nullable String value) {
        userDefaults().edit().putString(key, value).apply();
    }

    @Nullable
    public static Set<String> getUserDefaultsStrings(@NonNull String key, @Nullable Set<String> defValue) {
        // The returned set belongs to the preferences store, so copy it before changing it.
        return userDefaults().getStringSet(key, defValue);
    }

    public static void setUserDefaultsStrings(@NonNull String key, @Nullable Set<String> value) {
        userDefaults().edit().putStringSet(key, value).apply();
    }

    //
    // Cipher of the stored data: AES-GCM under the SHA-256 of the key, with a random IV in front.

    @Nullable
    public static byte[] encode(@NonNull byte[] data, @NonNull byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call means two encodes of the same data and key give
            // different bytes, and GCM needs the IV never to repeat under one key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            // doFinal returns the ciphertext with the 16-byte tag appended. For example, 5 data
            // bytes seal to 21, and the result holds 12 + 21 = 33.
            byte[] sealed = cipher.doFinal(data);
            byte[] result = new byte[IV_LENGTH + sealed.length];
            // The layout is the IV first, then ciphertext and tag; decode reads the IV back from
            // these first 12 bytes.
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            MRGSLog.error("MRGS.encode failed", e);
            // Any algorithm or key failure ends in null, so callers must handle a missing result.
            return null;
        }
    }

    /**
     * Returns null when the data wasn't encoded with this key or is damaged.
     */
    @Nullable
    public static byte[] decode(@Nullable byte[] data, @NonNull byte[] key) {
        return decode(data, key, true);
    }

    /**
     * @param logError whether a failure is logged here; callers that log their own pass false.
     */
    @Nullable
    public static byte[] decode(@Nullable byte[] data, @NonNull byte[] key, boolean logError) {
        // Input shorter than 28 bytes can't hold both an IV and a tag, so it is refused before any
        // cipher work.
        if (data == null || data.length < IV_LENGTH + TAG_BITS / 8) {
            if (logError) {
                MRGSLog.error("MRGS.decode: no encoded data");
            }
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // Only the bytes after the IV are decrypted. GCM checks the tag, and a wrong key or
            // any changed byte throws AEADBadTagException, a GeneralSecurityException, which
            // becomes null below.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            if (logError) {
                MRGSLog.error("MRGS.decode failed: " + e);
            }
            return null;
        }
    }

    private static SecretKeySpec secretKey(byte[] key) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so a key of any length becomes an AES-256 key, and
        // encode and decode derive the same key from the same bytes.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    /**
     * Encodes text with the SDK's user-data key; the result is Base64.
     */
    @Nullable
    public static String encryptForMRGS(@NonNull String text) {
        byte[] encoded = encode(text.getBytes(UTF_8), usersDataKey());
        // NO_WRAP keeps the text on one line, and decryptFromMRGS decodes with the same flag.
        return encoded != null ? Base64.encodeToString(encoded, Base64.NO_WRAP) : null;
    }

    /**
     * Reverses encryptForMRGS; null when the text can't be decoded.
     */
    @Nullable
    public static String decryptFromMRGS(@NonNull String text) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which is caught
            // below. Valid Base64 that fails decryption gets null from decode instead.
            byte[] decoded = decode(Base64.decode(text, Base64.NO_WRAP), usersDataKey());
            return decoded != null ? new String(decoded, UTF_8) : null;
        } catch (IllegalArgumentException e) {
            MRGSLog.error("MRGS.decryptFromMRGS: not Base64");
            return null;
        }
    }

    private static byte[] usersDataKey() {
        // Both directions take their key from here, so stored text reads back only while this key
        // text stays the same.
        return MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS_DATA).getBytes(UTF_8);
    }

    //
    // Hashes and ids

    /**
     * Lowercase hex MD5 of the UTF-8 text.
     */
    @NonNull
    public static String md5(@NonNull String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            // A missing MD5 algorithm becomes an unchecked error instead of a wrong hash.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex MD5 of the file's content, or "" when it can't be read.
     */
    @NonNull
    public static String md5File(@NonNull String path) {
        InputStream input = null;
        try {
            input = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reading in 8 KB chunks keeps memory use flat for large files.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            MRGSLog.error("MRGS.md5File couldn't read " + path + ": " + e);
            return "";
        } finally {
            // This runs on every path; input is still null when the file couldn't be opened.
            MRGSStreamUtils.closeSilently(input);
        }
    }

    public static boolean isMd5Hash(@Nullable String text) {
        // Accepts exactly 32 hex digits in either case; quotes, a W/ prefix or any other length
        // fail.
        return text != null && text.matches("[0-9a-fA-F]{32}");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes the high nibble, then the low one. The & 0xF masks undo sign extension, so
            // byte -1 gives "ff", and forDigit yields lowercase letters.
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * 32 hex digits, random.
     */
    @NonNull
    public static String generateUniqueId() {
        // Hashing the UUID text turns it into 32 hex digits without dashes.
        return md5(UUID.randomUUID().toString());
    }

    /**
     * A random UUID in its usual text form.
     */
    @NonNull
    public static String generateUniqueIdNew() {
        return UUID.randomUUID().toString();
    }

    /**
     * A random number from min (inclusive) to max (exclusive).
     */
    public static int random(int min, int max) {
        // nextInt needs a positive bound, so max must exceed min; random(5, 8) returns 5, 6 or 7.
        return min + RANDOM.nextInt(max - min);
    }

    //
    // Device

    /**
     * Whether the system trusts the ISRG Root X1 certificate (Android 7.1.1 and later).
     */
    public static boolean isISRGSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * The IAB TCF consent string that a consent tool stored, or "" when there is none.
     */
    @NonNull
    public static String getTCFString(@NonNull Context context) {
        // IABTCF_TCString is the key the IAB TCF standard uses in the app's default preferences,
        // outside the SDK's own file.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "");
    }

    //
    // HTTP form format

    /**
     * URL-encoded form text of the map. Nested maps and lists become prefix[key] entries; the
     * prefix is the name of the map itself, or null at the top.
     */
    @NonNull
    public static String formatForHTTP(@NonNull Map<?, ?> params, @Nullable String prefix) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // Keys stay raw here and are encoded in formatValue. For example, prefix "user" and
            // key "name" give "user[name]", which is sent as user%5Bname%5D.
            String key = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
            String part = formatValue(key, entry.getValue());
            // Empty parts from empty nested maps or lists are skipped, so no stray or doubled '&'
            // appears.
            if (part.length() > 0) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    private static String formatValue(String key, Object value) {
        if (value instanceof Map) {
            // The bracketed key becomes the prefix one level down, so {"a": {"b": 1}} gives
            // a%5Bb%5D=1.
            return formatForHTTP((Map<?, ?>) value, key);
        }
        if (value instanceof List) {
            // Indices become keys, so ["x", "y"] under "tags" gives tags[0]=x and tags[1]=y; the
            // order of pairs follows the HashMap's iteration.
            Map<Integer, Object> items = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                items.put(i, list.get(i));
            }
            return formatForHTTP(items, key);
        }
        // A null value is sent empty, e.g. "k=", and URLEncoder turns spaces into '+'.
        return urlEncode(key) + "=" + urlEncode(value == null ? "" : value.toString());
    }

    /**
     * Parameters of the URL's query and fragment; the whole text is read as a query when it has
     * neither.
     */
    @NonNull
    public static Map<String, String> fromHTTP(@Nullable String url) {
        Map<String, String> result = new HashMap<>();
        if (url == null) {
            return result;
        }
        int start = -1;
        for (int i = 0; i < url.length() && start < 0; i++) {
            char c = url.charAt(i);
            if (c == '?' || c == '#') {
                start = i;
            }
        }
        // With neither marker, the whole text is read as a query. "a?x=1#y=2" leaves "x=1#y=2",
        // which the split below turns into x=1 and y=2.
        String query = start >= 0 ? url.substring(start + 1) : url;
        for (String pair : query.split("[&#]")) {
            int eq = pair.indexOf('=');
            // eq > 0 drops pieces without '=' and pieces with an empty name such as "=v"; a
            // repeated name keeps its last value.
            if (eq > 0) {
                result.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
            }
        }
        return result;
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape is kept as written, e.g. "50%" stays "50%", instead of failing
            // the whole parse.
            return text;
        }
    }
}
