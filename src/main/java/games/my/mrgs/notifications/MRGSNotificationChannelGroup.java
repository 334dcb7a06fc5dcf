/*
 * Immutable pair of a group id and a display name, with a toString that quotes both.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

/**
 * A notification channel group: the id identifies it, the name is its label.
 */
public final class MRGSNotificationChannelGroup {

    @NonNull private final String id;
    @NonNull private final String name;

    public MRGSNotificationChannelGroup(@NonNull String id, @NonNull String name) {
        // Both values are stored as given, with no null or empty check.
        this.id = id;
        this.name = name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSNotificationChannelGroup{id='" + id + "', name='" + name + "'}";
    }
}
