/*
 * Checks the notifications module's rules without starting the whole SDK. setUp inits an
 * MRGSNotificationsModule directly, with alarms reset, no Firebase token and an empty app id, and
 * a test may init another module to act as a new process. Pushes enter through the helpers shared
 * with NotificationsTest. Results are read from the notification manager, Robolectric's alarm
 * shadow, the delegates' Recorders and, by reflection, the request list of MRGSTransferManager.
 * The tests cover re-arming kept local pushes, cancelling removed ones, group summaries, a token
 * and tracking data held until a start or an app id, and the FACEBOOK_CLOUD scheduling path.
 */
package games.my.mrgs.notifications.internal;

import static games.my.mrgs.notifications.internal.NotificationsTest.await;
import static games.my.mrgs.notifications.internal.NotificationsTest.deliver;
import static games.my.mrgs.notifications.internal.NotificationsTest.flushBackground;
import static games.my.mrgs.notifications.internal.NotificationsTest.idle;
import static games.my.mrgs.notifications.internal.NotificationsTest.remotePush;
import static games.my.mrgs.notifications.internal.NotificationsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.NotificationsTest.Recorder;

import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules and branches the notifications jobs (NotificationsTest) rest on: the SDK is not started here; each test
 * starts a module of its own as a new process's start would, with no app id known yet unless the test sets one.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsRulesTest {

    private Application app;
    private MRGSNotificationCenter center;
    private NotificationManager notificationManager;
    /**
     * JUnit makes a new instance per test, so each Recorder starts with empty lists.
     */
    private final Recorder remote = new Recorder();
    private final Recorder local = new Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app context is given to MRGServiceImpl directly, since the SDK's start is not run in
        // these tests.
        MRGServiceImpl.setAppContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Alarms and the Firebase token are reset so nothing armed or fetched by an earlier test
        // carries over.
        ShadowAlarmManager.reset();
        FirebaseMessaging.setToken(null);
        // An empty app id matches a fresh process where none is known yet;
        // trackingIsKeptUntilAnAppIdIsKnown relies on it.
        setAppId("");
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        center = MRGSNotificationCenter.getInstance();
        // start() inits the module and drains its background work before the center is configured.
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
        // These listeners live on the center returned by getInstance, which every test shares, so
        // they are cleared to keep one test's filter or delegate out of the next.
        center.setOnShouldShowListener(null);
        center.setLocalGroupDelegate(null);
        center.setNotificationPermissionListener(null);
    }

    // Rule: a kept local push is armed again at the next start, which a new process's
    // module makes here.
    @Test
    public void localPushIsReArmedAtTheNextStart() throws Exception {
        // Trigger time is in seconds and the alarm is armed in milliseconds, so 60 s ahead is
        // checked as at * 1000.
        long at = System.currentTimeMillis() / 1000 + 60;
        center.addLocalPush(MRGSPushNotification.create("Your energy is full", 7, at));
        // addLocalPush schedules through the background pool, so the alarm is read after
        // flushBackground.
        flushBackground();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);
        assertEquals(1, center.getAllLocalPushes().size());

        // A restart of the device clears the alarms: only the SDK's start can arm it again.
        alarmManager().cancel(alarm.operation);
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
        // A second module init acts as the next process; it must find the kept push and arm the
        // same trigger time again.
        start(params(MRGSPlatform.ANDROID));
        flushBackground();

        assertEquals(at * 1000, shadowOf(alarmManager()).peekNextScheduledAlarm().triggerAtTime);
    }

    // Rule: removing a local push cancels its alarm and forgets it.
    @Test
    public void removedLocalPushLeavesNoAlarm() throws Exception {
        center.addLocalPush(MRGSPushNotification.create("Later", 8, System.currentTimeMillis() / 1000 + 600));
        flushBackground();
        assertNotNull(shadowOf(alarmManager()).peekNextScheduledAlarm());

        // Checked right after the call with no flush, so the cancel and the removal happen before
        // removeLocalPush returns.
        center.removeLocalPush(8);

        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
        assertNull(center.getLocalPush(8));
    }

    // Rule: a push that AppsFlyer sends for uninstall measurement stays silent.
    @Test
    public void uninstallTrackingPushIsNotShown() throws Exception {
        // Ref 43 gives a normal payload, and only the added key differs, so the silence comes from
        // that key.
        Map<String, String> data = remotePush(43);
        data.put("af-uinstall-tracking", "true");
        deliver(data);

        // Neither the tray nor the remote delegate sees the push.
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(remote.received.isEmpty());
    }

    // Branch: Huawei pushes reach the same handling.
    @Test
    public void huaweiPushIsShown() throws Exception {
        // setupService runs onCreate, so the service is live before the message arrives.
        MRGSHuaweiPushMessageService service = Robolectric.setupService(MRGSHuaweiPushMessageService.class);
        // The same data map as a Firebase push is sent; idle runs the main-looper work that posts
        // the notification.
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage.Builder("mrgs").setData(remotePush(44)).build());
        idle();

        // Remote pushes are posted under the tag mrgs.notification.remote, with the ref as the id.
        assertNotNull(shadowOf(notificationManager).getNotification("mrgs.notification.remote", 44));
        assertEquals(44, remote.received.get(0).id);
    }

    // Rule: local pushes of one group show as one summary, and a tap hands the whole group to
    // the group delegate.
    @Test
    public void groupedLocalPushesShowAsOneSummaryAndReachTheGroupDelegate() throws Exception {
        AtomicReference<List<Integer>> groupClick = new AtomicReference<>();
        // Records the ids the group delegate receives, copied into a new list.
        center.setLocalGroupDelegate((groupId, ids, payloads, isLocal) -> groupClick.set(new ArrayList<>(ids)));
        long at = System.currentTimeMillis() / 1000 + 60;
        for (int id : new int[]{11, 12}) {
            // Each push fires at at + id seconds, so 11 fires one second before 12 and the alarms
            // can be ordered.
            MRGSPushNotification push = MRGSPushNotification.create("Gift " + id, id, at + id);
            // The shared group id 900 is what joins the two pushes into one summary.
            push.setGroupId(900);
            push.setGroupTitle("Gifts");
            push.setGroupMessage("You have gifts");
            center.addLocalPush(push);
        }
        flushBackground();
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());

        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager()).getScheduledAlarms());
        // The shadow's list is copied and sorted by trigger time, so the pushes fire in the order
        // asked for, 11 then 12.
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            shadowOf(alarmManager()).fireAlarm(alarm);
            idle();
        }

        // Two pushes in one group leave one active notification: the summary, posted under the
        // first push's id 11 with the group title and one line per push.
        assertEquals(1, notificationManager.getActiveNotifications().length);
        Notification summary = shadowOf(notificationManager).getNotification("mrgs.notification.local", 11);
        assertEquals("Gifts", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // Tapping the summary reports the whole group, ids 11 and 12 in firing order, and the
        // local delegate also gets a click marked local.
        tap(summary);

        assertEquals(Arrays.asList(11, 12), groupClick.get());
        assertTrue(local.clicked.get(0).isLocal);
    }

    // Rule: a token refreshed before the SDK is ready is kept and sent at the next start.
    @Test
    public void tokenRefreshedBeforeStartIsSentAtStart() throws Exception {
        MRGSFCMIntentService service = Robolectric.setupService(MRGSFCMIntentService.class);
        // The token arrives through the Firebase service before the module's next start.
        service.onNewToken("fcm-token-2");

        start(params(MRGSPlatform.ANDROID));

        // The token must appear as the deviceToken field of a queued deviceToken request; await
        // polls because sending goes through background work.
        await(() -> queued("deviceToken") != null && "fcm-token-2".equals(queued("deviceToken").get("deviceToken")) ? true : null);
        // Once sent, NotificationTokenStore no longer holds a pending token.
        assertNull(NotificationTokenStore.getPushToken());
    }

    // Rule: delivery, click and show errors are kept until an app id is known, then sent.
    @Test
    public void trackingIsKeptUntilAnAppIdIsKnown() throws Exception {
        // With the empty app id from setUp, a delivery, a click and a failed show are recorded but
        // not sent.
        deliver(remotePush(49));
        tap(shadowOf(notificationManager).getNotification("mrgs.notification.remote", 49));
        Map<String, String> broken = remotePush(0);
        // A ref that is not a number makes the show fail, which is kept as a show error.
        broken.put("ref", "not a number");
        deliver(broken);
        assertTrue(NotificationTracker.hasPendingNotification(app));
        assertTrue(NotificationTracker.hasClickedNotification(app));
        assertTrue(NotificationTracker.hasRemoteNotificationShowError(app));
        // Nothing reaches the transfer list while the app id is empty.
        assertNull(queued("PushNotificationDidDelivered"));

        // After the app id is set, a new module start sends the delivery and the click for ref 49
        // and clears all three kept flags.
        setAppId("100");
        start(params(MRGSPlatform.ANDROID));

        assertEquals(49L, ((Number) queued("PushNotificationDidDelivered").get("pushArtikulId")).longValue());
        assertEquals(49L, ((Number) queued("clickPushNotification").get("pushArtikulId")).longValue());
        assertFalse(NotificationTracker.hasPendingNotification(app));
        assertFalse(NotificationTracker.hasClickedNotification(app));
        assertFalse(NotificationTracker.hasRemoteNotificationShowError(app));
    }

    // Branch: on Facebook Cloud (the module started for that platform) a local push is
    // scheduled through AppToUserNotificationSender.
    @Test
    public void facebookCloudLocalPushGoesToTheAppToUserSender() throws Exception {
        MRGServiceParams params = params(MRGSPlatform.FACEBOOK_CLOUD);
        params.setPushIconLarge("notify_panel_notification_icon_bg");
        start(params);
        // The sender's list may already hold entries from earlier tests, so the new entry is found
        // by the count taken here.
        int before = AppToUserNotificationSender.getScheduled().size();

        MRGSPushNotification push = MRGSPushNotification.create("Come back", 5, System.currentTimeMillis() / 1000 + 120);
        push.setTitle("Quest");
        // There is no flushBackground, so the sender is expected to get the push before
        // addLocalPush returns.
        center.addLocalPush(push);

        List<JSONObject> scheduled = AppToUserNotificationSender.getScheduled();
        assertEquals(before + 1, scheduled.size());
        JSONObject sent = scheduled.get(before);
        assertEquals("Quest", sent.getString("title"));
        assertEquals("Come back", sent.getString("body"));
        // time_interval is in seconds from now: 120 s was asked, with up to 2 s allowed for the
        // time between create and send.
        assertTrue(Math.abs(sent.getInt("time_interval") - 120) <= 2);
        // No payload was set on the push, so none is sent.
        assertFalse(sent.has("payload"));
    }

    // --- the game's side ---

    private static MRGServiceParams params(MRGSPlatform platform) {
        MRGServiceParams params = MRGServiceParams.init("100", "secret", platform);
        // Every module started here gets the same push icon.
        params.setPushIcon("ic_call_answer");
        return params;
    }

    /** Starts the module as the SDK's start does, without the SDK. */
    private void start(MRGServiceParams params) throws Exception {
        // init must return true; the two maps are empty extra parameters, and flushBackground
        // waits for the work init queued, which re-arms kept pushes in
        // localPushIsReArmedAtTheNextStart.
        assertTrue(new MRGSNotificationsModule().init(MRGService.getInstance(), params, new HashMap<>(), new HashMap<>()));
        flushBackground();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private static void setAppId(String appId) throws Exception {
        // setAppId is reached by reflection on the instance's own class, with access checks turned
        // off.
        Method setter = MRGSApplication.getInstance().getClass().getDeclaredMethod("setAppId", String.class);
        setter.setAccessible(true);
        setter.invoke(MRGSApplication.getInstance(), appId);
    }

    /** The POST part of the last queued request of the legacy transport with this action. */
    @SuppressWarnings("unchecked")
    private static MRGSMap queued(String action) {
        try {
            // Reads the static _sendingBuffer list of MRGSTransferManager.
            Field field = MRGSTransferManager.class.getDeclaredField("_sendingBuffer");
            field.setAccessible(true);
            List<MRGSMap> buffer = (List<MRGSMap>) field.get(null);
            // The list is locked on itself while it is scanned, since requests are added from
            // background work.
            synchronized (buffer) {
                // Walks from the end, so the newest request with a matching GET action is the one
                // returned.
                for (int i = buffer.size() - 1; i >= 0; i--) {
                    MRGSMap request = buffer.get(i);
                    if (action.equals(request.getFromPath("GET", "action"))) {
                        return (MRGSMap) request.get("POST");
                    }
                }
            }
            // null means no such request yet, which await treats as "keep waiting".
            return null;
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of reading as "no request".
            throw new AssertionError(e);
        }
    }
}
