/*
 * Holds one metric event as a flat map from string keys to values. Builder fills defaults of value
 * 1, level 0 and objectId 0, adds metricCode or metricId, and stamps eventTime on build. toJson
 * and fromJson carry an event in and out of storage, and newBuilder copies every param so
 * enrichment can add keys and rebuild.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MetricEvent {
    final Map<String, Object> params;

    private MetricEvent(@NonNull Builder builder) {
        // The event takes the builder's own map rather than a copy, so any later call on the same
        // builder also changes this event.
        params = builder.params;
    }

    private MetricEvent(@NonNull JSONObject json) throws JSONException {
        params = new HashMap<>();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = json.opt(key);
            // An explicit JSON null is read as JSONObject.NULL, which is not Java null, so that
            // key is kept.
            if (key != null && value != null) {
                params.put(key, value);
            }
        }
    }

    @NonNull
    public static MetricEvent.Builder newEvent(@NonNull String metricCode) {
        return new Builder(metricCode);
    }

    @NonNull
    public static MetricEvent.Builder newEvent(int metricId) {
        return new Builder(metricId);
    }

    @NonNull
    static MetricEvent fromJson(@NonNull JSONObject json) throws JSONException {
        return new MetricEvent(json);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry: params.entrySet()) {
            // putOpt skips a null value, so such entries are left out of the JSON.
            json.putOpt(entry.getKey(), entry.getValue());
        }
        return json;
    }

    @NonNull
    Builder newBuilder() {
        return new Builder(this);
    }

    // _______ Builder _______
    public static class Builder {
        private final Map<String, Object> params = new HashMap<>();

        private Builder() {
            params.put("value", 1);
            params.put("level", 0);
            params.put("objectId", 0);
        }

        private Builder(@NonNull MetricEvent event) {
            // Copies every key, eventTime included, so a rebuilt event keeps its first timestamp.
            params.putAll(event.params);
        }

        private Builder(@NonNull String metricCode) {
            this();
            params.put("metricCode", metricCode);
        }

        private Builder(int metricId) {
            this();
            params.put("metricId", metricId);
        }

        @NonNull
        public Builder setValue(int quantity) {
            params.put("value", quantity);
            return this;
        }

        @NonNull
        public Builder setLevel(int level) {
            params.put("level", level);
            return this;
        }

        @NonNull
        public Builder setObjectId(int objectId) {
            params.put("objectId", objectId);
            return this;
        }

        @NonNull
        Builder putOpt(@Nullable String key, @Nullable Object value) {
            // A null key or value is dropped and never stored as null, so an unknown user or
            // device value leaves the key absent; a non-null value replaces any earlier one under
            // the same key.
            if (key != null && value != null) {
                params.put(key, value);
            }
            return this;
        }

        @NonNull
        public MetricEvent build() {
            // Stamps the time of the first build; a rebuild during enrichment keeps the time the
            // event was made.
            if (!params.containsKey("eventTime")) {
                params.put("eventTime", MRGS.timeUnix());
            }
            return new MetricEvent(this);
        }
    }
}
