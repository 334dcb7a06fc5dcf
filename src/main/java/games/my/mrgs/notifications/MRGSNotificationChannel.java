/*
 * Mutable description of a notification channel. The id, name and importance are fixed at
 * construction; description, group and sound start as null, and lights and vibration start as off.
 * Callers fill these in through the setters before handing the object over. toString prints every
 * field, with null fields shown as 'null' inside quotes.
 */
package games.my.mrgs.notifications;

import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Settings of one notification channel, as createNotificationChannel applies them and
 * getNotificationChannels reads them back. A null or empty sound leaves the system default sound.
 */
public final class MRGSNotificationChannel {

    @NonNull private final String id;
    @NonNull private final String name;
    /**
     * An importance level as defined by NotificationManager, stored as given with no range check.
     */
    private final int importance;
    @Nullable private String description;
    /**
     * Expected to hold the id of a channel group when set; null leaves the channel ungrouped.
     */
    @Nullable private String group;
    @Nullable private String sound;
    /**
     * Defaults to false, so lights stay off unless enableLights(true) is called.
     */
    private boolean showLights;
    /**
     * Defaults to false, so vibration stays off unless enableVibration(true) is called.
     */
    private boolean vibration;

    public MRGSNotificationChannel(@NonNull String id, @NonNull String name) {
        // A channel created without an importance gets IMPORTANCE_DEFAULT.
        this(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public MRGSNotificationChannel(@NonNull String id, @NonNull String name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * null clears the description.
     */
    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Nullable
    public String getGroup() {
        return group;
    }

    public void setGroup(@Nullable String group) {
        this.group = group;
    }

    /**
     * Name of a raw resource of the app, without extension.
     */
    @Nullable
    public String getSound() {
        return sound;
    }

    /**
     * Passing null or an empty string keeps the system default sound.
     */
    public void setSound(@Nullable String sound) {
        this.sound = sound;
    }

    public boolean shouldShowLights() {
        return showLights;
    }

    public void enableLights(boolean showLights) {
        this.showLights = showLights;
    }

    public boolean shouldVibrate() {
        return vibration;
    }

    public void enableVibration(boolean vibration) {
        this.vibration = vibration;
    }

    @NonNull
    @Override
    public String toString() {
        // A channel with only id "news" and name "News" prints description='null', group='null'
        // and sound='null'.
        return "MRGSNotificationChannel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", importance=" + importance +
                ", description='" + description + '\'' +
                ", group='" + group + '\'' +
                ", sound='" + sound + '\'' +
                ", showLights=" + showLights +
                ", vibration=" + vibration +
                '}';
    }
}
