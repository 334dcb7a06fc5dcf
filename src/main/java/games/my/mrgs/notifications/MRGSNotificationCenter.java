package games.my.mrgs.notifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;
import games.my.mrgs.notifications.internal.NotificationCenterImpl;

import java.util.List;

public abstract class MRGSNotificationCenter {

    /**
     * Holds the only instance; written once under the class lock and never reset by the code here.
     */
    private static volatile MRGSNotificationCenter instance;
    /**
     * Name and id of the channel used when a notification names none; the id, not the name, is
     * what identifies the channel, so changing it leaves the old channel in place.
     */
    public static final String DEFAULT_CHANNEL_NAME = "Default";
    public static final String DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
    /**
     * Name and id of the default channel group; as with the channel, the id is the identity and
     * the name is only the label.
     */
    public static final String DEFAULT_GROUP_NAME = "Default";
    public static final String DEFAULT_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";

    /**
     * Lazily creates the single NotificationCenterImpl with double-checked locking. The field is
     * volatile so a thread that sees a non-null reference also sees a fully constructed object;
     * without volatile, the unlocked first read could observe a partially built instance.
     */
    public static @NonNull MRGSNotificationCenter getInstance() {
        // Reads the volatile field once into a local so the common path costs a single volatile
        // read and the method returns the same reference it tested.
        MRGSNotificationCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSNotificationCenter.class) {
                // Re-reads inside the lock because another thread may have created the instance
                // between the unlocked check and acquiring the monitor; skipping this would build
                // a second instance and overwrite the first.
                localInstance = instance;
                if (localInstance == null) {
                    // Assigns the field and the local together, so the value returned is the one
                    // just published.
                    instance = localInstance = new NotificationCenterImpl();
                }
            }
        }

        return localInstance;
    }

    /**
     * Enable push notifications
     */
    public static final int NOTIFICATIONS_TYPE_ALL = 0x0001;

    /**
     * Enable local push notifications
     */
    public static final int NOTIFICATIONS_TYPE_LOCAL = 0x0002;

    /**
     * Enable remote push notifications
     */
    public static final int NOTIFICATIONS_TYPE_REMOTE = 0x0003;

    /**
     * Enable remote and\or local push notifications depending on the type
     * @param type Notifications type
     *             <p>One of:</p>
     *             <ul>
     *             <li>{@link #NOTIFICATIONS_TYPE_ALL}</li>
     *             <li>{@link #NOTIFICATIONS_TYPE_LOCAL}</li>
     *             <li>{@link #NOTIFICATIONS_TYPE_REMOTE}</li>
     *             </ul>
     */
    public abstract void enableNotifications(final int type);
    /**
     * Returns null when no local push with this id is known.
     */
    public abstract @Nullable MRGSPushNotification getLocalPush(final int id);
    public abstract @NonNull MRGSList getAllLocalPushes();
    public abstract void addLocalPush(final @NonNull MRGSPushNotification notification);
    /**
     * Local pushes are looked up and removed by their integer id, so two pushes added with the
     * same id cannot be told apart by these calls.
     */
    public abstract void removeLocalPush(final int id);

    /**
     * Disable remote and\or local push notifications depending on the type
     * @param type
     *             <p>One of:</p>
     *             <ul>
     *             <li>{@link #NOTIFICATIONS_TYPE_ALL}</li>
     *             <li>{@link #NOTIFICATIONS_TYPE_LOCAL}</li>
     *             <li>{@link #NOTIFICATIONS_TYPE_REMOTE}</li>
     *             </ul>
     */
    public abstract void disableNotifications(final int type);
    /**
     * Takes the same type values as enableNotifications and disableNotifications.
     */
    public abstract boolean isNotificationsEnabled(final int type);
    public abstract @Nullable String getPushIcon();
    public abstract @Nullable String getPushLargeIcon();
    /**
     * A null listener is accepted here, while the delegate getters below are declared never to
     * return null.
     */
    public abstract void setOnShouldShowListener(@Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener listener);
    public abstract @Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener();

    /**
     * Set remote push notifications delegate
     * @param delegate Remote push notifications delegate
     */
    public abstract void setRemoteDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    /**
     * Returns remote push notifications delegate
     */
    public abstract @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate();

    /**
     * Set local push notifications delegate
     * @param delegate Local push notifications delegate
     */
    public abstract void setLocalDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    /**
     * Returns local push notifications delegate
     */
    public abstract @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate();

    /**
     * Set group push notifications delegate
     * @param groupDelegate Group push notifications delegate
     */
    public abstract void setLocalGroupDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate groupDelegate);

    /**
     * Returns group push notifications delegate
     */
    public abstract @NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate();

    /**
     * Requests notifications permissions and creates notification channel if it doesn't exists
     */
    public abstract void requestNotificationsPermissions();

    /**
     * Create or modify notification channel
     * @param application The {@link Application} context instance
     * @param notificationChannel A notification channel object
     */
    public abstract void createNotificationChannel(@NonNull Context application, @NonNull MRGSNotificationChannel notificationChannel);

    /**
     * Delete a notification channel. If exists
     * @param application The {@link Application} context instance
     * @param channelID Notification channel ID
     */
    public abstract void deleteNotificationChannel(@NonNull Context application, @NonNull String channelID);

    /**
     * Check notification channel exists
     * @param application The {@link Application} context instance
     * @param channelID Notification channel ID
     * @return if notification channel exists returns true, otherwise returns false
     */
    public abstract boolean isNotificationChannelExists(@NonNull Context application, @NonNull String channelID);

    /**
     * Get a list of all notification channels of the app
     * @param application The {@link Application} context instance
     * @return A list of all notification channels
     */
    public abstract @NonNull List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context application);

    /**
     * Create or update notification channel group.
     * @param application The {@link Application} context instance
     * @param group A notification channel group object
     */
    public abstract void createNotificationChannelGroup(@NonNull Context application, @NonNull MRGSNotificationChannelGroup group);

    /**
     * Remove notification channel group.
     * @param application The {@link Application} context instance
     * @param groupID The group ID
     */
    public abstract void deleteNotificationChannelGroup(@NonNull Context application, @NonNull String groupID);

    /**
     * Check notification channel group exists
     * @param application The {@link Application} context instance
     * @param groupID Notification channel group ID
     * @return if notification channel group exists returns true, otherwise returns false
     */
    public abstract boolean isNotificationGroupExists(@NonNull Context application, @NonNull String groupID);

    /**
     * Get a list of all notification channel groups of the app
     * @param application The {@link Application} context instance
     * @return A list of all notification channel groups.
     */
    public abstract @NonNull List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context application);

    /**
     * Returns whether notifications are enabled for this application.
     * @param application The {@link Application} context instance
     * @return true if notifications are enabled for this application; otherwise false
     */
    public abstract boolean areNotificationsEnabled(@NonNull Context application);

    /**
     * Get all saved notification settings if the notification settings have not been saved to
     * the notification database, the method will return null.
     * @return Last saved instance of {@link MRGSNotificationSettings} Or null
     */
    public abstract @Nullable MRGSNotificationSettings getNotificationSettings();

    /**
     * Declared non-null even though the setter below accepts null.
     */
    public abstract @NonNull MRGSNotificationPermissionListener getNotificationPermissionListener();
    public abstract void setNotificationPermissionListener(@Nullable MRGSNotificationPermissionListener listener);
}
