/*
 * Acts as the singleton notification center and forwards almost every call to a backend chosen in
 * initialize. That backend is a Facebook-cloud backend when the platform is FACEBOOK_CLOUD, and
 * NotificationCenterDefault otherwise. The constructor creates the local delegate, group delegate,
 * should-show and permission wrappers, and they outlive any backend, so apps can register
 * listeners before initialize runs; only the default backend is given these wrappers. The remote
 * delegate is kept in MRGSPushNotificationHandler's static state instead. Most overridden methods
 * use base without a null check, so initialize must succeed first; of these only
 * isNotificationsEnabled and areNotificationsEnabled answer false while base is null.
 */
package games.my.mrgs.notifications.internal;

import static androidx.annotation.RestrictTo.Scope.GROUP_ID;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.facebook.FacebookNotificationCenter;

import java.util.List;

@RestrictTo({GROUP_ID})
public final class NotificationCenterImpl extends MRGSNotificationCenter {

    // Handed to the default backend once; setLocalDelegate only swaps the delegate inside it, so
    // the backend's reference stays valid when the app changes its delegate later.
    @NonNull private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate;
    @NonNull private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate;
    @NonNull private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper;
    @NonNull private final MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper permissionListener;

    // Null until initialize succeeds, and replaced on every later successful initialize, while the
    // wrappers above stay the same objects.
    private MRGSNotificationCenter base;

    public NotificationCenterImpl() {
        singleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local");
        groupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local");
        shouldShowListenerWrapper = new OnShouldShowNotificationListenerWrapper();
        permissionListener = new MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper();
    }

    // Casts getInstance() to this class, so the base class must hand out a NotificationCenterImpl.
    // Any Throwable from building the backend is logged and returned as false. In that case base
    // keeps its earlier value, which is null on a first run. diagnosticClass and pushMessaging
    // reach only the default backend.
    public static boolean initialize(@NonNull Context context,
                                     @NonNull MRGServiceParams options,
                                     @NonNull Class<? extends NotificationDiagnosticInfo> diagnosticClass,
                                     @Nullable PushMessaging pushMessaging) {
        NotificationCenterImpl impl = (NotificationCenterImpl) MRGSNotificationCenter.getInstance();
        try {
            if (options.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD) {
                impl.base = new FacebookNotificationCenter(options);
            } else {
                MRGSLog.d("Notification Diagnostic class: " + diagnosticClass);
                impl.base = new NotificationCenterDefault(context,
                        options,
                        impl.singleDelegate,
                        impl.shouldShowListenerWrapper,
                        impl.groupDelegate,
                        diagnosticClass,
                        pushMessaging,
                        impl.permissionListener);
            }
            return true;
        } catch (Throwable error) {
            MRGSLog.d("MRGSNotification Initialized failed: " + error);
            return false;
        }
    }

    /*package */static boolean initialize() {
        // This package-private path rebuilds from the app context and the latest saved service
        // options. It returns false without touching base when either of them is missing, and it
        // always passes NotificationDiagnostic and no PushMessaging.
        Context context = MRGService.getAppContext();
        if (context == null) {
            return false;
        }
        MRGServiceParams params = MRGSSettings.getDefault().latestOptions(context);
        if (params == null) {
            return false;
        }
        return initialize(context, params, NotificationDiagnostic.class, null);
    }

    public static boolean isInitialized() {
        NotificationCenterImpl impl = (NotificationCenterImpl) MRGSNotificationCenter.getInstance();
        // Counts as initialized only when a backend exists and reports both push icons; a backend
        // whose icons are still null counts as not initialized.
        return impl.base != null &&
                impl.getPushIcon() != null &&
                impl.getPushLargeIcon() != null;
    }

    public static void requestNotificationPermissionsIfNeed() {
        NotificationCenterImpl impl = (NotificationCenterImpl) MRGSNotificationCenter.getInstance();
        // Only the default backend can prompt. With the Facebook backend, or before initialize,
        // instanceof is false and nothing happens.
        if (impl.base instanceof NotificationCenterDefault) {
            ((NotificationCenterDefault)impl.base).requestNotificationPermissionsIfNeed();
        }
    }

    @Override
    public @Nullable String getPushIcon() {
        return base.getPushIcon();
    }

    @Override
    public @Nullable String getPushLargeIcon() {
        return base.getPushLargeIcon();
    }

    @Override
    public @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        // Returns the wrapper rather than the app's delegate, so callers get a non-null object
        // even when no delegate has been set.
        return singleDelegate;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }

    @Override
    public @NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate groupDelegate) {
        this.groupDelegate.setDelegate(groupDelegate);
    }

    @Override
    public @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        // Read from MRGSPushNotificationHandler's static state, not from this instance, so it
        // survives a re-initialize.
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        // A null remote delegate is ignored and the previous one stays, whereas setLocalDelegate
        // passes null through to its wrapper.
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    @Override
    public @Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        // Unlike getLocalDelegate, this returns whatever the wrapper's getBase yields, which is
        // set only by setOnShouldShowListener.
        return shouldShowListenerWrapper.getBase();
    }

    @Override
    public void setOnShouldShowListener(@Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener listener) {
        shouldShowListenerWrapper.setBase(listener);
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        // Throws NullPointerException if initialize has not succeeded, as do the other unguarded
        // forwards below.
        base.addLocalPush(notification);
    }

    @Override
    public void removeLocalPush(int notificationId) {
        base.removeLocalPush(notificationId);
    }

    @Override
    public @Nullable MRGSPushNotification getLocalPush(int notificationId) {
        return base.getLocalPush(notificationId);
    }

    @Override
    public @NonNull MRGSList getAllLocalPushes() {
        return base.getAllLocalPushes();
    }

    @Override
    public void enableNotifications(int type) {
        base.enableNotifications(type);
    }

    @Override
    public void disableNotifications(int type) {
        base.disableNotifications(type);
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        // The null guard lets callers ask for the state before initialize: they get false instead
        // of an exception.
        return base == null ? false : base.isNotificationsEnabled(type);
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return base == null ? false : base.areNotificationsEnabled(context);
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel) {
        base.createNotificationChannel(context, channel);
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group) {
        base.createNotificationChannelGroup(context, group);
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String cid) {
        return base.isNotificationChannelExists(context, cid);
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String gid) {
        return base.isNotificationGroupExists(context, gid);
    }

    @Override
    public @NonNull List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        return base.getNotificationChannels(context);
    }

    @Override
    public @NonNull List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        return base.getNotificationChannelGroups(context);
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String cid) {
        base.deleteNotificationChannel(context, cid);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String gid) {
        base.deleteNotificationChannelGroup(context, gid);
    }

    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        // Always returns the wrapper built in the constructor; the setter below only replaces the
        // listener inside it.
        return permissionListener;
    }

    @Override
    public void setNotificationPermissionListener(MRGSNotificationPermissionListener permissionListener) {
        this.permissionListener.setListener(permissionListener);
    }

    @Override
    public @Nullable MRGSNotificationSettings getNotificationSettings() {
        return base.getNotificationSettings();
    }

    @Override
    public void requestNotificationsPermissions() {
        base.requestNotificationsPermissions();
    }
}
