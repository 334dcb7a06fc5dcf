/*
 * Base for the settings XML readers, giving them typed conversions with defaults and a reader for
 * a simple text-only element. readString checks the start tag, reads optional text, checks the end
 * tag and trims, leaving the parser on that end tag for the caller's loop.
 */
package games.my.mrgs.internal.settings;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class XmlDeserializer<R> {

    /**
     * Accepts a Boolean or its text; null or any other type returns the default.
     */
    protected boolean readBoolean(@Nullable Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (boolean) value;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    protected int readInt(@Nullable Object intValue, int defaultValue) {
        if (intValue instanceof Integer) {
            return (int) intValue;
        } else if (intValue instanceof String) {
            try {
                return Integer.parseInt((String) intValue);
            } catch (Exception ex) {
                Log.e("MRGService", "Couldn't read int: " + intValue, ex);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    @NonNull
    protected String readString(@NonNull XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, key);
        final String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, key);
        return value.trim();
    }

    @NonNull
    private String readText(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        String value = "";
        // For an empty element next() already returns the end tag, so value stays empty and the
        // parser stays there; with text, nextTag moves on, and a nested element after the text
        // fails the end-tag require in readString.
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        }
        return value;
    }
}
