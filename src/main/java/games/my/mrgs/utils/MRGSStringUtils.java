/*
 * Static string helpers for emptiness and integer checks, joining, masking secrets for logs, and
 * pointing page links at another host. Every method is stateless. DEFAULT_HOSTS is the only shared
 * data, and the code here only reads it.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public final class MRGSStringUtils {
    /**
     * Hosts of the links that the bundled pages carry until a custom host is set.
     */
    private static final String[] DEFAULT_HOSTS = {"portal.example/", "mrgs.my.games/"};

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(@Nullable CharSequence value) {
        // Null and zero length both count as empty, but whitespace does not, so a single space is
        // not empty.
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence value) {
        return !isEmpty(value);
    }

    @NonNull
    public static String join(@NonNull Iterable<String> values, @NonNull String separator) {
        StringBuilder builder = new StringBuilder();
        // The separator goes between values: a, b and c joined with ", " give "a, b, c". No values
        // give an empty string.
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
        }
        return builder.toString();
    }

    @NonNull
    public static String join(@NonNull String separator, @NonNull String[] values) {
        // The array form delegates to the Iterable form through Arrays.asList, which wraps the
        // array without copying it.
        return join(Arrays.asList(values), separator);
    }

    /**
     * Masks a secret for logs: only its first four characters stay, and only when it is longer
     * than eight.
     */
    @NonNull
    public static String cutCredentials(@Nullable String value) {
        if (isEmpty(value)) {
            return "";
        }
        // Ten characters give 4 visible plus 6 stars, so abcdefghij becomes abcd******. Eight or
        // fewer characters are starred in full. The result always keeps the input's length.
        int visible = value.length() > 8 ? 4 : 0;
        StringBuilder builder = new StringBuilder(value.substring(0, visible));
        for (int i = visible; i < value.length(); i++) {
            builder.append('*');
        }
        return builder.toString();
    }

    public static boolean isInteger(@Nullable String value) {
        if (isEmpty(value)) {
            return false;
        }
        try {
            // This relies on parseInt, so a leading sign passes. Spaces fail, and so do values
            // past the int range, such as 2147483648.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Points the links to the default hosts at the given host, e.g. with host "my.host"
     * "https://mrgs.my.games/pub/terms.php" becomes "https://my.host/pub/terms.php".
     */
    @NonNull
    public static String replaceDefaultUrls(@NonNull String html, @NonNull String host) {
        // A slash is appended when missing, because the default hosts end in one and the path
        // after them must keep its separator.
        String target = host.endsWith("/") ? host : host + "/";
        for (String defaultHost : DEFAULT_HOSTS) {
            // Only occurrences right after "://" are rewritten, so a host named in plain text
            // stays unchanged.
            html = html.replace("://" + defaultHost, "://" + target);
        }
        return html;
    }
}
