/*
 * Builds and posts Android notifications from two sources: local notifications that arrive as an
 * Intent, and remote pushes that arrive as a string map. makeLocal and makeRemote first check that
 * MRGSNotificationCenter has that kind of notification enabled, and for remote data that the "aps"
 * entry parses as JSON. Only then do they build a subclass, whose constructor copies its input
 * into the fields shared through MRGSNotification. Calling show() notifies a delegate, decides
 * whether to display, creates the channel group and then the channel, and posts a Notification
 * from createNotification. The shared builders call back into each subclass for the tap intent,
 * the optional custom view and the preview given to the display listener.
 */
package games.my.mrgs.notifications.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSResources;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static factories and the nested notification types, and is restricted to
 * library-internal use.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NotificationHelper {

    private final static String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Returns null, and parses nothing, when the center reports local notifications as disabled.
     * Otherwise the LocalNotification constructor reads every extra at once, so the returned
     * object is fully populated before show() is called.
     */
    @Nullable
    static MRGSNotification makeLocal(@NonNull Context context, @NonNull Intent data) {
        final MRGSNotificationCenter pn = MRGSNotificationCenter.getInstance();
        final boolean canProcessLocal = pn.isNotificationsEnabled(2);

        if (!canProcessLocal) {
            MRGSLog.warning(TAG + " local notifications are disabled");
            return null;
        }

        return new LocalNotification(context, data);
    }

    /**
     * Returns null in three cases: remote pushes are disabled, the map has no "aps" key, or that
     * value does not parse to a map. The parsed map is only used for this check, because
     * RemoteNotification parses "aps" again from the raw data. "ref" is not checked here, so if it
     * is missing or not numeric, Integer.parseInt in the constructor throws NumberFormatException
     * out of this method.
     */
    @Nullable
    public static MRGSNotification makeRemote(@NonNull Context context, @NonNull Map<String, String> data) {
        final MRGSNotificationCenter pn = MRGSNotificationCenter.getInstance();
        final boolean canProcessRemote = pn.isNotificationsEnabled(3);

        if (!canProcessRemote) {
            MRGSLog.warning(TAG + " remote push notifications are disabled");
            return null;
        }

        Set<String> keyset = data.keySet();
        MRGSLog.d(TAG + " keyset is: " + keyset);

        String apsData = data.get("aps");

        if (apsData == null) {
            MRGSLog.d(String.format(TAG + " Received push notification with wrong format: %s. Skip it.", data));
            return null;
        }

        MRGSMap aps = MRGSJson.mapWithString(apsData);
        if (aps == null) {
            MRGSLog.d(TAG + " Map with string " + apsData + " returns null. Skip it.");
            return null;
        }

        return new RemoteNotification(context, data);
    }

    /**
     * Holds the display settings that both sources fill in, with defaults for channel, group,
     * badge, sound, lights and vibration. It also holds the builders that turn those settings into
     * a Notification. The constructor is private, so only classes nested in NotificationHelper can
     * extend it.
     */
    public abstract static class MRGSNotification {

        private static final String TAG = MRGSNotification.class.getSimpleName();

        protected Context context;

        @NonNull
        protected String title;

        @Nullable
        protected String message;

        /**
         * Used as the id passed to notify, and (directly or with an offset) as the request code of
         * the tap PendingIntent.
         */
        protected int notificationId;

        /**
         * Used when the input names no channel. RemoteNotification.analiseAps repeats these same
         * default literals for missing keys, so changing a default here also needs that change
         * there.
         */
        @NonNull
        protected String channelId = "MRGS_DEFAULT_CHANNEL";

        @NonNull
        protected String channelName = "Default";

        @NonNull
        protected String channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";

        @NonNull
        protected String channelGroupName = "Default";

        /**
         * Only values above zero reach setNumber, so 0 or a negative badge leaves the count unset.
         */
        protected int badge = 0;

        /**
         * When null or "default", the builders add DEFAULT_SOUND. Any other value is treated as a
         * raw resource name inside the app package, and createChannelIfNeeded gives non-empty
         * values to a newly created channel.
         */
        @Nullable
        protected String sound = null;

        /**
         * Lights and vibration are copied into a channel only when it is first created. Vibration
         * also sets DEFAULT_VIBRATE in the builders. LocalNotification turns both off;
         * RemoteNotification keeps both on unless params say otherwise.
         */
        protected boolean enableLights = true;
        protected boolean shouldVibrate = true;
        // VISIBILITY_NO_OVERRIDE means the visibility is left unset
        protected int visibility = MRGSPushNotification.VISIBILITY_NO_OVERRIDE;

        /**
         * 0 means no icon was resolved, and the builders then skip setSmallIcon.
         */
        @IdRes
        protected int smallIcon = 0;

        /**
         * Decoded with BitmapFactory on every build; when decoding gives null, no large icon is
         * set.
         */
        @IdRes
        protected int largeIcon = 0;

        /**
         * When non-null, createNotification uses the expandable builder instead of the plain one.
         * Only RemoteNotification assigns it, from the "expandable_notification" param.
         */
        @Nullable
        protected MRGSMap expandableNotification = null;

        /**
         * Read only by the expandable builder through getNotificationStyle, where any value other
         * than 2 or 3 falls back to big text.
         */
        protected int styleNum = 1; //Allowed values 1(BIG_TEXT), 2(BIG_PIC), 3(CUSTOM)

        private MRGSNotification(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Each subclass runs the whole sequence here: delegate callback, display decision, channel
         * group and channel setup, then notify.
         */
        public abstract void show() throws Exception;

        /**
         * Both builders attach this as the tap action, so it is built again for each Notification
         * built.
         */
        @NonNull
        protected abstract PendingIntent contentIntent();

        /**
         * Only the plain builder consults this; the expandable builder makes its views from the
         * expandable map instead.
         */
        @Nullable
        protected abstract RemoteViews customContentView();

        /**
         * Built only when a should-show listener is registered, so subclasses can do parsing work
         * here without cost in the common case.
         */
        @NonNull
        protected abstract MRGSPushNotification createPushNotificationPreview();

        /**
         * A registered listener decides alone; it receives a fresh preview and the isActiveCheck
         * flag from the caller (false for local, true for remote). With no listener, the
         * notification is shown only while MRGService reports the app as not active, so a
         * foreground app suppresses it.
         */
        protected final boolean canShowNotification(boolean isActiveCheck) {
            boolean shouldShowNotification = true;
            final MRGSPushNotificationHandler.OnShouldShowNotificationListener listener = MRGSNotificationCenter.getInstance().getOnShouldShowListener();
            if (listener != null) {
                shouldShowNotification = listener.onShouldShowNotification(createPushNotificationPreview(), isActiveCheck);
            } else {
                boolean isAppInBackground = !MRGService.getInstance().isAppActive();
                shouldShowNotification = isAppInBackground;
            }

            return shouldShowNotification;
        }

        /**
         * Creates the group only when the center reports it missing, so an existing group keeps
         * its old name even if channelGroupName differs. show() calls this before
         * createChannelIfNeeded, so the group id that the new channel references already exists.
         */
        protected final void createChannelGroupIfNeeded() {
            MRGSNotificationCenter pushNotificationCenter = MRGSNotificationCenter.getInstance();
            boolean notificationGroupExists = pushNotificationCenter.isNotificationGroupExists(this.context, this.channelGroupId);
            if (!notificationGroupExists) {
                MRGSNotificationChannelGroup group = new MRGSNotificationChannelGroup(channelGroupId, channelGroupName);
                pushNotificationCenter.createNotificationChannelGroup(this.context, group);
                MRGSLog.d(TAG + " notification group created: " + this.channelGroupId);
            } else {
                MRGSLog.d(TAG + " notification group exists: " + this.channelGroupId);
            }
        }

        /**
         * Settings reach the system only when the channel is first created; later notifications on
         * an existing channel id with other lights, vibration or sound values do not change it.
         * The channel is tied to channelGroupId, which must already be set by the subclass parser.
         */
        protected final void createChannelIfNeeded() {
            MRGSNotificationCenter pushNotificationCenter = MRGSNotificationCenter.getInstance();
            boolean notificationChannelExists = pushNotificationCenter.isNotificationChannelExists(this.context, this.channelId);
            if (!notificationChannelExists) {
                MRGSNotificationChannel channel = new MRGSNotificationChannel(this.channelId, this.channelName);
                channel.setGroup(this.channelGroupId);
                channel.enableLights(this.enableLights);
                channel.enableVibration(this.shouldVibrate);
                // An empty or null sound leaves the channel on its default sound instead of
                // setting an empty name.
                if (!MRGSStringUtils.isEmpty(this.sound)) {
                    channel.setSound(this.sound);
                }
                pushNotificationCenter.createNotificationChannel(this.context, channel);
                MRGSLog.d(TAG + " notification channel created: " + this.channelId);
            } else {
                MRGSLog.d(TAG + " notification channel exists: " + this.channelId);
            }
        }

        /**
         * Picks the builder from expandableNotification and passes the current title and message,
         * so subclasses must finish parsing before calling this.
         */
        @NonNull
        protected final Notification createNotification() {
            final Notification notification;
            if (expandableNotification != null) {
                notification = this.createExpandableNotificationBuilder(title, message, expandableNotification).build();
            } else {
                notification = this.createNotificationBuilder(title, message).build();
            }

            return notification;
        }

        /**
         * Title and message are parameters, not read from fields, so createGroupNotification can
         * reuse this builder with the group title and message. BigTextStyle holds the same message
         * so long text can expand. Sound, vibration, visibility and custom views are applied from
         * the fields.
         */
        @NonNull
        protected final NotificationCompat.Builder createNotificationBuilder(String title, String message) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(this.contentIntent())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            if (this.smallIcon != 0) {
                builder.setSmallIcon(this.smallIcon);
            }
            // Decoded on every call, even when largeIcon is 0; a null bitmap just leaves the large
            // icon unset.
            Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), this.largeIcon);
            if (largeIconBmp != null) {
                builder.setLargeIcon(largeIconBmp);
            }

            if (this.badge > 0) {
                builder.setNumber(this.badge);
            }

            // Defaults start with vibration only; the sound branch below may add DEFAULT_SOUND
            // before setDefaults applies the combined mask.
            int defaults = shouldVibrate ? Notification.DEFAULT_VIBRATE : 0;

            setVisibility(builder, visibility);

            if (this.sound == null || this.sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                Uri uri = Uri.parse( ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + this.sound);
                builder.setSound(uri);
            }
            // Set after the sound branch, so DEFAULT_SOUND is in the mask only when no custom
            // sound URI was set.
            builder.setDefaults(defaults);

            // apply inflates the views once in this process and the resulting View is discarded.
            // The same RemoteViews then serves as both the collapsed and the expanded layout.
            final RemoteViews contentView = this.customContentView();
            if (contentView != null) {
                contentView.apply(context, null);
                builder.setCustomContentView(contentView);
                builder.setCustomBigContentView(contentView);
            }
            // Must stay last: it builds a snapshot of the builder as configured so far, so
            // settings added after it would be missing from the public version.
            setPublicVersion(builder, visibility);

            return builder;
        }

        /**
         * Sets the same base properties as the plain builder, but leaves content text and style
         * until the custom views are resolved. The message parameter may be replaced by the
         * collapsed and then the expanded message. For example, message "A", collapsed "B" and
         * expanded "C" give a collapsed view with "B", an expanded view with "C", and content and
         * style text "C". The message field itself is never changed.
         */
        @NonNull
        protected final NotificationCompat.Builder createExpandableNotificationBuilder(
            @NonNull String title,
            @Nullable String message,
            @NonNull MRGSMap expandableNotification)
        {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(this.contentIntent())
                .setAutoCancel(true);

            if (this.smallIcon != 0) {
                builder.setSmallIcon(this.smallIcon);
            }

            Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), this.largeIcon);
            if (largeIconBmp != null) {
                builder.setLargeIcon(largeIconBmp);
            }

            if (this.badge > 0) {
                builder.setNumber(this.badge);
            }

            int defaults = shouldVibrate ? Notification.DEFAULT_VIBRATE : 0;

            setVisibility(builder, visibility);

            if (this.sound == null || this.sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                Uri uri = Uri.parse( ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + this.sound);
                builder.setSound(uri);
            }
            builder.setDefaults(defaults);

            // Both entries are optional. A value that is present but not a map throws
            // ClassCastException.
            MRGSMap collapsedMap = (MRGSMap) expandableNotification.get("collapsed");
            MRGSMap expandedMap = (MRGSMap) expandableNotification.get("expanded");

            // A non-empty collapsed message replaces the text both for this view and for
            // everything after it, including the expanded view when that has no message of its
            // own.
            if (collapsedMap != null) {
                String collapsedMessage = (String) collapsedMap.get("message");
                if (MRGSStringUtils.isNotEmpty(collapsedMessage)) {
                    message = collapsedMessage;
                }
                // A missing or unresolvable layout yields null, so the builder keeps its standard
                // collapsed content.
                RemoteViews collapsedView = this.getRemoteViewByName((String) collapsedMap.get("layout"), collapsedMap, title, message);
                if (collapsedView != null) {
                    builder.setCustomContentView(collapsedView);
                }
            }

            if (expandedMap != null) {
                String expandedMessage = (String) expandedMap.get("message");
                if (MRGSStringUtils.isNotEmpty(expandedMessage)) {
                    message = expandedMessage;
                }
                // Receives the message as already changed by the collapsed block, unless the
                // expanded map has its own message.
                RemoteViews expandedView = this.getRemoteViewByName((String) expandedMap.get("layout"), expandedMap, title, message);
                if (expandedView != null) {
                    builder.setCustomBigContentView(expandedView);
                }

            }

            // Set only after both overrides, so the standard content text shows the last message
            // chosen.
            builder.setContentText(message);

            // The name is resolved as a drawable or mipmap. An empty name or an id of 0 leaves the
            // bitmap null, which getNotificationStyle accepts.
            String bigPicName = (String) expandableNotification.get("big_picture");
            Bitmap bigPicIconBmp = null;
            if (MRGSStringUtils.isNotEmpty(bigPicName)) {
                int pictureResId = ResourcesUtils.getDrawableOrMipmapId(context, bigPicName);
                if (pictureResId != 0) {
                    bigPicIconBmp = BitmapFactory.decodeResource(context.getResources(), pictureResId);
                }
            }

            builder.setStyle(getNotificationStyle(styleNum, message, bigPicIconBmp));

            return builder;
        }

        /**
         * Style 2 gives BigPictureStyle; when a bitmap exists, it becomes the picture and
         * bigLargeIcon(null) removes the large icon from the expanded view. Without a bitmap, an
         * empty BigPictureStyle is returned. Style 3 wraps the custom views in the system
         * decoration. Every other number, including the default 1, gives BigTextStyle with the
         * final message.
         */
        private NotificationCompat.Style getNotificationStyle(
            int style,
            @NonNull String message,
            @Nullable Bitmap bigPicture
        ) {
            switch (style) {
                case 2:
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    if (bigPicture != null) {
                        bigPictureStyle.bigPicture(bigPicture).bigLargeIcon((Bitmap) null);
                    }
                    return bigPictureStyle;
                case 3:
                    return new NotificationCompat.DecoratedCustomViewStyle();
            }

            return new NotificationCompat.BigTextStyle()
                .bigText(message);
        }

        /**
         * Returns null when the layout name is empty or resolves to 0, so callers keep the
         * standard content. "images" maps view names to drawable names, and a pair is skipped when
         * either name resolves to 0. "title_view" and "text_view" name TextViews that receive the
         * title and the already chosen message.
         */
        @Nullable
        private RemoteViews getRemoteViewByName(
            @Nullable String layoutName,
            @NonNull MRGSMap m,
            @NonNull String title,
            @Nullable String message)
        {
            if (MRGSStringUtils.isEmpty(layoutName)) {
                return null;
            }
            int layoutResId = MRGSResources.getLayoutByName(context, layoutName);
            if (layoutResId == 0) {
                return null;
            }
            RemoteViews view = new RemoteViews(context.getPackageName(), layoutResId);
            MRGSMap images = (MRGSMap) m.get("images");
            if (images != null && !images.isEmpty()) {
                Set<Map.Entry<Object, Object>> entries = images.entrySet();
                for (Map.Entry<Object, Object> entry : entries) {
                    String imageViewName = (String) entry.getKey();
                    String drawableName = (String) entry.getValue();

                    int viewResId = MRGSResources.getViewIdByName(context, imageViewName);
                    int drawableResId = MRGSResources.getDrawableIdByName(context, drawableName);

                    if (viewResId != 0 && drawableResId != 0) {
                        view.setImageViewResource(viewResId, drawableResId);
                    }
                }
            }

            String title_view_name = (String) m.get("title_view");
            if (MRGSStringUtils.isNotEmpty(title_view_name)) {
                int viewResId = MRGSResources.getViewIdByName(context, title_view_name);
                if (viewResId != 0) {
                    view.setTextViewText(viewResId, title);
                }
            }

            String text_view_name = (String) m.get("text_view");
            if (MRGSStringUtils.isNotEmpty(text_view_name)) {
                int viewResId = MRGSResources.getViewIdByName(context, text_view_name);
                if (viewResId != 0) {
                    view.setTextViewText(viewResId, message);
                }
            }

            return view;
        }

        private void setVisibility(@NonNull NotificationCompat.Builder builder, int visibility){
            // VISIBILITY_NO_OVERRIDE means no visibility was requested, so the builder's default is kept.
            if (visibility == MRGSPushNotification.VISIBILITY_NO_OVERRIDE) {
                return;
            } else {
                builder.setVisibility(visibility);
            }
        }

        /**
         * Only VISIBILITY_PUBLIC gets a public version, which is a full build of the current
         * builder, so the lock screen shows the same content. Every other visibility leaves no
         * public version set.
         */
        private void setPublicVersion(@NonNull NotificationCompat.Builder builder, int visibility) {
            if (visibility == NotificationCompat.VISIBILITY_PUBLIC) {
                Notification publicVersion = builder.build();
                builder.setPublicVersion(publicVersion);
            }
        }
    }

    /**
     * Parses an Intent's extras in its constructor, with lights and vibration off by default. It
     * records each message in MRGSPushNotificationGrouping, so a group can be shown as one
     * notification. Posts under the tag "mrgs.notification.local" and clears its registration in
     * the center after each show attempt.
     */
    private static class LocalNotification extends MRGSNotification {

        private final static String TAG = LocalNotification.class.getSimpleName();

        /**
         * 0 when the extra is missing. It is used as the grouping key, the delete intent's extra
         * and that intent's request code.
         */
        private int notificationGroupId = 0;

        @Nullable
        private String groupTitle;

        @Nullable
        private String groupMessage;

        /**
         * A view id inside the custom layout that shows how many messages the group holds; 0
         * disables the counter and keeps the inbox-style group notification.
         */
        @IdRes
        private int customGroupCounterId = 0;

        @NonNull
        private final Intent data;

        /**
         * Never null after analiseData: a missing payload or one that cannot be parsed becomes an
         * empty map.
         */
        @NonNull
        private MRGSMap developerPayload;

        @Nullable
        private String developerPayloadJson;

        private LocalNotification(@NonNull Context context, @NonNull Intent data)  {
            super(context);
            this.data = data;
            this.enableLights = false;
            this.shouldVibrate = false;
            this.analiseData();
        }

        /**
         * Reads extras into the shared fields. Missing string extras leave nulls, except the four
         * channel values, which keep their defaults. Name-based keys ("mrgs.notification.*") take
         * precedence over the older integer-id keys.
         */
        private void analiseData() {
            this.notificationId = this.data.getIntExtra("MRGSNotificationId", 0);
            this.notificationGroupId = this.data.getIntExtra("MRGSNotificationGroupId", 0);
            this.title = this.data.getStringExtra("MRGSNotificationTitle"); //may be empty, it is ok
            this.message = this.data.getStringExtra("MRGSNotificationMessage");

            // Each channel value replaces its default only when its extra is present, so an intent
            // without channel extras posts to MRGS_DEFAULT_CHANNEL in MRGS_DEFAULT_CHANNEL_GROUP.
            String channelId = this.data.getStringExtra("MRGSLargeNotificationChannelId");
            if (channelId != null) {
                this.channelId = channelId;
            }

            String channelName = this.data.getStringExtra("MRGSLargeNotificationChannelName");
            if (channelName != null) {
                this.channelName = channelName;
            }

            String channelGroupId = this.data.getStringExtra("MRGSLargeNotificationChannelGroupId");
            if (channelGroupId != null) {
                this.channelGroupId = channelGroupId;
            }

            String channelGroupName = this.data.getStringExtra("MRGSLargeNotificationChannelGroupName");
            if (channelGroupName != null) {
                this.channelGroupName = channelGroupName;
            }

            // VISIBILITY_NO_OVERRIDE is the "unset" marker understood by setVisibility, so an absent
            // extra leaves the system default visibility.
            this.visibility = this.data.getIntExtra("MRGSLargeNotificationChannelVisibility", MRGSPushNotification.VISIBILITY_NO_OVERRIDE);

            // When the name extra exists, the int extra is ignored even if the name is empty or
            // fails to resolve, which leaves the icon at 0. The int extra is read only when the
            // name extra is absent.
            boolean isIconStringNotificationNeeded = data.hasExtra("mrgs.notification.icon_small");
            if (isIconStringNotificationNeeded) {
                String smallIconString = data.getStringExtra("mrgs.notification.icon_small");
                if (MRGSStringUtils.isNotEmpty(smallIconString)) {
                    this.smallIcon = ResourcesUtils.getDrawableOrMipmapId(this.context, smallIconString);
                }
            } else {
                this.smallIcon = this.data.getIntExtra("MRGSNotificationIcon", 0);
            }

            // Same rule as the small icon: a present name extra, even an empty one, blocks the
            // integer fallback.
            boolean isLargeIconStringNotificationNeeded = data.hasExtra("mrgs.notification.icon_large");
            if (isLargeIconStringNotificationNeeded) {
                String largeIconString = data.getStringExtra("mrgs.notification.icon_large");
                if (MRGSStringUtils.isNotEmpty(largeIconString)) {
                    this.largeIcon = ResourcesUtils.getDrawableOrMipmapId(this.context, largeIconString);
                }
            } else {
                this.largeIcon = this.data.getIntExtra("MRGSLargeNotificationIcon", 0);
            }

            // A missing extra leaves sound null, which the builders treat as the default sound.
            this.sound = this.data.getStringExtra("MRGSNotificationSound");
            this.groupTitle = this.data.getStringExtra("MRGSNotificationGroupTitle");
            this.groupMessage = this.data.getStringExtra("MRGSNotificationGroupMessage");
            this.badge = this.data.getIntExtra("MRGSNotificationBadgeNumber", 0);

            // Same name-first rule: a present but empty name leaves the counter id at 0, which
            // turns the counter off.
            boolean isCustomGroupCounterId = data.hasExtra("mrgs.notification.custom.group_counter_id");
            if (isCustomGroupCounterId) {
                String groupCounterIdString = data.getStringExtra("mrgs.notification.custom.group_counter_id");
                if (MRGSStringUtils.isNotEmpty(groupCounterIdString)) {
                    this.customGroupCounterId = ResourcesUtils.getViewId(this.context, groupCounterIdString);
                }
            } else {
                this.customGroupCounterId = this.data.getIntExtra("MRGSNotificationCustomGroupCounterId", 0);
            }

            this.developerPayloadJson = this.data.getStringExtra("MRGSNotificationDeveloperPayload");

            MRGSMap developerPayloadMap = null;
            //developerPayloadJson may be null, second condition should not be called without null check for developerPayloadJson
            if (this.developerPayloadJson != null && (developerPayloadMap = MRGSJson.mapWithString(this.developerPayloadJson)) == null) {
                developerPayloadMap = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(this.developerPayloadJson));
            }
            // If both parse attempts fail, or there is no payload, an empty map is used so later
            // code can pass it on without null checks.
            this.developerPayload = (developerPayloadMap == null) ? new MRGSMap() : developerPayloadMap;
        }

        /**
         * Returns silently when the center no longer holds a local push with this id. The finally
         * block removes the registration whether the notification was shown, suppressed or failed,
         * so a second delivery of the same id does nothing. The delegate is called before the
         * display decision, so it fires even when the notification is suppressed. Exceptions are
         * logged and rethrown.
         */
        @Override
        public void show() {
            if (MRGSNotificationCenter.getInstance().getLocalPush(this.notificationId) == null) {
                return;
            }
            try {
                this.callDelegate();
                if (this.canShowNotification(false)) {
                    this.createChannelGroupIfNeeded();
                    this.createChannelIfNeeded();

                    // The message is added before isGroupVisible and before any notification is
                    // built, so the visibility check, the inbox lines and the counter all include
                    // this message.
                    final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(this.context);
                    grouping.add(this.notificationGroupId, this.notificationId, this.developerPayload, this.message);

                    int notificationIdToShow;
                    Notification notificationToShow;

                    final NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // When the grouping reports the group as visible, the group's own notification
                    // id is posted again, replacing the earlier group notification in place.
                    // Otherwise this notification posts under its own id. Both paths attach the
                    // same delete intent, so dismissing either reports the group id.
                    if (grouping.isGroupVisible(this.notificationGroupId)) {
                        notificationIdToShow = grouping.getNotificationId(this.notificationGroupId);
                        notificationToShow = this.createGroupNotification();
                        notificationToShow.deleteIntent = this.deleteIntent();
                        notificationManager.notify("mrgs.notification.local", notificationIdToShow, notificationToShow);
                    } else {
                        notificationIdToShow = this.notificationId;
                        notificationToShow = this.createNotification();
                        notificationToShow.deleteIntent = this.deleteIntent();
                        notificationManager.notify("mrgs.notification.local", notificationIdToShow, notificationToShow);
                    }

                    MRGSMetrics.addMetric(-6,1,0,this.notificationId);
                    MRGSLog.d(TAG + " showNotification");
                } else {
                    MRGSLog.d(TAG + " App is active. Local push will not be shown.");
                }
            } catch (Exception e) {
                MRGSLog.error(e);
                throw e;
            } finally {
                MRGSNotificationCenter.getInstance().removeLocalPush(this.notificationId);
            }
        }

        /**
         * The request code is the id plus 1000; for example, id 5 gives 1005, while
         * RemoteNotification uses its id unchanged. FLAG_UPDATE_CURRENT means a later notification
         * with the same request code replaces the extras of the earlier PendingIntent.
         * FLAG_IMMUTABLE keeps receivers from changing it.
         */
        @NonNull
        @Override
        protected PendingIntent contentIntent() {
            Intent intent = new Intent(this.context, MRGSGNotificationClickHandlerActivity.class);

            intent.putExtra("MRGSNotificationTitle", this.title);
            intent.putExtra("MRGSNotificationMessage", this.message);
            intent.putExtra("MRGSNotificationId", this.notificationId);
            intent.putExtra("MRGSNotificationGroupId", this.notificationGroupId);
            intent.putExtra("MRGSNotificationIsLocal", true);
            if (this.developerPayloadJson != null) {
                intent.putExtra("MRGSNotificationDeveloperPayload", this.developerPayloadJson);
            }

            // SINGLE_TOP with CLEAR_TOP brings an existing click-handler activity forward and
            // clears activities above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int requestCode = this.notificationId + 1000;

            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            return PendingIntent.getActivity(this.context, requestCode, intent, pendingFlags);
        }

        /**
         * The name-based extra wins when both are present; with neither, the plain builder uses
         * only the standard layout.
         */
        @Override
        @Nullable
        protected RemoteViews customContentView() {
            if (this.data.hasExtra("mrgs.notification.custom.view_id")) {
                return customContentViewByNames();
            } else if (this.data.hasExtra("MRGSNotificationCustomViewId")) {
                return customContentViewByIds();
            } else {
                return null;
            }
        }

        /**
         * Resolves the layout by resource name and returns null if the name is empty or unknown.
         * It then fills the view in this order: images, string-resource texts, literal strings,
         * group counter. Literal strings run after resource texts, so for the same TextView the
         * literal value is the one that remains.
         */
        @Nullable
        private RemoteViews customContentViewByNames() {
            final String customViewIdString = this.data.getStringExtra("mrgs.notification.custom.view_id");
            if (MRGSStringUtils.isEmpty(customViewIdString)) {
                return null;
            }

            int layoutResourceId = ResourcesUtils.getLayoutId(this.context, customViewIdString);
            if (layoutResourceId == 0) {
                return null;
            }

            RemoteViews view = new RemoteViews(this.context.getPackageName(), layoutResourceId);

            withImagesByNames(view);
            withTextsByNames(view);
            withStringsByNames(view);
            withCountsByIds(view);

            return view;
        }

        /**
         * The extra holds JSON mapping view names to drawable names. Pairs where either name
         * resolves to 0 are skipped, and the rest of the entries still apply.
         */
        private void withImagesByNames(@NonNull RemoteViews view) {
            final String customImageString = this.data.getStringExtra("mrgs.notification.custom.image");
            if (MRGSStringUtils.isEmpty(customImageString)) {
                return;
            }

            MRGSMap images = MRGSJson.mapWithString(customImageString);
            if (images != null && !images.isEmpty()) {
                for (Object o : images.entrySet()) {
                    final Map.Entry entry = (Map.Entry) o;

                    //parse resource id for view
                    String viewIdName = (String) entry.getKey();
                    int viewId = ResourcesUtils.getViewId(this.context, viewIdName);
                    if (viewId == 0) {
                        continue;
                    }

                    //parse resource id for drawable
                    String drawableIdName = (String) entry.getValue();
                    int drawableId = ResourcesUtils.getDrawableId(this.context, drawableIdName);
                    if (drawableId == 0) {
                        continue;
                    }

                    //set image
                    view.setImageViewResource(viewId, drawableId);
                }
            }
        }

        /**
         * The extra holds JSON mapping view names to string resource names. Each resolved string
         * is loaded through the context and set as the view's text.
         */
        private void withTextsByNames(@NonNull RemoteViews view) {
            final String customTextsString = this.data.getStringExtra("mrgs.notification.custom.text");
            if (MRGSStringUtils.isEmpty(customTextsString)) {
                return;
            }

            MRGSMap texts = MRGSJson.mapWithString(customTextsString);
            if (texts != null && !texts.isEmpty()) {
                for (Object o : texts.entrySet()) {
                    final Map.Entry entry = (Map.Entry) o;

                    String textViewIdName = (String) entry.getKey();
                    int textViewId = ResourcesUtils.getViewId(this.context, textViewIdName);
                    if (textViewId == 0) {
                        return;
                    }

                    String textResourceIdName = (String) entry.getValue();
                    int textResourceId = ResourcesUtils.getStringId(this.context, textResourceIdName);
                    if (textResourceId == 0) {
                        return;
                    }

                    String text = this.context.getString(textResourceId);

                    view.setTextViewText(textViewId, text);
                }
            }
        }

        /**
         * The extra holds JSON mapping view names to literal text, set without any resource
         * lookup.
         */
        private void withStringsByNames(@NonNull RemoteViews view) {
            final String customTextStrings = this.data.getStringExtra("mrgs.notification.custom.text_strings");
            if (MRGSStringUtils.isEmpty(customTextStrings)) {
                return;
            }

            MRGSMap texts = MRGSJson.mapWithString(customTextStrings);
            if (texts == null || texts.isEmpty()) {
                return;
            }

            for (Object o : texts.entrySet()) {
                final Map.Entry entry = (Map.Entry) o;

                final String textViewIdName = (String) entry.getKey();
                final int textViewId = ResourcesUtils.getViewId(this.context, textViewIdName); //string key converted to textview id, because we put it from non context

                if (textViewId == 0) {
                    return;
                }

                final String textString = (String) entry.getValue(); //string value

                view.setTextViewText(textViewId, textString);
            }
        }

        /**
         * Older format that takes raw integer resource ids from extras. A layout id of 0 means no
         * custom view. Counters are applied last, as in the name-based path.
         */
        @Deprecated
        @Nullable
        private RemoteViews customContentViewByIds() {
            int resourceViewId = this.data.getIntExtra("MRGSNotificationCustomViewId", 0);
            if (resourceViewId != 0) {
                RemoteViews view = new RemoteViews(this.context.getPackageName(), resourceViewId);

                withImagesByIds(view);
                withTextsByIds(view);
                withCountsByIds(view);

                return view;
            } else {
                return null;
            }
        }

        /**
         * Keys are view ids written as decimal strings and values are drawable ids parsed as
         * Integer. A non-numeric key throws NumberFormatException, and a non-integer value throws
         * ClassCastException.
         */
        @Deprecated
        private void withImagesByIds(@NonNull RemoteViews view) {
            final String customImageString = this.data.getStringExtra("MRGSNotificationCustomImage");
            if (!TextUtils.isEmpty(customImageString)) {
                MRGSMap images = MRGSJson.mapWithString(customImageString);
                for (Object o : images.entrySet()) {
                    final Map.Entry entry = (Map.Entry) o;
                    int viewId = Integer.parseInt((String) entry.getKey());
                    int drawableId = (Integer) entry.getValue();
                    view.setImageViewResource(viewId, drawableId);
                }
            }
        }

        /**
         * Applies two extras in turn: the first maps view ids to string resource ids, the second
         * maps view ids to literal text. The literal pass runs second, so it overrides the
         * resource text for the same view.
         */
        @Deprecated
        private void withTextsByIds(@NonNull RemoteViews view) {
            final String customTextsString = this.data.getStringExtra("MRGSNotificationCustomText");
            if (!TextUtils.isEmpty(customTextsString)) {
                MRGSMap texts = MRGSJson.mapWithString(customTextsString);

                for (Object o : texts.entrySet()) {
                    final Map.Entry entry = (Map.Entry) o;

                    final int viewId = Integer.parseInt((String) entry.getKey());

                    final String text = this.context.getResources().getString((Integer) entry.getValue());

                    view.setTextViewText(viewId, text);
                }
            }

            final String customTextsStrings = this.data.getStringExtra("MRGSNotificationCustomTextStrings");
            if (!TextUtils.isEmpty(customTextsStrings)) {
                MRGSMap texts = MRGSJson.mapWithString(customTextsStrings);

                for (Object o : texts.entrySet()) {
                    final Map.Entry entry = (Map.Entry) o;

                    final int viewId = Integer.parseInt((String) entry.getKey());
                    final String text = (String) entry.getValue();

                    view.setTextViewText(viewId, text);
                }
            }
        }

        /**
         * Does nothing when no counter id was set. With more than one message in the group the
         * count is shown; for example, 3 messages set the text "3" and make the view visible. With
         * 0 or 1 message the view is hidden. show() adds the current message to the grouping
         * first, so it is counted.
         */
        private void withCountsByIds(@NonNull RemoteViews view) {
            if (this.customGroupCounterId != 0) {
                List<String> messages = MRGSPushNotificationGrouping.instance(this.context).getGroupMessages(this.notificationGroupId);
                if (messages.size() > 1) {
                    view.setTextViewText(this.customGroupCounterId, String.valueOf(messages.size()));
                    view.setViewVisibility(this.customGroupCounterId, View.VISIBLE);
                } else {
                    view.setViewVisibility(this.customGroupCounterId, View.GONE);
                }
            }
        }

        /**
         * Uses the center's local delegate; the final true marks the notification as local. The
         * payload is the parsed map, never null.
         */
        protected void callDelegate() {
            MRGSNotificationCenter pn = MRGSNotificationCenter.getInstance();
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = pn.getLocalDelegate();
            if (delegate != null) {
                delegate.receivedNotification(
                    this.notificationId,
                    this.title,
                    this.message,
                    this.developerPayload,
                    true
                );
            }
        }

        /**
         * Converts the resolved icon ids back to resource entry names for the listener and passes
         * the already parsed payload map.
         */
        @NonNull
        @Override
        protected MRGSPushNotification createPushNotificationPreview() {
            // Unix seconds, as the dates of local pushes hold.
            Date createdAt = new Date(System.currentTimeMillis() / 1000);
            MRGSPushNotification preview = MRGSPushNotification.create(this.message, this.notificationId, createdAt);
            preview.setTitle(this.title);
            preview.setIcon(ResourcesUtils.getResourceEntryName(this.context, this.smallIcon));
            preview.setLargeIcon(ResourcesUtils.getResourceEntryName(this.context, this.largeIcon));
            preview.setChannelId(this.channelId);
            preview.setChannelName(this.channelName);
            preview.setChannelGroupId(this.channelGroupId);
            preview.setChannelGroupName(this.channelGroupName);
            preview.setBadgeNumber(this.badge);
            preview.setSound(this.sound);
            preview.setVisibility(this.visibility);
            preview.setDeveloperPayload(this.developerPayload);
            return preview;
        }

        /**
         * With a custom counter id, the group is shown with this notification's normal layout,
         * whose counter carries the count. Otherwise it builds an inbox from the group title and
         * message. Indices 0 to 5 become lines, so six are shown. For example, 8 messages give six
         * lines and the summary "+2 more", while 6 or fewer add no summary.
         */
        private Notification createGroupNotification() {
            if (this.customGroupCounterId != 0) {
                return this.createNotification();
            }

            NotificationCompat.Builder notificationBuilder = this.createNotificationBuilder(this.groupTitle, this.groupMessage);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(notificationBuilder);

            List<String> group = MRGSPushNotificationGrouping.instance(this.context).getGroupMessages(this.notificationGroupId);

            //Defines text, which will be shown when some notifications are hidden.
            String summary = null;

            int hiddenCount = 0;
            for (int i = 0; i < group.size(); i++) {
                if (i <= 5) {
                    inboxStyle.addLine(group.get(i));
                } else {
                    hiddenCount++;
                }
            }
            if (hiddenCount > 0) {
                summary = "+" + hiddenCount + " more";
            }

            if (summary != null) {
                inboxStyle.setSummaryText(summary);
            }

            // InboxStyle builds through the builder it was given, so all builder settings from
            // createNotificationBuilder, including the sound and the public version, carry over.
            Notification notification = inboxStyle.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            return notification;
        }

        /**
         * The request code is the group id, so every notification in a group shares one delete
         * PendingIntent, and FLAG_CANCEL_CURRENT replaces the previous one on each show. With the
         * default group 0, ungrouped notifications share request code 0.
         */
        private PendingIntent deleteIntent() {
            Intent intent = new Intent(this.context, MRGSDeleteNotificationReceiver.class);
            intent.setAction("games.my.mrgs.intent.action.DELETE_NOTIFICATION");
            intent.putExtra("group_id", this.notificationGroupId);

            int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            return PendingIntent.getBroadcast(this.context, this.notificationGroupId, intent, pendingFlags);
        }
    }

    /**
     * Parsed from a string map with a required "ref" id, an "aps" JSON object and optional
     * "params" JSON. Icons default to the center's configured names. Posts under the tag
     * "mrgs.notification.remote" and keeps no registration bookkeeping, unlike local
     * notifications.
     */
    private static class RemoteNotification extends MRGSNotification {

        private static final String TAG = RemoteNotification.class.getSimpleName() + ": ";

        @Nullable
        private String developerPayloadJson = null;

        @Nullable
        private MRGSMap customNotification = null;

        /**
         * The default icons are resolved before parsing so that "icon" and "largeIcon" params can
         * override them.
         */
        RemoteNotification(@NonNull Context context, @NonNull Map<String, String> data) {
            super(context);

            this.enableLights = true;

            setUpDefaultsNotificationIcon();
            analiseData(data);
        }

        // Falls back to a mipmap resource when no drawable has the given name
        private void setUpDefaultsNotificationIcon() {
            final Resources resources = this.context.getResources();
            String pushIconName = MRGSNotificationCenter.getInstance().getPushIcon();
            this.smallIcon = resources.getIdentifier(pushIconName, "drawable", this.context.getPackageName());
            if (this.smallIcon == 0) {
                this.smallIcon = resources.getIdentifier(pushIconName, "mipmap", this.context.getPackageName());
            }

            // Same drawable-then-mipmap lookup as the small icon; if neither type has the name,
            // largeIcon stays 0.
            String pushLargeIconName = MRGSNotificationCenter.getInstance().getPushLargeIcon();
            this.largeIcon = resources.getIdentifier(pushLargeIconName, "drawable", this.context.getPackageName());
            if (largeIcon == 0) {
                this.largeIcon = resources.getIdentifier(pushLargeIconName, "mipmap", this.context.getPackageName());
            }
        }

        /**
         * "ref" must be a decimal integer or parseInt throws. "aps" was already checked to parse
         * by makeRemote. The stored payload string is the one after removeJsonExtraQuotes, and it
         * is reused for the tap intent, the delegate and the preview.
         */
        private void analiseData(@NonNull Map<String, String> data) {
            this.notificationId = Integer.parseInt(data.get("ref"));
            MRGSMap aps = MRGSJson.mapWithString(data.get("aps"));
            analiseAps(aps);
            this.developerPayloadJson = data.get("params");
            if (this.developerPayloadJson != null) {
                this.developerPayloadJson = Utils.removeJsonExtraQuotes(this.developerPayloadJson);
                MRGSMap params = MRGSJson.mapWithString(this.developerPayloadJson);
                analiseParams(params);
            }
        }

        /**
         * The title falls back to the application bundle name when it is missing, not a string, or
         * empty. Other keys use toString, so a numeric alert such as 42 becomes "42". Missing
         * channel keys reset to the same defaults as the field initializers, and badge is taken
         * only when the JSON value is an Integer.
         */
        private void analiseAps(@NonNull MRGSMap aps) {
            final Object titleObj = aps.valueForKey("title");
            if (titleObj instanceof String && !titleObj.equals("")) {
                this.title = (String) titleObj;
            }
            else {
                this.title = MRGSApplication.getInstance().getApplicationBundleName();
            }

            final Object messageObj = aps.valueForKey("alert");
            this.message = (messageObj != null) ? messageObj.toString() : null;

            final Object channelIdObj = aps.valueForKey("channelid");
            this.channelId = (channelIdObj != null) ? channelIdObj.toString() : "MRGS_DEFAULT_CHANNEL";

            final Object channelNameObj = aps.valueForKey("channelname");
            this.channelName = (channelNameObj != null) ? channelNameObj.toString() : "Default";

            final Object channelGroupIdObj = aps.valueForKey("channelgroupid");
            this.channelGroupId = (channelGroupIdObj != null) ? channelGroupIdObj.toString() : "MRGS_DEFAULT_CHANNEL_GROUP";

            final Object channelGroupNameObj = aps.valueForKey("channelgroupname");
            this.channelGroupName = (channelGroupNameObj != null) ? channelGroupNameObj.toString() : "Default";

            final Object badgeObj = aps.valueForKey("badge");
            if (badgeObj instanceof Integer) {
                this.badge = (Integer) badgeObj;
            }

            final Object soundObj = aps.valueForKey("sound");
            this.sound = (soundObj != null) ? soundObj.toString() : null;
        }

        /**
         * A null map, meaning the params did not parse, keeps every default. Icon names are looked
         * up only as drawables, with no mipmap fallback, so an unknown name sets the icon to 0 and
         * replaces the configured default. vibrate and visibility apply only with Boolean and
         * Integer values. A custom or expandable entry that is present but not a map throws
         * ClassCastException. A missing style keeps 1.
         */
        private void analiseParams(@Nullable MRGSMap params) {
            if (params != null) {
                final Resources resources = this.context.getResources();
                final Object iconObj = params.valueForKey("icon");
                if (iconObj instanceof String && !iconObj.equals("")) {
                    this.smallIcon = resources.getIdentifier((String) iconObj, "drawable", this.context.getPackageName());
                }

                final Object largeIconObj = params.valueForKey("largeIcon");
                if (largeIconObj instanceof String && !largeIconObj.equals("")) {
                    this.largeIcon = resources.getIdentifier((String) largeIconObj, "drawable", this.context.getPackageName());
                }

                final Object vibrateObj = params.valueForKey("vibrate");
                if (vibrateObj instanceof Boolean) {
                    this.shouldVibrate = (boolean) vibrateObj;
                }

                final Object visibilityObj = params.valueForKey("visibility");
                if (visibilityObj instanceof Integer) {
                    this.visibility = (int) visibilityObj;
                }


                final Object customNotificationObj = params.get("custom_notification");
                this.customNotification = (MRGSMap) customNotificationObj;

                final Object expandableNotificationObj = params.get("expandable_notification");
                this.expandableNotification = (MRGSMap) expandableNotificationObj;

                final Object styleObj = params.get("style", 1);
                if (styleObj instanceof Integer) {
                    this.styleNum = (int) styleObj;
                }
            }
        }

        /**
         * Order matters: the delegate runs first, so it sees every push, even one the listener
         * suppresses or one blocked because the notification permission is missing. Channels are
         * created only after both checks pass.
         */
        @Override
        public void show() {
            this.callDelegate();

            if (!canShowNotification(true)) {
                MRGSLog.d(TAG + " App is active. Server push will not be shown.");
                return;
            }

            if (!Utils.isPostNotificationsGranted(this.context)) {
                MRGSLog.d(TAG + " Skip showing notification, cause notification permission is not granted.");
                return;
            }

            this.createChannelGroupIfNeeded();
            this.createChannelIfNeeded();

            NotificationManagerCompat manager = NotificationManagerCompat.from(this.context);
            manager.notify("mrgs.notification.remote", this.notificationId, this.createNotification());
        }

        /**
         * Takes the static delegate from MRGSPushNotificationHandler; the final false marks the
         * notification as remote. The payload becomes an empty map when absent. If decoding
         * throws, the exception is only logged, and the delegate is still called with whatever
         * developerJson holds at that point.
         */
        protected void callDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                MRGSLog.d(TAG + " has delegate");
                MRGSMap developerJson = new MRGSMap();
                try {
                    if (this.developerPayloadJson != null) {
                        developerJson = MRGSJson.mapWithString(developerPayloadJson);
                        if (developerJson == null) {
                            developerJson = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(developerPayloadJson));
                        }
                        MRGSLog.d(developerJson.asJsonString());
                    }
                } catch (Exception e) {
                    MRGSLog.d(TAG + " can not decode developerPayload");
                }
                delegate.receivedNotification(this.notificationId, this.title, this.message, developerJson, false);
            } else {
                MRGSLog.d(TAG + " delegate is null");
            }
        }

        /**
         * The request code is the notification id itself, with no offset. This intent carries no
         * group id and no local flag, which is how it differs from the local click intent.
         */
        @NonNull
        @Override
        protected PendingIntent contentIntent() {
            Intent intent = new Intent(this.context, MRGSGNotificationClickHandlerActivity.class);

            intent.putExtra("MRGSNotificationTitle", this.title);
            intent.putExtra("MRGSNotificationMessage", this.message);
            intent.putExtra("MRGSNotificationId", this.notificationId);
            if (this.developerPayloadJson != null) {
                intent.putExtra("MRGSNotificationDeveloperPayload", this.developerPayloadJson);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int requestCode = notificationId;

            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            return PendingIntent.getActivity(this.context, requestCode, intent, pendingFlags);
        }

        /**
         * Builds a view only from the "custom_notification" param. It returns null when that map
         * is absent or its "layout" resolves to 0. Images are applied before texts.
         */
        @Nullable
        @Override
        protected RemoteViews customContentView() {
            if (this.context != null && this.customNotification != null) {
                String layoutName = (String) customNotification.get("layout");
                int layoutResId = MRGSResources.getLayoutByName(this.context, layoutName);
                if (layoutResId == 0) {
                    return null;
                }
                RemoteViews view = new RemoteViews(this.context.getPackageName(), layoutResId);

                withImages(view, this.customNotification);
                withTexts(view, this.customNotification);

                return view;
            }

            return null;
        }

        /**
         * Each entry maps an ImageView name to a drawable name. Pairs where either name resolves
         * to 0 are skipped, and a non-map "images" value throws ClassCastException.
         */
        private void withImages(RemoteViews view, MRGSMap customNotification) {
            MRGSMap images = null;
            Object obj = customNotification.get("images");
            if(obj != null) {
                images = (MRGSMap) obj;
                for(Map.Entry p : images.entrySet()) {
                    String imageViewName = (String) p.getKey();
                    String drawableName = (String) p.getValue();

                    int viewResId = MRGSResources.getViewIdByName(this.context, imageViewName);
                    int drawableResId = MRGSResources.getDrawableIdByName(this.context, drawableName);

                    if (viewResId != 0 && drawableResId != 0) {
                        view.setImageViewResource(viewResId, drawableResId);
                    }
                }
            }
        }

        /**
         * Values are literal text, except two placeholders: "$TITLE$" is replaced with the title
         * and "$MESSAGE$" with the message. For example, {"header":"$TITLE$"} puts the title into
         * the view named header. Unknown view names are skipped.
         */
        private void withTexts(RemoteViews view, MRGSMap customNotification) {
            MRGSMap texts = null;
            Object obj = customNotification.get("texts");
            if(obj != null) {
                texts = (MRGSMap) obj;
                for(Map.Entry p : texts.entrySet()) {
                    String textViewName = (String) p.getKey();
                    String value = (String) p.getValue();

                    int viewResId = MRGSResources.getViewIdByName(this.context, textViewName);

                    if(viewResId == 0) {
                        continue;
                    }

                    if(value.equals("$TITLE$")) {
                        view.setTextViewText(viewResId, title);
                    }
                    else if(value.equals("$MESSAGE$")) {
                        view.setTextViewText(viewResId, message);
                    }
                    else {
                        view.setTextViewText(viewResId, value);
                    }
                }
            }
        }

        /**
         * The payload is parsed from the stored JSON, first as is and then after
         * removeJsonExtraQuotes. It is set only when a payload string exists, so a push without
         * params gives a preview with no payload.
         */
        @NonNull
        @Override
        protected MRGSPushNotification createPushNotificationPreview() {
            // Unix seconds, as the dates of local pushes hold.
            Date createdAt = new Date(System.currentTimeMillis() / 1000);
            MRGSPushNotification preview = MRGSPushNotification.create(this.message, this.notificationId, createdAt);
            preview.setTitle(this.title);
            preview.setIcon(ResourcesUtils.getResourceEntryName(this.context, this.smallIcon));
            preview.setLargeIcon(ResourcesUtils.getResourceEntryName(this.context, this.largeIcon));
            preview.setChannelId(this.channelId);
            preview.setChannelName(this.channelName);
            preview.setChannelGroupId(this.channelGroupId);
            preview.setChannelGroupName(this.channelGroupName);
            preview.setBadgeNumber(this.badge);
            preview.setSound(this.sound);
            preview.setVisibility(this.visibility);
            if (this.developerPayloadJson != null) {
                MRGSMap payload = MRGSJson.mapWithString(this.developerPayloadJson);
                if (payload == null) {
                    payload = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(this.developerPayloadJson));
                }
                preview.setDeveloperPayload(payload);
            }
            return preview;
        }
    }
}
