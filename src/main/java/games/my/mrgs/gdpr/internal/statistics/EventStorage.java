/*
 * Persists unsent events as a set of JSON strings under "unsent_events" in the private preferences
 * file "mrgs.gdpr". It keeps at most one event per action: write drops any stored event with the
 * same action before adding the new one, and remove drops every event with that action.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.gdpr.internal.statistics.events.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class EventStorage {

    private final Context context;

    EventStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPref() {
        return context.getSharedPreferences("mrgs.gdpr", Context.MODE_PRIVATE);
    }

    void write(@NonNull Event event) {
        // Replacing by action means a second accept event overwrites the first instead of queueing
        // beside it.
        List<Event> events = removeEventFromList(read(), event);

        events.add(event);
        write(events);
    }

    private void write(@NonNull List<Event> events) {
        Set<String> data = new HashSet<>();
        for (Event event : events) {
            data.add(event.toJson());
        }

        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        getPref().edit().putStringSet("unsent_events", data).apply();
    }

    @NonNull
    List<Event> read() {
        List<Event> events = new ArrayList<>();
        Set<String> data = getPref().getStringSet("unsent_events", new HashSet<>());
        for (String json : data) {
            events.add(Event.fromJson(json));
        }
        return events;
    }

    void remove(@NonNull Event event) {
        List<Event> events = read();
        write(removeEventFromList(events, event));
    }

    @NonNull
    private List<Event> removeEventFromList(
            @NonNull List<Event> events,
            @NonNull Event eventToRemove
    ) {
        // Matches are collected first and removed afterwards, because removing from the list while
        // iterating it would throw ConcurrentModificationException.
        List<Event> canBeRemoved = new ArrayList<>();
        for (Event e : events) {
            if (e.getAction().equals(eventToRemove.getAction())) {
                canBeRemoved.add(e);
            }
        }

        events.removeAll(canBeRemoved);

        return events;
    }

}
