/*
 * Holds one notification's text, schedule time, icons, grouping, channel, custom layout bindings
 * and developer payload, and converts it to and from a JSON string. The message/id/date factories
 * fill defaults (sound "default", badge 0) and take icon names from the MRGSNotificationCenter
 * singleton, creating that singleton on first use. The name-based custom-view setters resolve
 * resource names against a Context into integer ids and store them in three maps keyed by view id,
 * which the getters expose. getJson writes every field under the KEY_ constants and create(String)
 * reads the same keys back, so renaming a key on one side breaks the round trip.
 */
package games.my.mrgs.notifications;

import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Date;

public final class MRGSPushNotification {

    /**
     * These values equal Android's Notification visibility levels (public 1, private 0, secret -1)
     * and NotificationManager's no-override value -1000; setVisibility stores any int without
     * checking that it is one of them.
     */
    public static final int VISIBILITY_PUBLIC = 1;
    public static final int VISIBILITY_PRIVATE = 0;
    public static final int VISIBILITY_SECRET = -1;
    public static final int VISIBILITY_NO_OVERRIDE = -1000;

    /**
     * JSON keys shared by getJson and create(String); a value written under one name is restored
     * only if the parser reads that same name.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_ID = "id";
    public static final String KEY_UNIX_TIME_STAMP = "unixTimeStamp";
    public static final String KEY_BADGE_NUMBER = "badgeNumber";
    public static final String KEY_VISIBILITY = "visibility";
    public static final String KEY_ICON = "icon";
    public static final String KEY_LARGE_ICON = "largeIcon";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_MESSAGE = "groupMessage";
    public static final String KEY_GROUP_TITLE = "groupTitle";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CUSTOM_VIEW = "custom_view";
    public static final String KEY_CUSTOM_TEXT = "custom_text";
    public static final String KEY_CUSTOM_TEXT_STRINGS = "custom_text_strings";
    public static final String KEY_CUSTOM_IMAGE = "custom_image";
    public static final String KEY_CUSTOM_GROUP_COUNTER = "custom_group_counter";
    public static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_CHANNEL_NAME = "channel_name";
    public static final String KEY_CHANNEL_GROUP_ID = "channel_group_id";
    public static final String KEY_CHANNEL_GROUP_NAME = "channel_group_name";

    private String mMessage = null;
    private String mSound = null;
    private int mId = 0;
    /**
     * mDate and mUnixTimeStamp have separate setters that never update each other; only the
     * factories derive one from the other. getJson writes the timestamp alone, so a date set
     * through setDate without a matching timestamp is lost on a JSON round trip.
     */
    private Date mDate = null;
    private long mUnixTimeStamp = 0;
    private int mBadgeNumber = 0;
    /**
     * create(String) keeps this private default when the JSON has no visibility key.
     */
    private int mVisibility = MRGSPushNotification.VISIBILITY_PRIVATE;
    private String mIcon = null;
    private String mLargeIcon = null;
    private int mGroupId = 0;
    private String mGroupMessage = null;
    private String mGroupTitle = null;
    private String mTitle = null;
    private MRGSMap mDeveloperPayload = null;
    private String mChannelId = null;
    private String mChannelName = null;
    private String mChannelGroupId = null;
    private String mChannelGroupName = null;
    /**
     * Layout resource id of the custom view; 0 means none, since setCustomViewByName stores only a
     * nonzero id.
     */
    private int mCustomViewId = 0;
    private int mCustomGroupCounterId = 0;

    /**
     * Each map is keyed by the integer id of a view in the custom layout: mCustomText maps to
     * string resource ids, mCustomTextStrings to literal text, mCustomImage to drawable or mipmap
     * ids. They start empty rather than null, and create(String) replaces one only when its key is
     * present.
     */
    private MRGSMap mCustomText = new MRGSMap();
    private MRGSMap mCustomTextStrings = new MRGSMap();
    private MRGSMap mCustomImage = new MRGSMap();


    public void setTitle(String title) {
        this.mTitle = title;
    }
    public String getTitle() {
        return mTitle;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }
    public String getMessage() {
        return mMessage;
    }

    public void setSound(String sound) {
        this.mSound = sound;
    }
    public String getSound() {
        return mSound;
    }

    public void setId(int id) {
        this.mId = id;
    }
    public int getId() {
        return mId;
    }

    public void setDate(Date dateSchedule) {
        this.mDate = dateSchedule;
    }
    public Date getDate() {
        return mDate;
    }

    public void setUnixTimeStamp(long unixTimeStamp) {
        this.mUnixTimeStamp = unixTimeStamp;
    }
    public long getUnixTimeStamp() {
        return mUnixTimeStamp;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.mBadgeNumber = badgeNumber;
    }
    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    public int getVisibility() {
        return mVisibility;
    }

    /** A notification's visibility determines whether and how a notification appears in the lock screen.
     * @param visibility
     * One of:
     * <ul>
     * <li>{@link #VISIBILITY_PRIVATE}</li>
     * <li>{@link #VISIBILITY_PUBLIC}</li>
     * <li>{@link #VISIBILITY_SECRET}</li>
     * <li>{@link #VISIBILITY_NO_OVERRIDE}</li>
     * </ul>
     */
    public void setVisibility(int visibility) {
        this.mVisibility = visibility;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public String getIcon(){
        return mIcon;
    }

    public void setLargeIcon(String largeIcon){
        this.mLargeIcon = largeIcon;
    }

    public String getLargeIcon(){
        return mLargeIcon;
    }

    public void setGroupId(int groupId) {
        this.mGroupId = groupId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupMessage(String groupMessage) {
        this.mGroupMessage = groupMessage;
    }

    public String getGroupMessage() {
        return mGroupMessage;
    }

    public void setGroupTitle(String groupTitle) {
        this.mGroupTitle = groupTitle;
    }

    public String getGroupTitle() {  return this.mGroupTitle; }

    public void setCustomViewResId(int customViewRes) {
        this.mCustomViewId = customViewRes;
    }

    public int getCustomViewId() {
        return this.mCustomViewId;
    }

    public int getCustomGroupCounterId() { return this.mCustomGroupCounterId; }


    /**
     * Both this and setCustomViewTextString write to mCustomTextStrings, so the id-based and
     * name-based forms can be mixed on one notification.
     */
    public void setCustomTextString(int textViewRes, String text) {
        mCustomTextStrings.put(textViewRes, text);
    }
    public void setCustomText(int textViewRes, int stringRes) {
        mCustomText.put(textViewRes, stringRes);
    }
    public void setCustomImage(int imageViewRes, int drawableOrMipmapRes) {
        mCustomImage.put(imageViewRes, drawableOrMipmapRes);
    }
    public void setCustomGroupCounterId(int groupCounterId){ this.mCustomGroupCounterId = groupCounterId; }
    /**
     * These getters return the live maps, so any change a caller makes to them changes this
     * notification and its next getJson output.
     */
    public MRGSMap getCustomText() { return mCustomText; }
    public MRGSMap getCustomImage() { return mCustomImage; }
    public MRGSMap getCustomTextStrings() { return mCustomTextStrings; }

    /**
     * Stores the layout id only when the lookup gives a nonzero id; a null context, an empty name
     * or a name that resolves to 0 leave any earlier custom view id in place.
     */
    public void setCustomViewByName(String viewCustomTitle, Context context){
        int viewResId = 0;
        if (context != null) {
            if (MRGSStringUtils.isNotEmpty(viewCustomTitle)) {
                viewResId = ResourcesUtils.getLayoutId(context, viewCustomTitle);
            }

            if (viewResId != 0) {
                setCustomViewResId(viewResId);
            }
        }
    }
    public void setCustomViewTextString(String textViewId, String text, Context context) {
        int textViewRes = 0;
        if (context != null) {
            if (MRGSStringUtils.isNotEmpty(textViewId)) {
                // Only the view name is checked for emptiness, so the text may be null or empty,
                // and the resolved id is stored without the zero check that setCustomViewByName
                // applies.
                textViewRes = ResourcesUtils.getViewId(context, textViewId);
                mCustomTextStrings.put(textViewRes, text);
            }
        }

    }
    public void setCustomViewText(String textViewId, String stringId, Context context){
        int textViewRes = 0;
        int stringRes = 0;
        if (context != null) {
            // Both names must be non-empty and the context non-null; otherwise nothing is added to
            // mCustomText.
            if (MRGSStringUtils.isNotEmpty(textViewId)
                    && MRGSStringUtils.isNotEmpty(stringId)) {
                textViewRes = ResourcesUtils.getViewId(context, textViewId);
                stringRes = ResourcesUtils.getStringId(context, stringId);
                mCustomText.put(textViewRes, stringRes);
            }

        }
    }
    public void setCustomViewImage(String imageViewId, String imageId, Context context){
        int imageViewRes = 0;
        int imageRes = 0;
        if (context != null) {
            if (MRGSStringUtils.isNotEmpty(imageViewId)
                    && MRGSStringUtils.isNotEmpty(imageId)) {
                imageViewRes = ResourcesUtils.getViewId(context, imageViewId);
                // The name is tried as a drawable first and, when that lookup gives 0, as a
                // mipmap, so an image that exists only under mipmap still resolves.
                imageRes = ResourcesUtils.getDrawableId(context, imageId);
                if (imageRes == 0) {
                    imageRes = ResourcesUtils.getMipmapId(context, imageId);
                }

                mCustomImage.put(imageViewRes, imageRes);
            }

        }
    }


    public void setCustomGroupCounterName(String groupCounterId, Context context) {
        if (context != null) {
            if (MRGSStringUtils.isNotEmpty(groupCounterId)) {
                // The resolved id replaces any earlier counter id; an empty name or null context
                // leave it unchanged.
                int counterResId = ResourcesUtils.getViewId(context, groupCounterId);
                setCustomGroupCounterId(counterResId);
            }
        }
    }

    public void setDeveloperPayload(MRGSMap developerPayload) {
        this.mDeveloperPayload = developerPayload;
    }

    public MRGSMap getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getChannelId() {
        return this.mChannelId;
    }

    public void setChannelId(String channelId) {
        this.mChannelId = channelId;
    }
    public String getChannelName() {
        return this.mChannelName;
    }

    public void setChannelName(String channelName) {
        this.mChannelName = channelName;
    }
    public String getChannelGroupId() {
        return this.mChannelGroupId;
    }

    public void setChannelGroupId(String channelGroupId) {
        this.mChannelGroupId = channelGroupId;
    }

    public String getChannelGroupName() {
        return this.mChannelGroupName;
    }

    public void setChannelGroupName(String channelGroupName) {
        this.mChannelGroupName = channelGroupName;
    }

    /**
     * Get a json representation of a push notification
     * @return Json string
     */
    public String getJson(){
        // Every field is added, null ones included, with the three custom maps and the payload
        // nested as maps; mDate is not written because create(String) rebuilds it from the
        // timestamp.
        MRGSMap notificationInfo = new MRGSMap();

        notificationInfo.addObject(KEY_MESSAGE, mMessage);
        notificationInfo.addObject(KEY_SOUND, mSound);
        notificationInfo.addObject(KEY_ID, mId);
        notificationInfo.addObject(KEY_UNIX_TIME_STAMP, mUnixTimeStamp);
        notificationInfo.addObject(KEY_BADGE_NUMBER, mBadgeNumber);
        notificationInfo.addObject(KEY_VISIBILITY, mVisibility);
        notificationInfo.addObject(KEY_ICON, mIcon);
        notificationInfo.addObject(KEY_LARGE_ICON, mLargeIcon);
        notificationInfo.addObject(KEY_GROUP_ID, mGroupId);
        notificationInfo.addObject(KEY_GROUP_MESSAGE, mGroupMessage);
        notificationInfo.addObject(KEY_GROUP_TITLE, mGroupTitle);
        notificationInfo.addObject(KEY_TITLE, mTitle);
        notificationInfo.addObject(KEY_CUSTOM_VIEW, mCustomViewId);
        notificationInfo.addObject(KEY_CUSTOM_GROUP_COUNTER, mCustomGroupCounterId);
        notificationInfo.addObject(KEY_CUSTOM_TEXT, mCustomText);
        notificationInfo.addObject(KEY_CUSTOM_IMAGE, mCustomImage);
        notificationInfo.addObject(KEY_CUSTOM_TEXT_STRINGS, mCustomTextStrings);
        notificationInfo.addObject(KEY_DEVELOPER_PAYLOAD, mDeveloperPayload);
        notificationInfo.addObject(KEY_CHANNEL_ID, mChannelId);
        notificationInfo.addObject(KEY_CHANNEL_NAME, mChannelName);
        notificationInfo.addObject(KEY_CHANNEL_GROUP_ID, mChannelGroupId);
        notificationInfo.addObject(KEY_CHANNEL_GROUP_NAME, mChannelGroupName);

        return MRGSJson.stringWithMap(notificationInfo);
    }

    /**
     * Instantiate local push notification object based on arguments
     * @param message
     * @param id
     * @param timestamp
     * @return {MRGSPushNotification}
     */
    public static MRGSPushNotification create(String message, int id, long timestamp)  {
        // The timestamp is Unix time in seconds and the date keeps it as is: the scheduling code
        // reads getTime() as seconds, for example 1700000000 fires at 1700000000000 ms.
        Date date = new Date(timestamp);
        // The Date form copies getTime() back into mUnixTimeStamp, so the number passed here
        // reaches the timestamp field unchanged: 1700000000 becomes new Date(1700000000), whose
        // getTime() is again 1700000000.
        return MRGSPushNotification.create(message, id, date);
    }
    public static MRGSPushNotification create(String message, int id, Date date)  {
        // The date must be non-null because getTime is called on it. Title, group fields, channel
        // fields and payload stay null, visibility stays private, and either icon may be null
        // since the center's icon getters are nullable.
        MRGSPushNotification simplePush = new MRGSPushNotification();
        simplePush.mMessage = message;
        simplePush.mId = id;
        simplePush.mDate = date;
        simplePush.mSound = "default";
        simplePush.mBadgeNumber = 0;
        simplePush.mUnixTimeStamp = date.getTime();
        simplePush.mIcon = MRGSNotificationCenter.getInstance().getPushIcon();
        simplePush.mLargeIcon = MRGSNotificationCenter.getInstance().getPushLargeIcon();
        return simplePush;
    }

    /**
     * Instantiate local push notification object based on string
     * @param jsonString Json string representation of {@link MRGSPushNotification} object
     * @return Instance of {@link MRGSPushNotification} object
     */
    public static MRGSPushNotification create(String jsonString)  {
        // Message, id, sound, timestamp, badge number and icon are read without a containsKey
        // check, so the input must carry non-null values for them; every later key is optional and
        // falls back to the field default.
        MRGSMap notificationInfo = MRGSJson.mapWithString(jsonString);

        MRGSPushNotification simplePush = new MRGSPushNotification();
        if (notificationInfo.containsKey(KEY_TITLE)){
            simplePush.mTitle = notificationInfo.valueForKey(KEY_TITLE).toString();
        }
        simplePush.mMessage = notificationInfo.valueForKey(MRGSPushNotification.KEY_MESSAGE).toString();
        // Numbers here go through toString and then parse, so any map value whose text is a plain
        // integer is accepted; for example a Long 1700000000 becomes "1700000000" and parses to
        // 1700000000.
        simplePush.mId = Integer.parseInt(notificationInfo.valueForKey(MRGSPushNotification.KEY_ID).toString());
        simplePush.mSound = notificationInfo.valueForKey(MRGSPushNotification.KEY_SOUND).toString();
        simplePush.mUnixTimeStamp = Long.parseLong(notificationInfo.valueForKey(MRGSPushNotification.KEY_UNIX_TIME_STAMP).toString());
        // Rebuilding the date from the parsed timestamp keeps the two fields equal after parsing,
        // whatever date the serialized object held.
        simplePush.mDate = new Date(simplePush.mUnixTimeStamp);
        simplePush.mBadgeNumber = Integer.parseInt(notificationInfo.valueForKey(MRGSPushNotification.KEY_BADGE_NUMBER).toString());
        simplePush.mIcon = notificationInfo.valueForKey(MRGSPushNotification.KEY_ICON).toString();

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_VISIBILITY)){
            // Casting an Object to int unboxes through Integer, so this key, like group id, custom
            // view and group counter below, must hold an Integer in the parsed map; any other
            // numeric type throws ClassCastException.
            simplePush.mVisibility = (int)notificationInfo.valueForKey(MRGSPushNotification.KEY_VISIBILITY);
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_LARGE_ICON)) {
            simplePush.mLargeIcon =  notificationInfo.valueForKey(MRGSPushNotification.KEY_LARGE_ICON).toString();
        } else {
            simplePush.mLargeIcon = null;
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_GROUP_ID)) {
            simplePush.mGroupId =  (int)notificationInfo.valueForKey(MRGSPushNotification.KEY_GROUP_ID);
        } else {
            simplePush.mGroupId = 0;
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_GROUP_MESSAGE)) {
            simplePush.mGroupMessage =  notificationInfo.valueForKey(MRGSPushNotification.KEY_GROUP_MESSAGE).toString();
        } else {
            simplePush.mGroupMessage = null;
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_GROUP_TITLE)) {
            simplePush.mGroupTitle =  notificationInfo.valueForKey(MRGSPushNotification.KEY_GROUP_TITLE).toString();
        } else {
            simplePush.mGroupTitle = null;
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CUSTOM_VIEW)) {
            simplePush.mCustomViewId =  (int)notificationInfo.valueForKey(MRGSPushNotification.KEY_CUSTOM_VIEW);
        } else {
            simplePush.mCustomViewId = 0;
        }
        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CUSTOM_TEXT)) {
            // When a custom map key is absent, the empty map from field initialization stays, so
            // callers of the getters still get a non-null map.
            simplePush.mCustomText =  (MRGSMap)notificationInfo.valueForKey(MRGSPushNotification.KEY_CUSTOM_TEXT);
        }
        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CUSTOM_IMAGE)) {
            simplePush.mCustomImage =  (MRGSMap) notificationInfo.valueForKey(MRGSPushNotification.KEY_CUSTOM_IMAGE);
        }
        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CUSTOM_TEXT_STRINGS)) {
            simplePush.mCustomTextStrings =  (MRGSMap)notificationInfo.valueForKey(MRGSPushNotification.KEY_CUSTOM_TEXT_STRINGS);
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_DEVELOPER_PAYLOAD)) {
            simplePush.mDeveloperPayload =  (MRGSMap)notificationInfo.valueForKey(MRGSPushNotification.KEY_DEVELOPER_PAYLOAD);
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CHANNEL_ID)) {
            // Channel fields are cast to String instead of going through toString, so each must be
            // a string in the parsed map or the cast throws.
            simplePush.mChannelId =  (String)notificationInfo.valueForKey(MRGSPushNotification.KEY_CHANNEL_ID);
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CHANNEL_NAME)) {
            simplePush.mChannelName =  (String)notificationInfo.valueForKey(MRGSPushNotification.KEY_CHANNEL_NAME);
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CHANNEL_GROUP_ID)) {
            simplePush.mChannelGroupId =  (String)notificationInfo.valueForKey(MRGSPushNotification.KEY_CHANNEL_GROUP_ID);
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CHANNEL_GROUP_NAME)) {
            simplePush.mChannelGroupName =  (String)notificationInfo.valueForKey(MRGSPushNotification.KEY_CHANNEL_GROUP_NAME);
        }

        if (notificationInfo.containsKey(MRGSPushNotification.KEY_CUSTOM_GROUP_COUNTER)) {
            // When absent, the counter id stays 0, the same value an unset counter has before
            // serialization.
            simplePush.mCustomGroupCounterId =  (int)notificationInfo.valueForKey(MRGSPushNotification.KEY_CUSTOM_GROUP_COUNTER);
        }

        return simplePush;
    }
}
