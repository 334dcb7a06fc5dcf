/*
 * Keeps queued metric events in private SharedPreferences as one JSON array string, with the
 * number of events in a separate count key. Each method rereads the preference and locks on this
 * instance, so a read-and-rewrite through one storage object is not interleaved with another.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class MetricEventStorage {
    private final Context context;

    MetricEventStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE);
    }

    @WorkerThread
    @NonNull
    public List<MetricEvent> readAndClear() {
        synchronized (this) {
            final List<MetricEvent> events = new ArrayList<>();

            JSONArray json = readEvents();
            for (int i = 0; i < json.length(); i++) {
                try {
                    // An unreadable entry is logged and skipped, and the clear below still removes
                    // it, so it is lost.
                    events.add(MetricEvent.fromJson(json.getJSONObject(i)));
                } catch (JSONException e) {
                    MRGSLog.d("MRGSMetrics readAndClear failed, cause: " + e);
                }
            }
            // Storing null removes the key, so the next read falls back to "[]".
            getPrefs().edit().putString("events", null).putInt("count", 0).apply();

            return events;
        }
    }

    @NonNull
    private JSONArray readEvents() {
        // Unparsable stored text is treated as empty, and the next addEvent overwrites it.
        String text = getPrefs().getString("events", "[]");
        final JSONArray json;
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
        return json;
    }

    @WorkerThread
    public void addEvent(@NonNull MetricEvent event) {
        synchronized (this) {
            JSONArray json = readEvents();
            try {
                json.put(event.toJson());
                // The count is written together with the array so getCount can answer without
                // parsing the JSON.
                getPrefs().edit().putString("events", json.toString()).putInt("count", json.length()).apply();
            } catch (JSONException e) {
                // On failure the preference is left unchanged and the event is not stored.
                MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
            }
        }
    }

    @WorkerThread
    public int getCount() {
        synchronized (this) {
            return getPrefs().getInt("count", 0);
        }
    }
}
