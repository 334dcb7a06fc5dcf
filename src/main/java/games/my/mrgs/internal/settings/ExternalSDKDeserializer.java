/*
 * Turns the ExternalSDK section of the settings XML into a map from each child element's tag name
 * to a JSON object of its trimmed attributes. deserialize walks the children and hands each start
 * tag to readSDK, which expects the child to be empty and stops on its end tag.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ExternalSDKDeserializer extends XmlDeserializer<Map<String, JSONObject>> {

    @VisibleForTesting
    ExternalSDKDeserializer() {
    }

    @NonNull
    public static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    public Map<String, JSONObject> deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException, JSONException {
        final Map<String, JSONObject> result = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "ExternalSDK");
        // The loop ends at the first end tag at this level; because readSDK leaves the parser on
        // each child's end tag, the next end tag seen is the section's own close.
        while (parser.next() != XmlPullParser.END_TAG) {
            if ("ExternalSDK".equals(parser.getName()) || parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // A repeated tag name replaces the earlier entry.
            result.put(parser.getName(), readSDK(parser, parser.getName()));
        }
        parser.require(XmlPullParser.END_TAG, null, "ExternalSDK");

        return result;
    }

    @Nullable
    private JSONObject readSDK(XmlPullParser parser, String sdkName) throws XmlPullParserException, IOException, JSONException {
        if (parser == null) {
            return null;
        }
        final JSONObject obj = new JSONObject();
        parser.require(XmlPullParser.START_TAG, null, sdkName);
        final int count = parser.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            final String key = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            obj.putOpt(key.trim(), value.trim());
        }
        // Child elements must have no content: a nested tag or non-whitespace text makes nextTag
        // or the following require throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, sdkName);
        return obj;
    }
}
