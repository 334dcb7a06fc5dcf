/*
 * Collects custom analytics events and sends them in batches. trackEvent stamps the time on the
 * caller's thread. Then, on a single background thread, it builds the event JSON, appends it to a
 * JSON array stored as one string in SharedPreferences, and checks whether to flush. flush clears
 * the stored array and sends the events once the device id is known, adding the id to each. The
 * synchronized methods share that stored array, and lastSentTime drives the time-based flush.
 */
package games.my.mrgs.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers custom events in private SharedPreferences and sends them to api/{id}/event/tracker/add/
 * when 5 are stored or 5 minutes have passed, as MetricsCenter does for metrics.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Tracker {
    /**
     * 300, compared in flushIfNeed against values from MRGS.timeUnix.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);
    private static volatile Tracker instance;

    /**
     * Starts at 0, so the first flushIfNeed after start passes the time check and tries to flush.
     */
    private volatile long lastSentTime = 0L;
    /**
     * A single thread keeps events in the order trackEvent was called and keeps the prefs
     * read-modify-write off the caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Context context;

    @NonNull
    public static Tracker getInstance() {
        Tracker localInstance = instance;
        if (localInstance == null) {
            synchronized (Tracker.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Double-checked locking: the volatile field makes the fully built Tracker
                    // visible to other threads.
                    instance = localInstance = new Tracker(MRGService.getAppContext());
                }
            }
        }
        return localInstance;
    }

    Tracker(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs_tracker_event_storage", Context.MODE_PRIVATE);
    }

    public void trackEvent(@NonNull String event, @Nullable Map<String, Object> params) {
        // User and app fields are taken when the event is queued; the device id when it is sent.
        final int eventTime = MRGS.timeUnix();
        executor.execute(() -> {
            try {
                // The reserved keys written next overwrite params of the same name; for example, a
                // param "event" is replaced by the event name.
                final JSONObject json = params != null ? new JSONObject(params) : new JSONObject();
                json.put("event", event);
                json.put("eventTime", eventTime);
                json.putOpt("userId", MRGSUsers.getInstance().getCurrentUserId());
                json.putOpt("appVersion", MRGSApplication.getInstance().getApplicationVersion());
                json.putOpt("appBuild", MRGSApplication.getInstance().getApplicationBuild());
                addEvent(json);
                flushIfNeed();
            } catch (Exception e) {
                MRGSLog.error("MRGSTracker trackEvent failed, cause: " + e);
            }
        });
    }

    private synchronized void addEvent(@NonNull JSONObject event) {
        final JSONArray events = readEvents();
        events.put(event);
        // The whole array is rewritten for each event. apply writes to disk later, but the prefs
        // already hold the new string for the next readEvents.
        getPrefs().edit().putString("events", events.toString()).apply();
    }

    @NonNull
    private synchronized JSONArray readEvents() {
        try {
            // Stored text that isn't a JSON array reads as empty, and the next addEvent overwrites
            // it.
            return new JSONArray(getPrefs().getString("events", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public synchronized void flushIfNeed() {
        // Example: with lastSentTime 1000 and 3 stored events, a check at 1299 does nothing and a
        // check at 1300 flushes.
        if (readEvents().length() >= 5 || MRGS.timeUnix() >= (lastSentTime + MAX_TIME_TO_SENDING)) {
            flush();
        }
    }

    public synchronized void flush() {
        final MRGServiceApi serviceApi = TransferManager.serviceApi();
        // Until the service runs, events stay stored and the next check tries again.
        if (!MRGService.getInstance().isInitialized() || serviceApi == null) {
            return;
        }
        // Set before the empty check, so a check that finds nothing still restarts the 5-minute
        // timer.
        lastSentTime = MRGS.timeUnix();
        final JSONArray stored = readEvents();
        if (stored.length() == 0) {
            return;
        }
        // Cleared before sending, so events added while the device id is fetched start a new batch
        // instead of being sent twice.
        getPrefs().edit().putString("events", null).apply();

        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            final List<JSONObject> events = new ArrayList<>();
            for (int i = 0; i < stored.length(); i++) {
                final JSONObject event = stored.optJSONObject(i);
                if (event != null) {
                    try {
                        // putOpt skips a null deviceId; a stored element that isn't an object is
                        // dropped.
                        events.add(event.putOpt("deviceId", deviceId));
                    } catch (JSONException ignored) {
                    }
                }
            }
            serviceApi.events("event/tracker/add/", events);
        });
    }
}
