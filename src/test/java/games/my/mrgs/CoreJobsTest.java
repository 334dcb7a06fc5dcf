/*
 * Drives the SDK's public calls end to end. Each test starts the core against a local
 * BackendServer through CoreTestSupport.start and builds a Robolectric activity so the SDK sees
 * the game in front. It then polls with await, awaitAction or awaitRequest until a matching
 * request shows up in server.requests, and checks its decoded data. Requests from earlier tests
 * can still arrive, so the predicates pick out this test's values. tearDown destroys the activity
 * unless the test already has, which ends each session.
 */
package games.my.mrgs;

import static games.my.mrgs.CoreTestSupport.await;
import static games.my.mrgs.CoreTestSupport.awaitAction;
import static games.my.mrgs.CoreTestSupport.awaitRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.PurchaseHistoryRecord;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;
import stub.backend.CoreApi;

/** The core's jobs, each through the public calls a game makes, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Returned by CoreTestSupport.start in setUp; sent and the assertions scan its requests list
     * in arrival order.
     */
    private BackendServer server;
    /** The game's activity: the SDK sends while the game is in front (and for 15 seconds after). */
    private ActivityController<Activity> game;
    /** When the game came to the front: its session starts then. */
    private int started;

    @Before
    public void setUp() {
        server = CoreTestSupport.start();
        // Taken before the activity is built, so stopped - started bounds the session length from
        // above.
        started = MRGS.timeUnix();
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        // sessionIsSentWhenTheGameStops destroys the activity itself, so the lifecycle is not
        // driven a second time here.
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
    }

    // The SDK starts and applicationRun reaches the server (a second start: see integrationCheckPassesUntilASecondStart).
    @Test
    public void startReachesTheServer() throws Exception {
        assertTrue(MRGService.getInstance().isInitialized());
        // applicationRun can arrive more than once, so the predicate waits for the one carrying
        // the application block.
        JSONObject run = awaitAction("applicationRun", d -> d.has("application"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), run.getJSONObject("application").getString("applicationBundleIdentifier"));
    }

    // A start and a stop of the game make a session: applicationRun, then applicationExit with its times,
    // the session's length added to the totals kept before it.
    @Test
    public void sessionIsSentWhenTheGameStops() throws Exception {
        // Totals stored before this session, read as 0 when absent, so the exit's session length
        // can be checked as the difference.
        int allBefore = MRGS.getUserDefaults("allSessionKey", 0);
        int todayBefore = MRGS.getUserDefaults("todaySessionKey", 0);
        int inFront = MRGS.timeUnix();
        // Keeps the game in front for at least two seconds by the SDK's clock, which gives the
        // lower bound of the session check below.
        await(() -> MRGS.timeUnix() >= inFront + 2 ? true : null);
        game.pause().stop().destroy();
        int stopped = MRGS.timeUnix();
        int allAfter = MRGS.getUserDefaults("allSessionKey", 0);

        // The exits of earlier tests' sessions may still be on their way: this one's carries the new total.
        JSONObject exit = await(() -> sent("applicationExit").stream().filter(d -> d.optInt("allSession") == allAfter).findFirst().orElse(null));
        int session = exit.getInt("session");
        // The session lies between the two seconds waited and the time since setUp; for example,
        // started = 1000 and stopped = 1003 allow a session of 2 or 3.
        assertTrue(String.valueOf(session), session >= 2 && session <= stopped - started);
        // The stored all-sessions total grows by exactly this session's length, as does the today
        // total sent with the exit.
        assertEquals(allBefore + session, allAfter);
        assertEquals(todayBefore + session, exit.getInt("todaySession"));
    }

    /** The data of each legacy request for the action that reached the server, in order. */
    private List<JSONObject> sent(String action) {
        List<JSONObject> data = new ArrayList<>();
        for (BackendServer.Request r : server.requests) {
            // Legacy actions all go to pub/api.php and differ only in the action query parameter,
            // which CoreApi.query decodes; requests without one never match.
            if (r.path.equals("pub/api.php") && CoreApi.query(r.query).getOrDefault("action", "").equals(action)) {
                data.add(CoreTestSupport.data(r));
            }
        }
        return data;
    }

    // The user's id, cheater mark, JSON data and email reach the server, and the user outlives a restart.
    @Test
    public void userIsSentAndKept() throws Exception {
        MRGSUsers users = MRGSUsers.getInstance();
        users.setUserId("player-7");
        users.setNickname("Seven");
        // Only the second number and the comment of this call are checked below, as have and
        // comment.
        users.markUserAsCheater(100, 5000, "gold");
        users.sendUserJsonData("{\"level\":12}");
        users.setEmail("seven@example.com");

        // Earlier tests set other user ids, so the predicate waits for the login that carries this
        // one.
        assertEquals("player-7", awaitAction("userLogin", d -> d.optJSONObject("user") != null
                && d.optJSONObject("user").optString("userId").equals("player-7")).getJSONObject("user").getString("userId"));
        JSONObject cheater = awaitAction("userCheater", d -> true).getJSONObject("params");
        assertEquals(5000, cheater.getInt("have"));
        assertEquals("gold", cheater.getString("comment"));
        // The JSON text arrives as the same string under the jsonDada key, not parsed.
        assertEquals("{\"level\":12}", awaitAction("userJsonData", d -> true).getString("jsonDada"));
        // The email goes over its own path instead of a legacy action; matching the user id in the
        // body skips earlier tests' requests.
        BackendServer.Request email = awaitRequest(r -> r.path.endsWith("email/add/") && r.body.contains("player-7"));
        assertEquals("seven@example.com", new JSONObject(email.body).getString("email"));
        // The nickname is only read back locally; no request for it is checked.
        assertEquals("Seven", users.getNickname());
        // A new process reads the stored user back.
        assertEquals("player-7", new MRGSUsersImpl().getCurrentUserId());
    }

    // The device's ids without Play or Huawei services, and GeoIP from country2.
    @Test
    public void deviceIdsAndGeoIp() throws Exception {
        MRGSDevice device = MRGSDevice.getInstance();
        AtomicReference<String> udid = new AtomicReference<>();
        // The id comes back through a callback, so the reference is polled until it is set.
        device.getOpenUDID(udid::set);
        assertFalse(await(udid::get).isEmpty());
        assertFalse(device.isAdvertisingIdSet());

        AtomicReference<MRGSGeoIpInfo> geo = new AtomicReference<>();
        device.getGeoIpInfo((info, error) -> geo.set(info));
        // The callback's error argument is ignored; only the info is stored and polled.
        assertEquals("NL", await(geo::get).getCountry());
        assertEquals("Amsterdam", geo.get().getCity());
    }

    // Metrics go to event/metrics/add, and a custom purchase reaches payments/android/add with its revenue.
    @Test
    public void metricsAndCustomPurchaseReachTheServer() throws Exception {
        // Five metrics with id 4242 and a different last argument each; they can go up together,
        // so the request found must hold at least five entries.
        for (int i = 0; i < 5; i++) MRGSMetrics.addMetric(4242, 1, 2, i);
        BackendServer.Request metrics = awaitRequest(r -> r.path.endsWith("event/metrics/add/") && r.body.contains("4242"));
        assertTrue(new JSONArray(metrics.body).length() >= 5);

        // An anonymous MRGSRevenue subclass. Its JSON string comes back as the data field of
        // transactionReceipt, and its last argument comes back as developerPayload.
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.custom(new MRGSRevenue(Collections.singletonList("gems_pack"),
                "{\"orderId\":\"GPA.1\"}", "sig", 1700000000L, "payload-9") {}));
        BackendServer.Request purchase = awaitRequest(r -> r.path.endsWith("payments/android/add") && r.body.contains("gems_pack"));
        JSONObject body = new JSONObject(purchase.body);
        assertEquals("payload-9", body.getString("developerPayload"));
        assertEquals("{\"orderId\":\"GPA.1\"}", new JSONObject(body.getString("transactionReceipt")).getString("data"));
    }

    // Social events reach the server as their actions.
    @Test
    public void socialEventsReachTheServer() throws Exception {
        MRGSSocial.onLogin("facebook");
        MRGSSocial.onInvite("facebook", 3);
        // Each social call becomes its own legacy action, carrying the network name and the invite
        // count.
        assertEquals("facebook", awaitAction("socialLogin", d -> true).getString("social"));
        assertEquals(3, awaitAction("socialInvite", d -> true).getInt("invitedCount"));
    }

    // After login the delegate gets what the server holds for the app.
    @Test
    public void serverDataReachesTheDelegate() throws Exception {
        MRGSUsers.getInstance().setUserId("player-8");
        // Polled until the delegate's list in CoreTestSupport holds an entry; the first one is
        // checked.
        MRGSMap data = await(() -> CoreTestSupport.serverData.isEmpty() ? null : CoreTestSupport.serverData.get(0));
        assertEquals("Welcome to the example game", data.get("motd"));
    }

    // The integration check of a debuggable app reports the server's checks, and fails on the advice of
    // the modules in the build (billing and MyGames sign-in, started without their settings); a second start changes
    // nothing but is reported too.
    @Test
    public void integrationCheckReportsTheServerAndTheModulesAdvice() throws Exception {
        MRGSUsers.getInstance().setUserId("player-9");
        // Waiting for applicationRun makes the check run only after the start's request has
        // reached the server.
        awaitAction("applicationRun", d -> true);
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        MRGService.getInstance().checkIntegration(result::set);

        String report = await(result::get).getCheckResult();
        assertTrue(report, report.contains("integrationCheckNetworkRequestCompleted: true"));
        assertTrue(report, report.contains("MRGSAppIdPlatformIsValid: true"));
        assertTrue(report, report.contains("PaymentsSecretAreUpToDate: true"));
        assertFalse(report, report.contains("Initialization method called more than once"));
        // The server's checks pass, yet the status is FAILED because of the module advice checked
        // in the next two lines.
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.get().getStatus());
        assertTrue(report, report.contains("please call requestProductsInfo() method to load information about bank products"));
        assertTrue(report, report.contains("MRGSAppsFlyerParams is null"));

        // A second start with another app id and secret keeps the first app id; only the next
        // check's report changes.
        MRGService.service(game.get(), MRGServiceParams.init("2002", "other", MRGSPlatform.ANDROID));
        assertEquals(CoreTestSupport.APP_ID, MRGSApplication.getInstance().getAppId());
        // Cleared so that the await waits for this second check's result and not the first one.
        result.set(null);
        MRGService.getInstance().checkIntegration(result::set);
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, await(result::get).getStatus());
        assertTrue(result.get().getCheckResult().contains("Initialization method called more than once"));
    }

    // The remote config is fetched at start, handed to the listener the game added before the start, and kept.
    @Test
    public void remoteConfigReachesItsListeners() throws Exception {
        // configs is read under its own lock because the listener can add to it from another
        // thread.
        MRGSConfig heard = await(() -> {
            synchronized (CoreTestSupport.configs) {
                return CoreTestSupport.configs.isEmpty() ? null : CoreTestSupport.configs.get(0);
            }
        });
        JSONObject json = new JSONObject(heard.getOriginalJson());
        assertTrue(json.getBoolean("testProject"));
        assertEquals(2, json.getInt("billingVersion"));
        assertTrue(heard.isNewBillingAvailable());
        // The config handed to the listener is also the latest one that MRGSRemoteConfig keeps.
        assertEquals(heard.getOriginalJson(), MRGSRemoteConfig.getInstance().getLatestConfig().getOriginalJson());
    }

    // Server time, cookies, and activity results handed on to the SDK's listeners.
    @Test
    public void serverTimeCookiesAndActivityResults() throws Exception {
        // The server's clock runs a day ahead of this machine's: the SDK takes the server's time from its answers.
        CoreApi.clockShift = 86400;
        // The shift is undone in finally, so a failure here does not leave later tests with a
        // shifted server clock.
        try {
            MRGService.mmCookieSend(new String[]{"a=1", "b=2"});
            JSONObject cookie = awaitAction("mmCookieSend", d -> true).getJSONObject("cookie");
            // Cookies are sent keyed by their index as a string, so b=2, the second, sits under 1.
            assertEquals("b=2", cookie.getString("1"));
            // Passes within a minute of local time plus a day; for example, local 1000 gives a
            // target of 87400, so a server time of 87390 (off by 10) passes.
            await(() -> Math.abs(MRGService.getInstance().getServerTime() - (MRGS.timeUnix() + 86400)) < 60 ? true : null);
        } finally {
            CoreApi.clockShift = 0;
        }

        AtomicReference<String> account = new AtomicReference<>();
        MRGSDevice.getInstance().getGoogleAccountAsync(game.get(), account::set);
        // Robolectric records the chooser that was started for a result instead of showing it, so
        // the test answers it by hand.
        Intent chooser = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        // The answer goes through MRGService with request code 10012, which the SDK must have used
        // for the chooser for the account to be set.
        MRGService.onActivityResult(game.get(), 10012, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@gmail.com"));
        assertNotNull(chooser);
        assertEquals("player@gmail.com", account.get());
    }

    // The install source goes once; without a billing module the core tracks the Play purchase history when
    // Play's billing screen closes (the billing module, when in the build, tracks its own: the core starts the tracker
    // only without it, as here).
    @Test
    public void installSourceAndAutomaticPaymentTracking() throws Exception {
        JSONObject tracking = awaitAction("Tracking", d -> true).getJSONObject("tracking");
        assertEquals(CoreTestSupport.UTM_SOURCE, tracking.getString("utm_source"));

        await(() -> MRGSRemoteConfig.getInstance().getLatestConfig());
        InAppPurchaseTracker.getInstance().initializeBillingWrapper(game.get().getApplication());
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        history.add(new PurchaseHistoryRecord("{\"productIds\":[\"coins_100\"],\"purchaseToken\":\"tok-1\",\"purchaseTime\":1700000000000}", "sig-1"));
        // The history is in place before the billing screen closes, so the tracker reads this
        // record.
        BillingClient.setPurchaseHistory(BillingClient.ProductType.INAPP, history);
        // Taking the billing screen through its whole lifecycle to destroy is what makes the
        // tracker read the history.
        Robolectric.buildActivity(ProxyBillingActivity.class).setup().pause().stop().destroy();

        BackendServer.Request purchase = awaitRequest(r -> r.path.endsWith("payments/android/add") && r.body.contains("coins_100"));
        // The purchase time is in milliseconds and createTime in seconds: 1700000000000 / 1000 =
        // 1700000000.
        assertEquals(1700000000, new JSONObject(purchase.body).getLong("createTime"));
        // The install source went exactly once among all the requests this server received.
        assertEquals(1, server.requests.stream().filter(r -> r.path.equals("pub/api.php") && r.query.contains("action=Tracking")).count());
    }

    // The server marks app 1001 as a test app, so the SDK's finished log files go up as LogToServer, once each.
    @Test
    public void logsAreUploadedWhenTheServerAsksForThem() throws Exception {
        awaitAction("applicationRun", d -> true);
        // Padded with x to 1000 characters; the later replace swaps the first ten characters and
        // keeps the length.
        StringBuilder line = new StringBuilder("log-marker ");
        while (line.length() < 1000) line.append('x');
        // 80 lines of 1000 characters, about 80 KB, more than one 64 KB file, so at least one file
        // is finished and uploaded.
        for (int i = 0; i < 80; i++) MRGSLog.d(line.toString());

        awaitAction("LogToServer", d -> d.optString("log").contains("log-marker"));
        // The files go up one at a time, oldest first, each once the last is answered: once a file written after the
        // marker's goes up (three are kept open, 64 KB each), every file with the marker has gone.
        line.replace(0, 10, "log-later ");
        // About 300 KB more fills enough new files past the three kept open that one without the
        // marker goes up.
        for (int i = 0; i < 300; i++) MRGSLog.d(line.toString());
        awaitAction("LogToServer", d -> d.optString("log").contains("log-later") && !d.optString("log").contains("log-marker"));
        List<String> logs = new ArrayList<>();
        for (BackendServer.Request r : server.requests) {
            if (r.query.contains("action=LogToServer")) logs.add(CoreTestSupport.data(r).optString("log"));
        }
        // Any file uploaded twice would make the set smaller than the list.
        assertEquals(logs.size(), new java.util.HashSet<>(logs).size());
    }
}
