/*
 * Schedules Facebook cloud gaming app-to-user notifications, while most other notification-center
 * operations only log and return neutral values. The constructor resolves the small and large icon
 * names once and keeps them in the two fields. It then sets up push messaging for the configured
 * platform and starts the diagnostic service. addLocalPush turns a notification into a Facebook
 * scheduling request, choosing a bitmap through getMedia, which falls back from the notification's
 * own icons to the stored ones. The instance passes itself as the Graph callback, so the
 * scheduling result arrives in onCompleted.
 */
package games.my.mrgs.notifications.internal.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;
import games.my.mrgs.notifications.internal.MRGSPushMessaging;
import games.my.mrgs.notifications.internal.NotificationDiagnostic;
import games.my.mrgs.notifications.internal.NotificationHandler;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookNotificationCenter extends MRGSNotificationCenter implements GraphRequest.Callback {

    /**
     * Resource name of the small icon as resolved by obtainSmallIcon; getMedia uses it as the last
     * image fallback.
     */
    @Nullable private String pushIcon;

    /**
     * Resource name of the large icon; updateOptions replaces an empty value with pushIcon, so
     * with no manifest entry and no params value both fields hold the same name.
     */
    @Nullable private String pushLargeIcon;

    /**
     * Icons are resolved first. Push messaging is then set up for the params' platform and
     * initialized with the application context, and finally the diagnostic service is run and
     * marked initialized.
     */
    public FacebookNotificationCenter(@NonNull MRGServiceParams serviceParams) {
        updateOptions(serviceParams);
        MRGSPushMessaging.init(serviceParams.getPlatform());
        MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());

        NotificationHandler.runService(NotificationDiagnostic.class);
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class).initialized();
    }

    private void updateOptions(@NonNull MRGServiceParams serviceParams) {
        this.pushIcon = obtainSmallIcon(serviceParams.getPushIcon());
        this.pushLargeIcon = obtainLargeIcon(serviceParams.getPushIconLarge());
        // Both null and empty count as missing here, so the small icon name is reused as the large
        // one.
        if (MRGSStringUtils.isEmpty(this.pushLargeIcon)) {
            this.pushLargeIcon = this.pushIcon;
        }
        // Only null is checked here; a missing small icon is both recorded as an integration
        // problem and logged as an error, but construction still continues.
        if (this.pushIcon == null) {
            MRGSIntegrationCheck
                    .getInstance()
                    .addProblems(
                            "FacebookNotificationCenter", "could not create push notification icon");
            MRGSLog.error("FacebookNotificationCenter could not create push notification icon");
        }
    }

    // Sequence for small icon:
    // 1. Obtain from Manifest: games.my.mrgs.notifications.small_notification_icon
    // 2. Obtain from service params
    // 3. Obtain from Resources: application icon
    @NonNull
    private String obtainSmallIcon(@Nullable String serviceIcon) {
        Context context = MRGService.getAppContext();
        String icon = null;
        // Any failure while reading metadata is caught and only logged, including a missing
        // package or a null metaData bundle. In that case icon stays null and the later steps
        // decide.
        try {
            Bundle bundle =
                    context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData;
            icon =
                    bundle.getString("games.my.mrgs.notifications.small_notification_icon"); // step 1
        } catch (Throwable ignored) {
            MRGSLog.d("FacebookNotificationCenter could not take small icon from manifest");
        }
        // An empty string counts as absent, and a manifest value wins over the service params
        // value when both are set.
        if (!MRGSStringUtils.isEmpty(icon)) {
            return icon;
        }
        if (!MRGSStringUtils.isEmpty(serviceIcon)) {
            return serviceIcon; // step 2
        }
        // The application's icon resource id is turned into its entry name, so the result has the
        // same form as the other two sources and can later be looked up by name in getImageId.
        @DrawableRes int currentIcon = context.getApplicationInfo().icon;
        return context.getResources().getResourceEntryName(currentIcon); // step 3
    }

    // Sequence for large icon:
    // 1. Obtain from Manifest: games.my.mrgs.notifications.large_notification_icon
    // 2. Obtain from service params
    @Nullable
    private String obtainLargeIcon(@Nullable String serviceIcon) {
        Context context = MRGService.getAppContext();
        String icon = null;
        try {
            Bundle bundle =
                    context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData;
            icon =
                    bundle.getString("games.my.mrgs.notifications.large_notification_icon"); // step 1
        } catch (Throwable ignored) {
            MRGSLog.d("FacebookNotificationCenter could not take large icon from manifest");
        }
        // Unlike the small icon there is no application-icon step, so this can return null;
        // updateOptions then substitutes the small icon.
        return !MRGSStringUtils.isEmpty(icon) ? icon : serviceIcon; // step 2
    }

    @Nullable
    @Override
    public String getPushIcon() {
        return this.pushIcon;
    }

    @Nullable
    @Override
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    /**
     * The delegate and listener accessors from here through setOnShouldShowListener only log at
     * debug level: the setters store nothing and the getters return null.
     */
    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        MRGSLog.d("FacebookNotificationCenter getLocalDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        MRGSLog.d("FacebookNotificationCenter setLocalDelegate not supported for Facebook Cloud");
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        MRGSLog.d(
                "FacebookNotificationCenter getLocalGroupDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setLocalGroupDelegate(
            @Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate groupDelegate) {
        MRGSLog.d(
                "FacebookNotificationCenter setLocalGroupDelegate not supported for Facebook Cloud");
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        MRGSLog.d(
                "FacebookNotificationCenter getRemoteDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        MRGSLog.d(
                "FacebookNotificationCenter setRemoteDelegate not supported for Facebook Cloud");
    }

    @Nullable
    @Override
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        MRGSLog.d(
                "FacebookNotificationCenter getOnShouldShowListener not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setOnShouldShowListener(
            @Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener onShouldShowListener) {
        MRGSLog.d(
                "FacebookNotificationCenter setOnShouldShowListener not supported for Facebook Cloud");
    }

    /**
     * The notification's title becomes the Facebook notification's content argument and its
     * message becomes the text argument.
     */
    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        MRGSLog.function();
        String content = notification.getTitle();
        String text = notification.getMessage();
        // The interval from the time the request is made until the notification is delivered
        int fbIntervalUntilDeliveryInSeconds = (int) (notification.getDate().getTime() - MRGS.timeUnix());
        // A date before the current time is rejected without sending anything; zero passes, so a
        // date equal to now is still scheduled.
        if (fbIntervalUntilDeliveryInSeconds < 0) {
            MRGSLog.error(
                    "FacebookNotificationCenter addLocalPush failed, the notification date cannot be less than the current date");
            return;
        }
        // The developer payload is sent as its JSON string, or as null when the notification has
        // none.
        String payload = notification.getDeveloperPayload() != null ? notification.getDeveloperPayload().asJsonString() : null;
        Bitmap media = getMedia(MRGService.getAppContext(), notification);
        // The request is not sent unless one of the four candidate icon names in getMedia resolves
        // to a decodable image.
        if (media == null) {
            MRGSLog.error("FacebookNotificationCenter addLocalPush failed, push icon null");
            return;
        }
        try {
            MRGSLog.vp("FacebookNotificationCenter bitmap byte count: " + media.getByteCount());
            MRGSLog.d(
                    "FacebookNotificationCenter addLocalPush with interval: "
                            + fbIntervalUntilDeliveryInSeconds);
            // Exceptions thrown while building or sending the request are caught here and logged
            // only at debug level. A response, including a server error, is delivered later to
            // onCompleted.
            AppToUserNotificationSender.scheduleAppToUserNotification(
                    content, text, media, fbIntervalUntilDeliveryInSeconds, payload, this);
        } catch (Throwable e) {
            MRGSLog.d("FacebookNotificationCenter addLocalPush failed: " + e);
        }
    }

    // The answer of the scheduling request sent in addLocalPush.
    @Override
    public void onCompleted(@NonNull GraphResponse response) {
        // The result is only logged; nothing is retried and the caller of addLocalPush is not
        // informed.
        if (response.getError() != null) {
            MRGSLog.error("FacebookNotificationCenter addLocalPush failed: " + response.getError());
        } else {
            MRGSLog.d("FacebookNotificationCenter addLocalPush scheduled: " + response);
        }
    }

    /**
     * Four names are tried in order: the notification's large icon, the notification's icon, this
     * center's large icon, then its small icon. The first name that yields a bitmap wins. For
     * example, if the notification's large icon exists in neither drawable nor mipmap, getBitmap
     * returns null and the notification's icon is tried next.
     */
    @Nullable
    private Bitmap getMedia(
            @NonNull Context context, @NonNull MRGSPushNotification pushNotification) {
        Bitmap image = null;
        if (MRGSStringUtils.isNotEmpty(pushNotification.getLargeIcon())) {
            image = getBitmap(context, pushNotification.getLargeIcon());
        }
        if (image == null && MRGSStringUtils.isNotEmpty(pushNotification.getIcon())) {
            image = getBitmap(context, pushNotification.getIcon());
        }
        if (image == null && MRGSStringUtils.isNotEmpty(this.pushLargeIcon)) {
            image = getBitmap(context, this.pushLargeIcon);
        }
        if (image == null && MRGSStringUtils.isNotEmpty(this.pushIcon)) {
            image = getBitmap(context, this.pushIcon);
        }
        return image;
    }


    @Nullable
    private Bitmap getBitmap(@NonNull Context context, @NonNull String iconName) {
        @IdRes int resId = getImageId(context, iconName);
        // An id of 0 means getIdentifier found nothing. If decodeResource cannot decode the
        // resource, the null it returns is treated by getMedia the same as a missing name.
        if (resId != 0) {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }
        return null;
    }

    // Looks the image up among drawable, then mipmap resources
    @IdRes
    private int getImageId(@NonNull Context context, @NonNull String iconName) {
        String packageName = context.getPackageName();
        // Drawable is searched first, so a name present in both drawable and mipmap resolves to
        // the drawable.
        int resId = context.getResources().getIdentifier(iconName, "drawable", packageName);
        if (resId == 0) {
            resId = context.getResources().getIdentifier(iconName, "mipmap", packageName);
        }
        return resId;
    }

    /**
     * Scheduled notifications are not tracked here. Removal and the per-request enable and disable
     * only log, getAllLocalPushes returns a new empty list, getLocalPush returns null and
     * isNotificationsEnabled returns true for any id.
     */
    @Override
    public void removeLocalPush(int reqId) {
        MRGSLog.d("FacebookNotificationCenter removeLocalPush not supported");
    }

    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        return new MRGSList();
    }

    @Nullable
    @Override
    public MRGSPushNotification getLocalPush(int reqId) {
        return null;
    }

    @Override
    public void enableNotifications(int reqId) {
        MRGSLog.d("FacebookNotificationCenter enableNotifications not supported");
    }

    @Override
    public void disableNotifications(int reqId) {
        MRGSLog.d("FacebookNotificationCenter disableNotifications not supported");
    }

    @Override
    public boolean isNotificationsEnabled(int reqId) {
        return true;
    }

    /**
     * Channel and group operations do nothing beyond logging. The existence checks return false,
     * and the listings return empty lists.
     */
    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel notificationChannel) {
        MRGSLog.d("FacebookNotificationCenter createNotificationChannel not supported");
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group) {
        MRGSLog.d("FacebookNotificationCenter createNotificationChannelGroup not supported");
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        return false;
    }

    /**
     * Reports true without consulting the system notification settings.
     */
    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return true;
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(
            @NonNull Context context) {
        return Collections.emptyList();
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.d("FacebookNotificationCenter deleteNotificationChannel not supported");
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.d("FacebookNotificationCenter deleteNotificationChannelGroup not supported");
    }

    @Nullable
    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        return null;
    }

    /**
     * Permission handling is not supported. The listener getter returns null, and the setter and
     * the request method only log.
     */
    @NonNull
    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        MRGSLog.d("FacebookNotificationCenter getNotificationPermissionListener not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setNotificationPermissionListener(@Nullable MRGSNotificationPermissionListener listener) {
        MRGSLog.d("FacebookNotificationCenter setNotificationPermissionListener not supported for Facebook Cloud");
    }

    @Override
    public void requestNotificationsPermissions() {
        MRGSLog.d("FacebookNotificationCenter requestNotificationPermission not supported for Facebook Cloud");
    }
}
