package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.CoreDelegates;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The notifications module as a game uses it: started the way the SDK starts it, then driven
 * through MRGSNotificationCenter, the alarm, the push services and a tap on the tray.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private MRGSNotificationCenter center;
    private NotificationManager notificationManager;
    private final Recorder remote = new Recorder();
    private final Recorder local = new Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.reset();
        FirebaseMessaging.setToken(null);
        setAppId("");
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        center = MRGSNotificationCenter.getInstance();
        start(params(MRGSPlatform.ANDROID));
        center.enableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL);
        center.setRemoteDelegate(remote);
        center.setLocalDelegate(local);
        // The game shows pushes whether or not it is in front (other tests may leave an activity
        // started).
        center.setOnShouldShowListener((notification, inForeground) -> true);
    }

    @After
    public void tearDown() {
        center.setOnShouldShowListener(null);
        center.setLocalGroupDelegate(null);
        center.setNotificationPermissionListener(null);
    }

    // Job 1: a local push is armed as an alarm, kept, re-armed at the next start, and shown when
    // the alarm fires.
    @Test
    public void localPushFiresThroughTheAlarmAndShowsInTheTray() throws Exception {
        long at = System.currentTimeMillis() / 1000 + 60;
        MRGSPushNotification push = MRGSPushNotification.create("Your energy is full", 7, at);
        push.setTitle("Energy");
        center.addLocalPush(push);

        flushBackground();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);
        assertEquals("Your energy is full", center.getLocalPush(7).getMessage());
        assertEquals(1, center.getAllLocalPushes().size());

        // A restart of the device clears the alarms: only the SDK's start can arm it again.
        alarmManager().cancel(alarm.operation);
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
        start(params(MRGSPlatform.ANDROID));
        flushBackground();
        ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(alarmManager()).peekNextScheduledAlarm();
        assertEquals(at * 1000, rearmed.triggerAtTime);

        shadowOf(alarmManager()).fireAlarm(rearmed);
        idle();

        Notification shown = notificationManager.getActiveNotifications()[0].getNotification();
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(notificationManager).getNotification("mrgs.notification.local", 7));
        assertEquals(7, local.received.get(0).id);
        assertNull(center.getLocalPush(7));
        assertEquals(0, center.getAllLocalPushes().size());
    }

    // Job 1: removing a local push cancels its alarm and forgets it.
    @Test
    public void removedLocalPushLeavesNoAlarm() throws Exception {
        center.addLocalPush(MRGSPushNotification.create("Later", 8, System.currentTimeMillis() / 1000 + 600));
        flushBackground();
        assertNotNull(shadowOf(alarmManager()).peekNextScheduledAlarm());

        center.removeLocalPush(8);

        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
        assertNull(center.getLocalPush(8));
    }

    // Job 2: a Firebase push is shown with the title, text and channel of its payload, and its
    // delivery is tracked.
    @Test
    public void remotePushIsShownFromItsPayload() throws Exception {
        deliver(remotePush(42));

        Notification shown = shadowOf(notificationManager).getNotification("mrgs.notification.remote", 42);
        assertNotNull(shown);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off today", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("promo", shown.getChannelId());
        assertEquals("Promotions", notificationManager.getNotificationChannel("promo").getName().toString());
        assertEquals("events", notificationManager.getNotificationChannel("promo").getGroup());
        assertEquals(42, remote.received.get(0).id);
        assertEquals("spring", remote.received.get(0).payload.get("campaign"));
        assertEquals(42, NotificationTracker.getPendingNotification(app));
    }

    // Job 2: a push that AppsFlyer sends for uninstall measurement stays silent.
    @Test
    public void uninstallTrackingPushIsNotShown() throws Exception {
        Map<String, String> data = remotePush(43);
        data.put("af-uinstall-tracking", "true");
        deliver(data);

        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(remote.received.isEmpty());
    }

    // Job 2: Huawei pushes reach the same handling.
    @Test
    public void huaweiPushIsShown() throws Exception {
        MRGSHuaweiPushMessageService service = Robolectric.setupService(MRGSHuaweiPushMessageService.class);
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage.Builder("mrgs").setData(remotePush(44)).build());
        idle();

        assertNotNull(shadowOf(notificationManager).getNotification("mrgs.notification.remote", 44));
        assertEquals(44, remote.received.get(0).id);
    }

    // Job 3: a tap on a remote push reaches the remote delegate and is tracked.
    @Test
    public void tapOnRemotePushReachesTheDelegate() throws Exception {
        deliver(remotePush(45));
        Notification shown = shadowOf(notificationManager).getNotification("mrgs.notification.remote", 45);

        tap(shown);

        assertEquals(45, remote.clicked.get(0).id);
        assertFalse(remote.clicked.get(0).isLocal);
        assertEquals("spring", remote.clicked.get(0).payload.get("campaign"));
        assertEquals(45, NotificationTracker.getClickedNotification(app));
    }

    // Job 3: local pushes of one group show as one summary, and a tap hands the whole group to
    // the group delegate.
    @Test
    public void groupedLocalPushesShowAsOneSummaryAndReachTheGroupDelegate() throws Exception {
        AtomicReference<List<Integer>> groupClick = new AtomicReference<>();
        center.setLocalGroupDelegate((groupId, ids, payloads, isLocal) -> groupClick.set(new ArrayList<>(ids)));
        long at = System.currentTimeMillis() / 1000 + 60;
        for (int id : new int[]{11, 12}) {
            MRGSPushNotification push = MRGSPushNotification.create("Gift " + id, id, at + id);
            push.setGroupId(900);
            push.setGroupTitle("Gifts");
            push.setGroupMessage("You have gifts");
            center.addLocalPush(push);
        }
        flushBackground();
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());

        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager()).getScheduledAlarms());
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            shadowOf(alarmManager()).fireAlarm(alarm);
            idle();
        }

        assertEquals(1, notificationManager.getActiveNotifications().length);
        Notification summary = shadowOf(notificationManager).getNotification("mrgs.notification.local", 11);
        assertEquals("Gifts", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        tap(summary);

        assertEquals(Arrays.asList(11, 12), groupClick.get());
        assertTrue(local.clicked.get(0).isLocal);
    }

    // Job 4: the token is fetched at start, sent to the server as deviceToken and handed to the
    // core.
    @Test
    public void pushTokenIsSentToTheServerAndHandedToTheCore() throws Exception {
        FirebaseMessaging.setToken("fcm-token-1");

        start(params(MRGSPlatform.ANDROID));

        await(() -> queued("deviceToken") != null && "fcm-token-1".equals(queued("deviceToken").get("deviceToken")) ? true : null);
        assertTrue(CoreDelegates.INSTANCE.getOnFirebasePushTokenChanged().getReplayCache().contains("fcm-token-1"));
        assertTrue(MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class).getIntegrationResult()
                .contains("isPushTokenSentToServer: true"));
    }

    // Job 4: a token refreshed before the SDK is ready is kept and sent at the next start.
    @Test
    public void tokenRefreshedBeforeStartIsSentAtStart() throws Exception {
        MRGSFCMIntentService service = Robolectric.setupService(MRGSFCMIntentService.class);
        service.onNewToken("fcm-token-2");

        start(params(MRGSPlatform.ANDROID));

        await(() -> queued("deviceToken") != null && "fcm-token-2".equals(queued("deviceToken").get("deviceToken")) ? true : null);
        assertNull(NotificationTokenStore.getPushToken());
    }

    // Job 5: events wait until a delegate is set, and the should-show filter can hide a push.
    @Test
    public void eventsWaitForTheDelegateAndTheFilterDecidesWhatShows() throws Exception {
        MRGSPushNotificationHandler.setDelegate(null);
        AtomicReference<MRGSPushNotification> asked = new AtomicReference<>();
        center.setOnShouldShowListener((notification, inForeground) -> {
            asked.set(notification);
            return false;
        });

        deliver(remotePush(46));

        assertEquals("50% off today", asked.get().getMessage());
        assertNull(shadowOf(notificationManager).getNotification("mrgs.notification.remote", 46));
        assertTrue(remote.received.isEmpty());

        center.setRemoteDelegate(remote);

        assertEquals(46, remote.received.get(0).id);
    }

    // Job 6: a disabled type is neither scheduled nor shown, and enabling brings it back.
    @Test
    public void disabledTypesAreNotDelivered() throws Exception {
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE);
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE));
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL));

        deliver(remotePush(47));
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(remote.received.isEmpty());

        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL);
        center.addLocalPush(MRGSPushNotification.create("Off", 9, System.currentTimeMillis() / 1000 + 60));
        flushBackground();
        center.enableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL);
        center.addLocalPush(MRGSPushNotification.create("On", 10, System.currentTimeMillis() / 1000 + 60));
        flushBackground();

        assertNull(center.getLocalPush(9));
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE));
    }

    // Job 7: the Android 13 permission is asked for through PostPermissionActivity, the answer
    // reaches the listener and the settings report it.
    @Test
    public void permissionRequestReachesTheListenerAndTheSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // What the SDK's init provider does when the platform starts the app: follow the activities.
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        AtomicReference<Boolean> granted = new AtomicReference<>();
        center.setNotificationPermissionListener(granted::set);
        ActivityController<Activity> gameController = Robolectric.buildActivity(Activity.class).setup();
        Activity game = gameController.get();
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.NOT_DETERMINED, center.getNotificationSettings().getAuthorizationStatus());
        assertTrue(center.getNotificationSettings().canRequestPermission());

        center.requestNotificationsPermissions();

        Intent request = shadowOf(game).getNextStartedActivity();
        ActivityController<PostPermissionActivity> dialog = Robolectric.buildActivity(PostPermissionActivity.class, request).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        dialog.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        assertFalse(granted.get());
        assertTrue(dialog.get().isFinishing());
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.DENIED, center.getNotificationSettings().getAuthorizationStatus());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED, center.getNotificationSettings().getAuthorizationStatus());
        dialog.pause().stop().destroy();
        gameController.pause().stop().destroy();
    }

    // Job 8: channels and channel groups are created, found, listed and deleted.
    @Test
    public void channelsAndGroupsAreManaged() {
        center.createNotificationChannelGroup(app, new MRGSNotificationChannelGroup("rewards", "Rewards"));
        MRGSNotificationChannel channel = new MRGSNotificationChannel("daily", "Daily reward", NotificationManager.IMPORTANCE_HIGH);
        channel.setGroup("rewards");
        channel.setDescription("Once a day");
        center.createNotificationChannel(app, channel);

        assertTrue(center.isNotificationGroupExists(app, "rewards"));
        assertTrue(center.isNotificationChannelExists(app, "daily"));
        MRGSNotificationChannel listed = null;
        for (MRGSNotificationChannel c : center.getNotificationChannels(app)) {
            if (c.getId().equals("daily")) listed = c;
        }
        assertEquals("Daily reward", listed.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, listed.getImportance());
        assertEquals("rewards", listed.getGroup());
        assertEquals("Once a day", listed.getDescription());

        center.deleteNotificationChannel(app, "daily");
        center.deleteNotificationChannelGroup(app, "rewards");

        assertFalse(center.isNotificationChannelExists(app, "daily"));
        assertFalse(center.isNotificationGroupExists(app, "rewards"));
    }

    // Job 9: the module clears the tray when the game starts, as the params ask by default.
    @Test
    public void trayIsClearedAtAppStart() throws Exception {
        deliver(remotePush(48));
        assertEquals(1, notificationManager.getActiveNotifications().length);

        MRGSNotificationsModule module = new MRGSNotificationsModule();
        assertTrue(module.init(MRGService.getInstance(), params(MRGSPlatform.ANDROID), new HashMap<>(), new HashMap<>()));
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        module.onAppStart(game.get());

        assertEquals(0, notificationManager.getActiveNotifications().length);
        game.pause().stop().destroy();
    }

    // Job 10: delivery, click and show errors are kept until an app id is known, then sent.
    @Test
    public void trackingIsKeptUntilAnAppIdIsKnown() throws Exception {
        deliver(remotePush(49));
        tap(shadowOf(notificationManager).getNotification("mrgs.notification.remote", 49));
        Map<String, String> broken = remotePush(0);
        broken.put("ref", "not a number");
        deliver(broken);
        assertTrue(NotificationTracker.hasPendingNotification(app));
        assertTrue(NotificationTracker.hasClickedNotification(app));
        assertTrue(NotificationTracker.hasRemoteNotificationShowError(app));
        assertNull(queued("PushNotificationDidDelivered"));

        setAppId("100");
        start(params(MRGSPlatform.ANDROID));

        assertEquals(49L, ((Number) queued("PushNotificationDidDelivered").get("pushArtikulId")).longValue());
        assertEquals(49L, ((Number) queued("clickPushNotification").get("pushArtikulId")).longValue());
        assertFalse(NotificationTracker.hasPendingNotification(app));
        assertFalse(NotificationTracker.hasClickedNotification(app));
        assertFalse(NotificationTracker.hasRemoteNotificationShowError(app));
    }

    // Job 11: on Facebook Cloud a local push is scheduled through AppToUserNotificationSender.
    @Test
    public void facebookCloudLocalPushGoesToTheAppToUserSender() throws Exception {
        MRGServiceParams params = params(MRGSPlatform.FACEBOOK_CLOUD);
        params.setPushIconLarge("notify_panel_notification_icon_bg");
        start(params);
        int before = AppToUserNotificationSender.getScheduled().size();

        MRGSPushNotification push = MRGSPushNotification.create("Come back", 5, System.currentTimeMillis() / 1000 + 120);
        push.setTitle("Quest");
        center.addLocalPush(push);

        List<JSONObject> scheduled = AppToUserNotificationSender.getScheduled();
        assertEquals(before + 1, scheduled.size());
        JSONObject sent = scheduled.get(before);
        assertEquals("Quest", sent.getString("title"));
        assertEquals("Come back", sent.getString("body"));
        assertTrue(Math.abs(sent.getInt("time_interval") - 120) <= 2);
        assertFalse(sent.has("payload"));
    }

    // --- the game's side ---

    private static MRGServiceParams params(MRGSPlatform platform) {
        MRGServiceParams params = MRGServiceParams.init("100", "secret", platform);
        params.setPushIcon("ic_call_answer");
        return params;
    }

    /** Starts the module as the SDK does at MRGService.service. */
    private void start(MRGServiceParams params) throws Exception {
        assertTrue(new MRGSNotificationsModule().init(MRGService.getInstance(), params, new HashMap<>(), new HashMap<>()));
        flushBackground();
    }

    private void deliver(Map<String, String> data) throws Exception {
        MRGSFCMIntentService service = Robolectric.setupService(MRGSFCMIntentService.class);
        service.onMessageReceived(new RemoteMessage.Builder("mrgs").setData(data).build());
        idle();
    }

    private void tap(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, intent).setup().pause().stop().destroy();
        idle();
    }

    private static Map<String, String> remotePush(int ref) {
        Map<String, String> data = new HashMap<>();
        data.put("ref", String.valueOf(ref));
        data.put("aps", "{\"title\":\"Sale\",\"alert\":\"50% off today\",\"channelid\":\"promo\",\"channelname\":\"Promotions\","
                + "\"channelgroupid\":\"events\",\"channelgroupname\":\"Events\"}");
        data.put("params", "{\"campaign\":\"spring\"}");
        return data;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the SDK's background pool has run all the work queued so far. */
    private static void flushBackground() throws Exception {
        Field field = Class.forName("games.my.mrgs.internal.utils.ThreadUtils$Internal").getDeclaredField("EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
        // Twice in a row, so a task between leaving the queue and starting is not missed.
        for (int i = 0; i < 2; i++) {
            await(() -> executor.getQueue().isEmpty() && executor.getActiveCount() == 0 ? true : null);
            Thread.sleep(20);
        }
        idle();
    }

    private static <T> T await(Supplier<T> value) throws Exception {
        // up to a minute, for a busy machine
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; ) {
            T result = value.get();
            if (result != null) return result;
            idle();
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    private static void setAppId(String appId) throws Exception {
        Method setter = MRGSApplication.getInstance().getClass().getDeclaredMethod("setAppId", String.class);
        setter.setAccessible(true);
        setter.invoke(MRGSApplication.getInstance(), appId);
    }

    /** The POST part of the last queued request of the legacy transport with this action. */
    @SuppressWarnings("unchecked")
    private static MRGSMap queued(String action) {
        try {
            Field field = MRGSTransferManager.class.getDeclaredField("_sendingBuffer");
            field.setAccessible(true);
            List<MRGSMap> buffer = (List<MRGSMap>) field.get(null);
            synchronized (buffer) {
                for (int i = buffer.size() - 1; i >= 0; i--) {
                    MRGSMap request = buffer.get(i);
                    if (action.equals(request.getFromPath("GET", "action"))) {
                        return (MRGSMap) request.get("POST");
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Event {
        final int id;
        final MRGSMap payload;
        final boolean isLocal;

        Event(int id, MRGSMap payload, boolean isLocal) {
            this.id = id;
            this.payload = payload;
            this.isLocal = isLocal;
        }
    }

    private static final class Recorder implements MRGSPushNotificationHandler.MRGSPushNotificationDelegate {
        final List<Event> received = new ArrayList<>();
        final List<Event> clicked = new ArrayList<>();

        @Override
        public void clickOnNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
            clicked.add(new Event(id, payload, isLocal));
        }

        @Override
        public void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
            received.add(new Event(id, payload, isLocal));
        }
    }
}
