/*
 * Drives the notifications module the way a game would, with the full SDK started in setUp through
 * AdsTestSupport. Local pushes go from MRGSNotificationCenter into Robolectric's alarm shadow and
 * reach the tray when an alarm is fired. Remote pushes enter through MRGSFCMIntentService, and
 * taps replay a notification's content intent into MRGSGNotificationClickHandlerActivity. The
 * permission flow runs through PostPermissionActivity. Delivery, scheduling and server requests
 * happen off the test thread, so checks poll the main looper and the SDK's background pool through
 * static helpers that NotificationsRulesTest shares.
 */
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

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.AdsTestSupport;
import games.my.mrgs.internal.CoreDelegates;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The notifications module's jobs as a game has them: the SDK started once with the game's push icon, as the
 * example does, against the stand-in backend, then driven through MRGSNotificationCenter, the alarm, the push
 * services, a tap on the tray and the game's activities. The rules they rest on, with modules of their own, are in
 * NotificationsRulesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    // The module keeps the Application the SDK was started with, while Robolectric gives each test a new one: the
    // alarms are armed on that one's AlarmManager.
    private static Application started;
    private Application app;
    private MRGSNotificationCenter center;
    private NotificationManager notificationManager;
    /**
     * JUnit makes a new instance per test, so each test sees only its own callbacks.
     */
    private final Recorder remote = new Recorder();
    private final Recorder local = new Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the first test's Application is kept, and alarms() reads from it in every later
        // test.
        if (started == null) started = app;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The device's Firebase token, which the SDK's start fetches.
        FirebaseMessaging.setToken("fcm-token-1");
        // Debuggable params with app id 1001 and the game's push icon; AdsTestSupport.start starts
        // the SDK with them before each test.
        MRGServiceParams params = MRGServiceParams.init("1001", "secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        params.setPushIcon("ic_call_answer");
        AdsTestSupport.start(params, null);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        center = MRGSNotificationCenter.getInstance();
        // All types are enabled each time, since disabledTypesAreNotDelivered turns types off on
        // the shared center.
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

    // A local push is armed as an alarm, kept, and shown when the alarm fires.
    @Test
    public void localPushFiresThroughTheAlarmAndShowsInTheTray() throws Exception {
        // at is in seconds; alarmAt matches the alarm at at * 1000 ms.
        long at = System.currentTimeMillis() / 1000 + 60;
        MRGSPushNotification push = MRGSPushNotification.create("Your energy is full", 7, at);
        push.setTitle("Energy");
        center.addLocalPush(push);

        // await polls until the kept push can be read, since it is saved in background work.
        assertEquals("Your energy is full", await(() -> center.getLocalPush(7)).getMessage());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(at);

        // alarms() is the first Application's manager, where the module armed the alarm.
        shadowOf(alarms()).fireAlarm(alarm);
        idle();

        Notification shown = shadowOf(notificationManager).getNotification("mrgs.notification.local", 7);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(7, local.received.get(0).id);
        // Once shown, the push is no longer kept.
        assertNull(center.getLocalPush(7));
    }

    // A Firebase push is shown with the title, text and channel of its payload, and its
    // delivery reaches the server.
    @Test
    public void remotePushIsShownFromItsPayload() throws Exception {
        // remotePush(42) sets ref 42, which becomes the notification id; the aps JSON supplies the
        // title, text and channel.
        deliver(remotePush(42));

        Notification shown = shadowOf(notificationManager).getNotification("mrgs.notification.remote", 42);
        assertNotNull(shown);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off today", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("promo", shown.getChannelId());
        // The channel is created with the name from channelname and put in the group given by
        // channelgroupid.
        assertEquals("Promotions", notificationManager.getNotificationChannel("promo").getName().toString());
        assertEquals("events", notificationManager.getNotificationChannel("promo").getGroup());
        assertEquals(42, remote.received.get(0).id);
        // The params JSON reaches the delegate as the payload map.
        assertEquals("spring", remote.received.get(0).payload.get("campaign"));
        // awaitAction waits for a server request with this action whose data matches: the delivery
        // is reported with pushArtikulId equal to the ref.
        AdsTestSupport.awaitAction("PushNotificationDidDelivered", data -> data.optLong("pushArtikulId") == 42);
    }

    // A tap on a remote push reaches the remote delegate, and the click reaches the server
    //.
    @Test
    public void tapOnRemotePushReachesTheDelegate() throws Exception {
        deliver(remotePush(45));
        Notification shown = shadowOf(notificationManager).getNotification("mrgs.notification.remote", 45);

        // tap replays the notification's content intent through the click handler activity.
        tap(shown);

        assertEquals(45, remote.clicked.get(0).id);
        assertFalse(remote.clicked.get(0).isLocal);
        assertEquals("spring", remote.clicked.get(0).payload.get("campaign"));
        AdsTestSupport.awaitAction("clickPushNotification", data -> data.optLong("pushArtikulId") == 45);
    }

    // The device's token is fetched at the SDK's start, sent to the server as deviceToken
    // and handed to the core.
    @Test
    public void pushTokenIsSentToTheServerAndHandedToTheCore() throws Exception {
        // The token comes from FirebaseMessaging.setToken in setUp and is sent during the SDK's
        // start.
        AdsTestSupport.awaitAction("deviceToken", data -> "fcm-token-1".equals(data.optString("deviceToken")));

        // The core reads tokens from the replay cache of this flow, so a value emitted before this
        // check is still seen.
        assertTrue(CoreDelegates.INSTANCE.getOnFirebasePushTokenChanged().getReplayCache().contains("fcm-token-1"));
        assertTrue(MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class).getIntegrationResult()
                .contains("isPushTokenSentToServer: true"));
    }

    // Events wait until a delegate is set, and the should-show filter can hide a push.
    @Test
    public void eventsWaitForTheDelegateAndTheFilterDecidesWhatShows() throws Exception {
        // With no delegate set, the event must be held and handed over when one is set later.
        MRGSPushNotificationHandler.setDelegate(null);
        AtomicReference<MRGSPushNotification> asked = new AtomicReference<>();
        // The filter returns false, so the push is asked about but not posted.
        center.setOnShouldShowListener((notification, inForeground) -> {
            asked.set(notification);
            return false;
        });

        deliver(remotePush(46));

        assertEquals("50% off today", asked.get().getMessage());
        assertNull(shadowOf(notificationManager).getNotification("mrgs.notification.remote", 46));
        assertTrue(remote.received.isEmpty());

        // Setting a delegate hands over the event held while none was set, even though the push
        // was hidden.
        center.setRemoteDelegate(remote);

        assertEquals(46, remote.received.get(0).id);
    }

    // A disabled type is neither scheduled nor shown, and enabling brings it back.
    @Test
    public void disabledTypesAreNotDelivered() throws Exception {
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE);
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE));
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL));

        // With remote disabled, a Firebase push is neither shown nor given to the delegate.
        deliver(remotePush(47));
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(remote.received.isEmpty());

        long at = System.currentTimeMillis() / 1000 + 600;
        // Push 9 is added while local is disabled and is dropped, not just delayed: after
        // re-enabling there is no alarm at at and nothing kept for id 9.
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL);
        center.addLocalPush(MRGSPushNotification.create("Off", 9, at));
        flushBackground();
        // NOTIFICATIONS_TYPE_ALL turns both types back on, which the last assertion checks for
        // remote.
        center.enableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL);
        center.addLocalPush(MRGSPushNotification.create("On", 10, at + 1));
        flushBackground();

        assertNotNull(alarmAt(at + 1));
        assertNull(alarmAt(at));
        assertNull(center.getLocalPush(9));
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE));
    }

    // At the game's start the SDK asks for the Android 13 permission through
    // PostPermissionActivity, as the game's own request does; the answers reach the listener and
    // the settings report them.
    @Test
    public void permissionRequestReachesTheListenerAndTheSettings() throws Exception {
        // A permission that is denied but not yet asked reads as NOT_DETERMINED and can still be
        // requested.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AtomicReference<Boolean> granted = new AtomicReference<>();
        center.setNotificationPermissionListener(granted::set);
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.NOT_DETERMINED, center.getNotificationSettings().getAuthorizationStatus());
        assertTrue(center.getNotificationSettings().canRequestPermission());

        // setup() brings a plain activity to the front, and the SDK starts the permission request
        // from it; answerPermission picks that up.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        answerPermission(game.get(), PackageManager.PERMISSION_DENIED);

        assertFalse(granted.get());
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.DENIED, center.getNotificationSettings().getAuthorizationStatus());

        // The game's own request goes through the same activity; the permission is granted before
        // the answer so the settings read AUTHORIZED.
        center.requestNotificationsPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerPermission(game.get(), PackageManager.PERMISSION_GRANTED);

        assertTrue(granted.get());
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED, center.getNotificationSettings().getAuthorizationStatus());
        // The activity is torn down so it does not stay in front for later tests.
        game.pause().stop().destroy();
    }

    // Channels and channel groups are created, found, listed and deleted.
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
        // The channel is searched by id because the list also holds channels other tests created,
        // such as promo.
        for (MRGSNotificationChannel c : center.getNotificationChannels(app)) {
            if (c.getId().equals("daily")) listed = c;
        }
        assertEquals("Daily reward", listed.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, listed.getImportance());
        assertEquals("rewards", listed.getGroup());
        assertEquals("Once a day", listed.getDescription());

        // The channel is deleted before its group.
        center.deleteNotificationChannel(app, "daily");
        center.deleteNotificationChannelGroup(app, "rewards");

        assertFalse(center.isNotificationChannelExists(app, "daily"));
        assertFalse(center.isNotificationGroupExists(app, "rewards"));
    }

    // The module clears the tray when the game comes to the front, as the params ask by
    // default.
    @Test
    public void trayIsClearedAtAppStart() throws Exception {
        deliver(remotePush(48));
        assertEquals(1, notificationManager.getActiveNotifications().length);

        // Bringing an activity to the front clears the tray, which removes push 48.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();

        assertEquals(0, notificationManager.getActiveNotifications().length);
        game.pause().stop().destroy();
    }

    // --- the game's side, and the device's (NotificationsRulesTest uses them too) ---

    static void deliver(Map<String, String> data) {
        // setupService runs the service's onCreate; idle then runs the main-looper work that shows
        // the notification.
        MRGSFCMIntentService service = Robolectric.setupService(MRGSFCMIntentService.class);
        service.onMessageReceived(new RemoteMessage.Builder("mrgs").setData(data).build());
        idle();
    }

    static void tap(Notification notification) {
        // The PendingIntent's saved intent is what a tap would send; the click handler runs its
        // whole lifecycle, and idle then delivers the callbacks.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, intent).setup().pause().stop().destroy();
        idle();
    }

    /**
     * ref becomes the notification id and the reported pushArtikulId; aps holds the title, text,
     * channel and group; params becomes the delegate's payload.
     */
    static Map<String, String> remotePush(int ref) {
        Map<String, String> data = new HashMap<>();
        data.put("ref", String.valueOf(ref));
        data.put("aps", "{\"title\":\"Sale\",\"alert\":\"50% off today\",\"channelid\":\"promo\",\"channelname\":\"Promotions\","
                + "\"channelgroupid\":\"events\",\"channelgroupname\":\"Events\"}");
        data.put("params", "{\"campaign\":\"spring\"}");
        return data;
    }

    /** The user's answer in the permission dialog that the game's activity started. */
    private static void answerPermission(Activity game, int result) {
        // The next activity the game started is taken to be the permission request.
        Intent request = shadowOf(game).getNextStartedActivity();
        ActivityController<PostPermissionActivity> dialog = Robolectric.buildActivity(PostPermissionActivity.class, request).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog.get()).getLastRequestedPermission();
        // PostPermissionActivity must have asked for POST_NOTIFICATIONS first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The answer is given straight to the callback with the request code the activity used,
        // and the activity must then finish itself.
        dialog.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        idle();
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop().destroy();
    }

    private static AlarmManager alarms() {
        // Uses started, not the current app, because the module arms alarms on the Application it
        // began with.
        return (AlarmManager) started.getSystemService(Context.ALARM_SERVICE);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmAt(long seconds) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // Trigger times are in milliseconds, so seconds are scaled by 1000; null when no alarm
            // has that time.
            if (alarm.triggerAtTime == seconds * 1000) return alarm;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the SDK's background pool has run all the work queued so far. */
    static void flushBackground() throws Exception {
        // Reads the static EXECUTOR of ThreadUtils$Internal by reflection; as a ThreadPoolExecutor
        // it exposes its queue and active count.
        Field field = Class.forName("games.my.mrgs.internal.utils.ThreadUtils$Internal").getDeclaredField("EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
        // Twice in a row, so a task between leaving the queue and starting is not missed.
        for (int i = 0; i < 2; i++) {
            // Idle means an empty queue and no running task; the 20 ms sleep and the second pass
            // catch a task taken from the queue but not yet counted as active.
            await(() -> executor.getQueue().isEmpty() && executor.getActiveCount() == 0 ? true : null);
            Thread.sleep(20);
        }
        // Main-looper work posted by the pool is then run.
        idle();
    }

    /**
     * Polls the supplier until it gives non-null, running main-looper work between tries; callers
     * write a false condition as null, so "? true : null" turns a check into a wait.
     */
    static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            T result = value.get();
            if (result != null) return result;
            idle();
            Thread.sleep(20);
        }
        // fail throws, so the return after it is never reached; it is there only because the
        // method must return a value.
        fail("timed out");
        return null;
    }

    /**
     * One delegate callback: the id, the payload map and whether the push was local.
     */
    static final class Event {
        final int id;
        final MRGSMap payload;
        final boolean isLocal;

        Event(int id, MRGSMap payload, boolean isLocal) {
            this.id = id;
            this.payload = payload;
            this.isLocal = isLocal;
        }
    }

    /**
     * Records delegate callbacks in arrival order; title and message are dropped because tests
     * check them on the posted Notification.
     */
    static final class Recorder implements MRGSPushNotificationHandler.MRGSPushNotificationDelegate {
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
