/*
 * Builds settings from a JSON object: two flags and a list of revenue segments. Each flag is on
 * only when its key holds exactly 1.
 */
package games.my.mrgs.internal.config;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class IronSourceConfig {

    private final boolean isSegmentEnabled;
    private final boolean isErrorReportingEnabled;
    /**
     * Filled once by the constructor, in the order of the JSON array, with unparsable entries left
     * out.
     */
    private final List<Segment> segments = new ArrayList<>();

    private IronSourceConfig(@NonNull JSONObject jsonObject) {
        isSegmentEnabled = jsonObject.optInt("segmentsEnabled") == 1;
        isErrorReportingEnabled = jsonObject.optInt("errorLoggingEnabled") == 1;

        JSONArray segmentsJson = jsonObject.optJSONArray("segments");
        if (segmentsJson != null) {
            for (int i = 0; i < segmentsJson.length(); i++) {
                try {
                    // optJSONObject returns null for a non-object entry, and the Segment
                    // constructor then throws, so that entry is logged and skipped rather than
                    // ending the parse.
                    segments.add(new Segment(segmentsJson.optJSONObject(i)));
                } catch (Exception e) {
                    Log.d("MRGService", "Couldn't parse segment, cause: " + e);
                }
            }
        }
    }

    @NonNull
    public static IronSourceConfig from(@NonNull JSONObject jsonObject) {
        return new IronSourceConfig(jsonObject);
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IronSourceConfig{");
        sb.append("isSegmentEnabled=").append(isSegmentEnabled);
        sb.append("isErrorReportingEnabled=").append(isErrorReportingEnabled);
        sb.append(", segments=").append(segments);
        sb.append('}');
        return sb.toString();
    }

    public static class Segment {
        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        Segment(@NonNull JSONObject jsonObject) {
            name = jsonObject.optString("name");
            // A missing minRevenue becomes NaN, because optDouble without a fallback returns NaN.
            minRevenue = jsonObject.optDouble("minRevenue");
            // A missing maxRevenue leaves the band open above, as Double.MAX_VALUE.
            maxRevenue = jsonObject.optDouble("maxRevenue", Double.MAX_VALUE);
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Segment{");
            sb.append("name='").append(name).append('\'');
            sb.append(", minRevenue=").append(minRevenue);
            sb.append(", maxRevenue=").append(maxRevenue);
            sb.append('}');
            return sb.toString();
        }
    }
}
