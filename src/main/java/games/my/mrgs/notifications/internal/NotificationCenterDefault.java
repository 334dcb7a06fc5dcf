/*
 * Manages local and remote notifications and the notification permission for the library.
 * Construction resolves the small and large icon resource names, sets up push messaging, restores
 * NotificationCenterState, reports tracking events saved by an earlier run, then loads stored
 * local notifications and schedules them again with AlarmManager. Local notifications sit in a
 * concurrent map keyed by id; every change to it happens while holding the map's monitor and is
 * followed by writing the whole map to storage. On API 33+ a user-defaults flag records whether
 * POST_NOTIFICATIONS was already requested, and permission results go to the permission listener
 * wrapper.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.exceptions.NotificationInvalidTimeException;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Delegates and listeners are held as wrapper objects created outside this class; the setters swap
 * the wrapped target, so the getters return the same wrapper no matter what was set.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class NotificationCenterDefault extends MRGSNotificationCenter {

    private final Context context;
    private final NotificationStorage storage;

    /**
     * Built as a field initializer so it already exists when updateOptions runs inside the
     * constructor and stores icon names into it, before restoreState is called.
     */
    private final NotificationCenterState state = new NotificationCenterState();
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate;
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate;
    private final MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper notificationPermissionListener;
    private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper;
    /**
     * Reads (getLocalPush, getAllLocalPushes) go without the lock; writes synchronize on this map
     * so that a change and the following storage.write happen as one step with respect to other
     * writers.
     */
    private final Map<Integer, MRGSPushNotification> localNotifications = new ConcurrentHashMap<>();

    /**
     * When true on API 33+, restoreState is given false and requestNotificationPermissionsIfNeed
     * does nothing.
     */
    private final boolean isDeferredPushStart;

    private String pushIcon;
    private String pushLargeIcon;

    /**
     * Steps run in a fixed order: icons first, so a missing small icon aborts construction before
     * push messaging or tracking are touched; storage is read only after tracking is flushed;
     * rescheduling needs the map filled; and the diagnostic entry is marked initialized only when
     * every earlier step succeeded.
     */
    public NotificationCenterDefault(@NonNull Context context,
                                     @NonNull MRGServiceParams params,
                                     @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter delegate,
                                     @NonNull OnShouldShowNotificationListenerWrapper shouldShowWrapper,
                                     @NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate,
                                     @NonNull Class<? extends NotificationDiagnosticInfo> notificationInfo,
                                     @Nullable PushMessaging pushMessaging,
                                     @NonNull MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper notificationPermissionWrapper) throws IllegalStateException {
        this.context = context;
        this.singleDelegate = delegate;
        this.groupDelegate = groupDelegate;
        this.shouldShowListenerWrapper = shouldShowWrapper;
        this.notificationPermissionListener = notificationPermissionWrapper;
        this.isDeferredPushStart = params.isDeferredPushStart();

        // Relies on context being assigned above, since both icon lookups read the package manager
        // through it.
        boolean updated = updateOptions(params);
        if (!updated) {
            throw new IllegalStateException("Couldn't update NotificationCenter");
        }

        // An explicitly passed PushMessaging takes priority; otherwise the platform from params
        // selects the implementation.
        if (pushMessaging != null) {
            MRGSPushMessaging.init(pushMessaging);
        } else {
            MRGSPushMessaging.init(params.getPlatform());
        }

        MRGSPushMessaging.getInstance().initialize(context);

        // The argument is false only when the device is API 33+ and push start is deferred; on
        // older devices, or without deferral, it is true.
        this.state.restoreState(!isAndroid13() || !isDeferredPushStart);

        initPush(context, notificationInfo);

        this.storage = new NotificationStorage(context);
        // Entries come from the persisted copy written by addLocalPush and removeLocalPush, so
        // notifications survive process restarts.
        this.localNotifications.putAll(storage.read());

        restartLocalNotifications();

        NotificationDiagnosticInfo di = MRGSIntegrationCheck.getDiagnosticInfo(notificationInfo);
        di.initialized();
    }

    /**
     * Schedules every stored notification with AlarmManager again on a background thread, without
     * rewriting storage on success. A failure only drops the entry when it is a
     * NotificationInvalidTimeException and the time has passed by both device and server clocks;
     * other failures, such as notifications being disabled, keep the entry for the next start.
     */
    private void restartLocalNotifications() {
        if (localNotifications.isEmpty()) {
            MRGSLog.d("MRGSNotification no local notifications to restart");
            return;
        }
        MRGSLog.d("MRGSNotification restart local notifications, count: " + localNotifications.size());
        ThreadUtils.invokeInBackground(() -> {
            // removeLocalPush below takes this same monitor; Java monitors are reentrant, so
            // calling it from inside this block does not block, and removing from a
            // ConcurrentHashMap while iterating its values does not throw.
            synchronized (localNotifications) {
                for (final MRGSPushNotification push : localNotifications.values()) {
                    MRGSLog.d("MRGSNotification restart local notification: " + push.getId());

                    try {
                        addPush(push);
                    } catch (Exception e) {
                        MRGSLog.d("MRGSNotification couldn't restart local notification, case: " + e.getMessage());
                        if (e instanceof NotificationInvalidTimeException) {
                            long currentTimeMillis = MRGS.timeUnix();
                            long nextMRGSTime = MRGService.getInstance().getServerTime();
                            // Both clocks must agree: if the device clock runs ahead but server
                            // time still places the notification in the future, the entry is kept
                            // even though scheduling failed this time.
                            boolean isExpired = NotificationUtils.isNotificationExpired(push, currentTimeMillis) && NotificationUtils.isNotificationExpired(push, nextMRGSTime);
                            if (isExpired) {
                                int id = push.getId();
                                MRGSLog.d("MRGSNotification this notification is expired and will be removed: " + id);
                                removeLocalPush(id);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports tracking events saved by a previous process: a pending notification, a clicked
     * notification, and stored show errors for local and remote notifications, then starts the
     * handler service.
     */
    private void initPush(@NonNull Context context,
                          @NonNull Class<? extends NotificationDiagnosticInfo> clazz) {
        if (NotificationTracker.hasPendingNotification(context)) {
            long id = NotificationTracker.getPendingNotification(context);
            // Each saved value is removed before it is reported, so this path reports it at most
            // once even if reporting fails.
            NotificationTracker.removePendingNotification(context);
            NotificationTracker.trackPending(context, id);
        }

        if (NotificationTracker.hasClickedNotification(context)) {
            long id = NotificationTracker.getClickedNotification(context);
            NotificationTracker.removeClickedNotificationAction(context);
            NotificationTracker.trackClick(id);
        }

        if (NotificationTracker.hasLocalNotificationShowError(context)) {
            JSONObject showError = NotificationTracker.getLocalNotificationShowError(context);
            NotificationTracker.removeLocalNotificationShowError(context);
            NotificationTracker.trackLocalNotificationShowError(context, showError);
        }

        if (NotificationTracker.hasRemoteNotificationShowError(context)) {
            JSONObject showError = NotificationTracker.getRemoteNotificationShowError(context);
            NotificationTracker.removeRemoteNotificationShowError(context);
            NotificationTracker.trackRemoteNotificationShowError(context, showError);
        }

        NotificationHandler.runService(clazz);
    }

    /**
     * The large icon falls back to the small icon when empty; the result is false only when no
     * small icon name could be found.
     */
    private boolean updateOptions(@NonNull MRGServiceParams params) {
        pushIcon = obtainSmallIcon(params.getPushIcon());
        pushLargeIcon = obtainLargeIcon(params.getPushIconLarge());

        if (MRGSStringUtils.isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }

        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems("MRGSNotification", "could not create push notification icon");
            MRGSLog.error("MRGSNotification could not create push notification icon");
        }

        return pushIcon != null;
    }

    /**
     * Lookup order is manifest meta-data, then the param (which is also saved into state), then
     * the name saved in state, then the entry name of the application's own icon. Example: no
     * manifest key and param "ic_push" gives "ic_push" and saves it; a later start with no param
     * then gets "ic_push" back from state.
     */
    @NonNull
    private String obtainSmallIcon(@Nullable String param) {
        String smallIcon;
        try {
            // Catching Throwable also covers metaData being null when the manifest declares no
            // meta-data, as well as NameNotFoundException.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            smallIcon = ai.metaData.getString("games.my.mrgs.notifications.small_notification_icon");
        } catch (Throwable e) {
            smallIcon = null;
            MRGSLog.d("MRGSNotification could not take small icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(smallIcon)) {
            if (MRGSStringUtils.isNotEmpty(param)) {
                smallIcon = param;
                state.setSmallIcon(smallIcon);
            }
        }

        if (MRGSStringUtils.isEmpty(smallIcon)) {
            smallIcon = state.getSmallIcon();
        }

        if (MRGSStringUtils.isEmpty(smallIcon)) {
            int id = context.getApplicationInfo().icon;
            smallIcon = context.getResources().getResourceEntryName(id);
        }

        return smallIcon;
    }

    /**
     * Same order as the small icon but with no application-icon fallback, so null can come back;
     * updateOptions then uses the small icon instead.
     */
    @Nullable
    private String obtainLargeIcon(@Nullable String param) {
        String largeIcon;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            largeIcon = ai.metaData.getString("games.my.mrgs.notifications.large_notification_icon");
        } catch (Throwable e) {
            largeIcon = null;
            MRGSLog.d("MRGSNotification could not take large icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(largeIcon)) {
            if (MRGSStringUtils.isNotEmpty(param)) {
                largeIcon = param;
                state.setLargeIcon(largeIcon);
            }
        }

        if (MRGSStringUtils.isEmpty(largeIcon)) {
            largeIcon = state.getLargeIcon();
        }

        return largeIcon;
    }

    /**
     * addPush refuses to schedule anything unless both icon names are set.
     */
    private boolean isInitialized() {
        return getPushIcon() != null && getPushLargeIcon() != null;
    }

    @Override
    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    @Override
    @Nullable
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        return singleDelegate;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        groupDelegate.setDelegate(delegate);
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    /**
     * A null delegate is ignored, so this method cannot clear the remote delegate.
     */
    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    @Override
    @Nullable
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        return shouldShowListenerWrapper.getBase();
    }

    @Override
    public void setOnShouldShowListener(@Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener listener) {
        shouldShowListenerWrapper.setBase(listener);
    }

    /**
     * Returns at once; scheduling, storing in the map and persisting run on a background thread.
     * The map and storage are updated only if addPush did not throw, so past-dated notifications,
     * or those added while local notifications are disabled, are logged and dropped. Adding an id
     * that already exists replaces both the stored entry and its alarm.
     */
    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> {
            synchronized (localNotifications) {
                try {
                    addPush(notification);
                    localNotifications.put(notification.getId(), notification);
                    storage.write(localNotifications);
                } catch (Exception e) {
                    MRGSLog.error("MRGSNotification couldn't add local notification, cause:  ", e);
                }
            }
        });
    }

    /**
     * Throws instead of returning a status so callers can tell a bad time
     * (NotificationInvalidTimeException) apart from a module or enabled-state problem
     * (IllegalStateException); restartLocalNotifications relies on that difference.
     */
    @WorkerThread
    private void addPush(@NonNull MRGSPushNotification notification) throws Exception {
        if (!isInitialized()) {
            throw new IllegalStateException("MRGSNotification module wasn't initialized properly");
        }

        if (!isNotificationsEnabled(2)) {
            throw new IllegalStateException("Local notifications are disabled");
        }

        // The date's getTime() is treated as seconds and scaled to milliseconds to compare with
        // currentTimeMillis; for example 90 becomes 90,000 ms.
        long pushTime = notification.getDate().getTime() * 1000L;
        // A time equal to the current time is rejected as well, not only earlier ones.
        if (pushTime <= System.currentTimeMillis()) {
            throw new NotificationInvalidTimeException("Notification time " + pushTime + " less than device time " + System.currentTimeMillis());
        }

        int id = notification.getId();
        Intent i = NotificationUtils.newLocalNotificationIntent(context, notification);
        // The notification id is the request code, and FLAG_CANCEL_CURRENT drops any existing
        // PendingIntent with that code, so scheduling the same id again replaces the earlier
        // alarm; FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; AlarmManager.set is inexact on
        // API 19+, so delivery may be delayed.
        am.set(AlarmManager.RTC_WAKEUP, pushTime, pi);

        MRGSLog.d("MRGSNotification#addLocalPush success: " + id);
    }

    /**
     * Runs on the caller's thread, unlike addLocalPush. The alarm is cancelled even for ids not in
     * the map, while storage is rewritten only when an entry was actually removed; any error is
     * logged, not thrown.
     */
    @Override
    public void removeLocalPush(int id) {
        MRGSLog.function();
        synchronized (localNotifications) {
            try {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context, MRGSLocalNotificationReceiver.class);
                // The PendingIntent must use the same request code (the id) and receiver class as
                // the scheduled one for AlarmManager.cancel to find the matching alarm.
                PendingIntent pi = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.cancel(pi);

                MRGSPushNotification notification = localNotifications.remove(id);
                if (notification != null) {
                    storage.write(localNotifications);
                }
                MRGSLog.d("MRGSNotification notification was removed:  " + id);
            } catch (Throwable e) {
                MRGSLog.error("MRGSNotification couldn't remove notification, cause: ", e);
            }
        }
    }

    /**
     * Returns an object rebuilt from the stored notification's JSON rather than the instance held
     * in the map.
     */
    @Override
    @Nullable
    public MRGSPushNotification getLocalPush(int id) {
        MRGSPushNotification notification = localNotifications.get(id);
        if (notification == null) return null;

        return MRGSPushNotification.create(notification.getJson());
    }

    /**
     * Reads without the lock, so a concurrent add or remove may or may not show up in the returned
     * list.
     */
    @Override
    @NonNull
    public MRGSList getAllLocalPushes() {
        MRGSList list = new MRGSList();
        for (final MRGSPushNotification notification : localNotifications.values()) {
            if (notification != null) {
                list.add(MRGSPushNotification.create(notification.getJson()));
            }
        }
        return list;
    }

    /**
     * If POST_NOTIFICATIONS is not granted and has not yet been requested, starts the permission
     * flow first; the state is enabled whatever the permission outcome.
     */
    @Override
    public void enableNotifications(int type) {
        MRGSLog.d("MRGSNotification enableNotifications with type: " + type);
        if (!hasPostNotificationPermission()) {
            boolean wasRequested = MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false);
            if (!wasRequested) {
                checkPostNotificationPermission();
            }
        }
        state.enableNotifications(type);
    }

    @Override
    public void disableNotifications(int type) {
        MRGSLog.d("MRGSNotification disableNotifications with type: " + type);
        state.disableNotifications(type);
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        return state.isNotificationsEnabled(type);
    }

    /**
     * Uses the context argument, not the stored field, and reflects the app-wide notification
     * switch in system settings.
     */
    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        NotificationManagerCompat nc = NotificationManagerCompat.from(context);
        return nc.areNotificationsEnabled();
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = channel.getImportance();
            NotificationChannel ch = new NotificationChannel(channel.getId(), channel.getName(), importance);

            if (!MRGSStringUtils.isEmpty(channel.getDescription())) {
                ch.setDescription(channel.getDescription());
            }

            ch.enableLights(channel.shouldShowLights());
            ch.setLightColor(Color.BLUE);
            ch.enableVibration(channel.shouldVibrate());
            ch.setGroup(channel.getGroup());

            if (!MRGSStringUtils.isEmpty(channel.getSound())) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channel.getSound());
                ch.setSound(uri, attrs);
            }

            MRGSLog.vp("MRGSNotification createNotificationChannel: " + channel.toString());
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup g = new NotificationChannelGroup(group.getId(), group.getName());

            MRGSLog.vp("MRGSNotification createNotificationChannelsGroup: " + group.toString());
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.createNotificationChannelGroup(g);
        }
    }

    /**
     * Linear search over the converted channels; always false below API 26 because that list is
     * empty there.
     */
    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        List<MRGSNotificationChannel> channels = getNotificationChannels(context);
        for (final MRGSNotificationChannel channel : channels) {
            if (channel.getId().equals(channelId)) return true;
        }
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        List<MRGSNotificationChannelGroup> groups = getNotificationChannelGroups(context);
        for (final MRGSNotificationChannelGroup group : groups) {
            if (group.getId().equals(groupId)) return true;
        }
        return false;
    }

    /**
     * Converts system channels to the library's type, turning a null name into "" and a missing
     * sound into ""; below API 26 the result is an empty list.
     */
    @Override
    @NonNull
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            List<NotificationChannel> list = nm.getNotificationChannels();
            List<MRGSNotificationChannel> mychannels = new ArrayList<>(list.size());

            for (final NotificationChannel ch : list) {
                String id = ch.getId();
                String name = ch.getName() != null ? ch.getName().toString() : "";
                int importance = ch.getImportance();

                MRGSNotificationChannel c = new MRGSNotificationChannel(id, name, importance);
                c.setDescription(ch.getDescription());
                c.setGroup(ch.getGroup());
                c.enableVibration(ch.shouldVibrate());
                c.enableLights(ch.shouldShowLights());
                if (ch.getSound() != null) {
                    c.setSound(ch.getSound().toString());
                } else {
                    c.setSound("");
                }

                mychannels.add(c);
            }
            return mychannels;
        }
        return new ArrayList<>();
    }

    /**
     * Only id and name are copied for each group, with a null name turned into ""; empty below API
     * 26.
     */
    @Override
    @NonNull
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            List<NotificationChannelGroup> list = nm.getNotificationChannelGroups();
            List<MRGSNotificationChannelGroup> groups = new ArrayList<>(list.size());

            for (final NotificationChannelGroup ch : list) {
                String id = ch.getId();
                String name = ch.getName() != null ? ch.getName().toString() : "";
                MRGSNotificationChannelGroup g = new MRGSNotificationChannelGroup(id, name);
                groups.add(g);
            }
            return groups;
        }
        return new ArrayList<>();
    }

    /**
     * No version check here; NotificationManagerCompat does nothing on versions without channels.
     */
    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.function();
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.deleteNotificationChannel(channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.function();
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.deleteNotificationChannelGroup(groupId);
    }

    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        return notificationPermissionListener;
    }

    @Override
    public void setNotificationPermissionListener(@Nullable MRGSNotificationPermissionListener listener) {
        notificationPermissionListener.setListener(listener);
    }

    /**
     * On API 33+: granted gives AUTHORIZED; denied after an earlier request gives DENIED, with
     * shouldShowToRequest true only if the current activity exists and the system says to show a
     * rationale; never requested gives NOT_DETERMINED with shouldShowToRequest true. Below 33 the
     * app-wide switch alone decides between AUTHORIZED and DENIED.
     */
    @Override
    @Nullable
    public MRGSNotificationSettings getNotificationSettings() {
        MRGSNotificationSettings.AuthorizationStatus status = MRGSNotificationSettings.AuthorizationStatus.NOT_DETERMINED;
        boolean shouldShowToRequest = false;
        if (isAndroid13()) {
            boolean wasRequested = MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false);

            if (isPostNotificationGranted()) {
                status = MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED;
            } else if (wasRequested) {
                status = MRGSNotificationSettings.AuthorizationStatus.DENIED;
                Activity activity = MRGService.getInstance().getCurrentActivity();
                if (activity != null) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                        shouldShowToRequest = true;
                    }
                }
            } else {
                shouldShowToRequest = true;
            }

        } else {
            status = areNotificationsEnabled(context) ? MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED : MRGSNotificationSettings.AuthorizationStatus.DENIED;
        }
        return new NotificationSettingsImpl(status, shouldShowToRequest);
    }

    /**
     * Below API 33 the current app-wide switch is reported at once; on 33+ an existing grant is
     * reported as its current state, otherwise the request flow starts and the result arrives
     * later.
     */
    @Override
    public void requestNotificationsPermissions() {
        if (!isAndroid13()) {
            MRGSLog.d("Request notification was skipped.");
            notificationPermissionListener.onGrandNotificationsResult(areNotificationsEnabled(context));
            return;
        }

        if (hasPostNotificationPermission()) {
            MRGSLog.d("Post notifications permission has already granted");
            notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
        } else {
            startRequestNotificationPermission();
        }
    }

    /**
     * Runs the on-start permission check only when push start is not deferred.
     */
    public void requestNotificationPermissionsIfNeed() {
        if (!isDeferredPushStart) {
            checkPostNotificationPermission();
        }
    }

    private boolean isPostNotificationGranted() {
        if (!isAndroid13()) {
            return areNotificationsEnabled(context);
        } else {
            return hasPostNotificationPermission();
        }
    }

    /**
     * On API 33+ the first call goes through requestNotificationsPermissions and returns early so
     * the listener is not called twice; later calls, or any call below 33, just report the current
     * grant state.
     */
    private void checkPostNotificationPermission() {
        if (isAndroid13()) {
            boolean wasRequested = MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false);
            if (!wasRequested) {
                requestNotificationsPermissions();
                return;
            }
            MRGSLog.d("Post notifications permission has already been requested on start.");
        } else {
            MRGSLog.d("Request notification was skipped.");
        }

        notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
    }

    private boolean isAndroid13() {
        return Build.VERSION.SDK_INT >= 33;
    }

    private boolean hasPostNotificationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the app targets below 33, no dialog is started here; the flag is set and the default
     * group and channel are created, because on API 33 the system shows the permission prompt to
     * such apps when the first channel is created.
     */
    private void startRequestNotificationPermission() {
        if (DeviceUtils.getTargetVersion(context) < 33) {
            MRGS.setUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", true);
            // The group is created before the channel because the channel refers to the group id.
            createChannelGroupIfNeeded();
            createChannelIfNeeded();
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        // With no activity the flag is left unset and nothing is reported, so a later call can try
        // again.
        if (activity == null) {
            MRGSLog.d("Failed to request post notifications permission because current activity is null");
            return;
        }

        MRGSLog.d("Requesting post notifications permission");
        // The flag is set before the activity starts, so getNotificationSettings reports DENIED
        // rather than NOT_DETERMINED if the user declines.
        if (!MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false)) {
            MRGS.setUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", true);
        }
        // The receiver forwards the result from the permission activity to the listener wrapper.
        PostPermissionResultReceiver receiver = new PostPermissionResultReceiver(notificationPermissionListener);
        PostPermissionActivity.start(activity, receiver);
    }

    /**
     * Checks whether the default group exists before creating it; below API 26 the check is always
     * false and the create call does nothing.
     */
    private void createChannelGroupIfNeeded() {
        boolean existsGroup = isNotificationGroupExists(context, "MRGS_DEFAULT_CHANNEL_GROUP");
        if (!existsGroup) {
            MRGSNotificationChannelGroup group = new MRGSNotificationChannelGroup("MRGS_DEFAULT_CHANNEL_GROUP", "Default");
            createNotificationChannelGroup(context, group);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group exists");
        }
    }

    /**
     * The default channel is put into the default group, so createChannelGroupIfNeeded must run
     * first.
     */
    private void createChannelIfNeeded() {
        boolean existsChannel = isNotificationChannelExists(context, "MRGS_DEFAULT_CHANNEL");
        if (!existsChannel) {
            MRGSNotificationChannel channel = new MRGSNotificationChannel("MRGS_DEFAULT_CHANNEL", "Default");
            channel.setGroup("MRGS_DEFAULT_CHANNEL_GROUP");
            createNotificationChannel(context, channel);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel exists");
        }
    }
}
