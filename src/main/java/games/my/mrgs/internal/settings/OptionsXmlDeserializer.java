/*
 * Reads the Options section of the settings XML into a service params object built from the given
 * app id and secret. deserialize collects each child element's trimmed text by tag name, then
 * parseDate removes every recognised key and converts it with the base class helpers and defaults.
 * Keys still left afterwards are reported as unknown, not rejected.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OptionsXmlDeserializer extends XmlDeserializer<MRGServiceParams> {

    private final String appId;
    private final String appSecret;

    @VisibleForTesting
    OptionsXmlDeserializer(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @NonNull
    public static OptionsXmlDeserializer newInstance(@NonNull String appId, @NonNull String appSecret) {
        return new OptionsXmlDeserializer(appId, appSecret);
    }

    public MRGServiceParams deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        final Map<String, String> params = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "Options");
        // Stops at the first end tag at this level, which is the close of Options, since
        // readString leaves the parser on each child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if ("Options".equals(parser.getName()) || parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // A repeated tag keeps only its last value.
            params.put(tag, readString(parser, tag));
        }
        parser.require(XmlPullParser.END_TAG, null, "Options");

        final MRGServiceParams result = parseDate(params);
        // Anything not removed by parseDate is unknown; for example a misspelled debg tag stays in
        // the map and produces a warning and an integration problem while parsing continues.
        if (!params.isEmpty()) {
            final String message = "unknown \"Options\" params: " + params.toString();
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", message);
            MRGSLog.warning("MRGService.xml " + message);
        }

        return result;
    }

    @NonNull
    private MRGServiceParams parseDate(@NonNull Map<String, String> params) {
        // Platform is the only required key; a missing, empty or unmatched value throws, which
        // MRGSSettings.parse catches and reports.
        final String platform = params.remove("platform");
        final MRGSPlatform mrgsPlatform = readPlatform(platform);
        if (mrgsPlatform == null) {
            throw new IllegalArgumentException("Couldn't read \"platform\": " + platform + " from \"Options\" section of MRGService.xml config");
        }

        final MRGServiceParams serviceParams = MRGServiceParams.init(appId, appSecret, mrgsPlatform);
        // readBoolean gives true only for the text true in any case: debug set to TRUE gives true,
        // while yes or 1 gives false; an absent tag yields null and thus the default.
        serviceParams.setDebuggable(readBoolean(params.remove("debug"), false));
        serviceParams.setTestDevice(readBoolean(params.remove("testDevice"), false));
        serviceParams.setCrashReportEnabled(readBoolean(params.remove("crashReports"), false));
        serviceParams.setPushIcon(params.remove("pushIcon"));
        serviceParams.setPushIconLarge(params.remove("pushLargeIcon"));
        serviceParams.setDeferredPushStart(readBoolean(params.remove("deferredPushStart"), false));
        // Unlike the other flags, clearNotificationTray and automaticPaymentTracking default to
        // true when absent.
        serviceParams.setClearNotificationTrayEnabled(readBoolean(params.remove("clearNotificationTray"), true));
        serviceParams.setBillingSubstitution(params.remove("billingSubstitution"));
        serviceParams.setUserAnonymizationEnabled(readBoolean(params.remove("userAnonymization"), false));
        serviceParams.setUtmSource(params.remove("utmSource"));
        serviceParams.setAutomaticPaymentTracking(readBoolean(params.remove("automaticPaymentTracking"), true));
        // A non-numeric value such as abc is logged and falls back to 1, as does an absent tag.
        serviceParams.setBillingVersionAtFirstRun(readInt(params.remove("billingVersionAtFirstRun"), 1));
        return serviceParams;
    }

    @Nullable
    private MRGSPlatform readPlatform(@Nullable String platform) {
        if (MRGSStringUtils.isNotEmpty(platform)) {
            for (MRGSPlatform item : MRGSPlatform.values()) {
                // Matched case-insensitively against each platform's name, returning the first
                // match.
                if (item.platformName.equalsIgnoreCase(platform)) {
                    return item;
                }
            }
        }
        return null;
    }
}
