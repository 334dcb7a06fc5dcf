/*
 * Runs MRGSMyGamesSupport through a game's calls against the local BackendServer and its
 * SupportApi ticket data. setUp gives each test a fresh Application and a resumed game activity.
 * It starts the SDK with the support params only on the first test, and waits for the SDK's own
 * remote config before any test feeds one in. Tests switch the socket ticket check with
 * remoteConfig and read the unread count through unread polled by await. They read the module's
 * private notification data by reflection. Tests that enable the socket disable it at the end, so
 * later tests go back to polling.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stub.backend.BackendServer;
import stub.backend.SupportApi;

/**
 * The support module as a game uses it, against the stand-in backend's support service
 * (stubs/server/data/support.json gives "support-user" two unread answers, "other-user" one).
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesSupportTest {
    /**
     * Shared by all tests and created on first use.
     */
    private static BackendServer server;
    /**
     * Set once the SDK has been started with the support params, so that later tests reuse that
     * start.
     */
    private static boolean started;
    private final MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
    private ActivityController<Activity> game;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test's new Application is handed to the SDK and the lifecycle watcher, so the
        // activities the test builds are seen.
        MRGServiceImpl.setAppContext(app);
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        if (server == null) {
            server = BackendServer.start();
        }
        MRGService.getInstance().setHost(server.host());
        // The game's screen is in front, as when a game calls the module.
        game = Robolectric.buildActivity(Activity.class).setup();
        if (!started) {
            started = true;
            MRGSMyGamesSupportParams params = new MRGSMyGamesSupportParams();
            params.setHost(server.host());
            // The support params carry the same host, so the module's own requests also reach the
            // local server.
            MRGService.service(app, MRGServiceParams.init("100", "secret", MRGSPlatform.ANDROID), Collections.singletonList(params));
            // The SDK's own remote config comes first, so the tests' configs aren't overwritten.
            await(() -> MRGSRemoteConfig.getInstance().getLatestConfig());
        }
        // Clears any custom user that an earlier test left behind.
        support.setCustomUserId(null);
    }

    // Without network the widget reports 1022 at once; with it, the page opens with a
    // support session and its close reaches the callback.
    @Test
    public void showOpensWidgetAndReportsClose() throws Exception {
        // The user id selects the server's ticket data for this user.
        MRGSUsers.getInstance().setUserId("support-user");
        AtomicReference<MRGSError> closed = new AtomicReference<>();
        boolean[] called = new boolean[1];

        // The current networks are saved and then cleared, so show fails its network check. They
        // are put back right after, giving later steps a connection again.
        ConnectivityManager cm = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Map<Network, NetworkInfo> networks = new HashMap<>();
        for (Network network : cm.getAllNetworks()) networks.put(network, cm.getNetworkInfo(network));
        shadowOf(cm).clearAllNetworks();
        support.show(game.get(), error -> closed.set(error));
        networks.forEach((network, info) -> shadowOf(cm).addNetwork(network, info));
        // The error is read without waiting, so the callback ran inside show, and no activity was
        // started.
        assertEquals(MRGSMyGamesSupport.NETWORK_ERROR, closed.get().getErrorCode());
        assertNull(shadowOf(game.get()).getNextStartedActivity());

        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        config.setPage(MRGSMyGamesSupportWidgetPage.TICKETS_LIST);
        support.show(game.get(), config, error -> {
            called[0] = true;
            closed.set(error);
        });
        // With a network, show starts MyGamesSupportActivity from the game activity.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(MyGamesSupportActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MyGamesSupportActivity> widget = Robolectric.buildActivity(MyGamesSupportActivity.class, intent).setup();
        WebView webView = widget.get().findViewById(R.id.web_view);
        // The widget URL is polled until it is loaded. It must point at the local server, at the
        // path of the TICKETS_LIST page, and carry a token query parameter.
        Uri page = Uri.parse(await(() -> shadowOf(webView).getLastLoadedUrl()));
        assertEquals("localhost", page.getHost());
        assertEquals("/widget/ticket/list/", page.getPath());
        assertNotNull(page.getQueryParameter("token"));

        // Calls close on the page's "MRGSSupport" JavaScript bridge the way the page's script
        // would. setAccessible lets reflection invoke it even when the bridge class isn't public.
        Object bridge = shadowOf(webView).getJavascriptInterface("MRGSSupport");
        Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(bridge);
        await(() -> widget.get().isFinishing() ? true : null);
        widget.pause().stop().destroy();
        // The callback is awaited after destroy. A plain close reports a null error.
        await(() -> called[0] ? true : null);
        assertNull(closed.get());
    }

    // The unread count comes by polling, and, once the remote config enables the socket,
    // by the subscription's pushes.
    @Test
    public void checkTicketsCountsUnreadByPollingAndBySocket() throws Exception {
        // With the socket off the count comes only from polling, and "support-user" starts with
        // two unread answers.
        remoteConfig(0);
        support.setCustomUserId("support-user");
        assertEquals(2, (int) await(() -> unread(2)));

        // The polls made so far are counted, so the extra request made at subscription can be
        // seen.
        int polls = server.requests("api/tickets/unread").size();
        remoteConfig(1);
        // The test waits until the server has a socket subscriber for this user.
        await(() -> SupportApi.hasSubscriber("support-user") ? true : null);
        // The count as it stands at the subscription is asked once; the next poll would be a minute away.
        await(() -> server.requests("api/tickets/unread").size() > polls ? true : null);
        // The server adds an answer, which reaches the module by push and raises the count from 2
        // to 3.
        SupportApi.answerTicket("support-user");
        assertEquals(3, (int) await(() -> unread(3)));
        // The socket is switched off again so that later tests poll.
        remoteConfig(0);
    }

    // Deletion needs a user (1010) and a positive ticket id (1021); the server's ticket
    // comes back, its cancel succeeds once and then the ticket is gone (1023).
    @Test
    public void requestsAndCancelsAccountDeletion() throws Exception {
        // With no user set, requestAccountDeletion fails with ERROR_USER_NOT_SET. The error is
        // read without waiting, so it is reported at once.
        MRGSUsers.getInstance().logoutCurrentUser();
        AtomicReference<MRGSError> error = new AtomicReference<>();
        support.requestAccountDeletion((ticket, e) -> error.set(e));
        assertEquals(MRGSMyGamesSupport.ERROR_USER_NOT_SET, error.get().getErrorCode());

        MRGSUsers.getInstance().setUserId("deleting-user");
        // Ticket id 0 is not positive, so INVALID_PARAMS is reported at once.
        support.cancelAccountDeletionRequest(0, error::set);
        assertEquals(MRGSMyGamesSupport.INVALID_PARAMS, error.get().getErrorCode());

        AtomicReference<MRGSMyGamesSupportTicket> created = new AtomicReference<>();
        support.requestAccountDeletion((ticket, e) -> created.set(ticket));
        MRGSMyGamesSupportTicket ticket = await(created::get);
        assertTrue(ticket.getId() > 0);
        // The cancel window is 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000.
        assertEquals(30L * 24 * 3600 * 1000, ticket.getCancelUntil() - ticket.getCreatedAt());

        AtomicReference<Object> cancelled = new AtomicReference<>();
        // A null error is stored as "ok", so that await, which waits for non-null, also sees
        // success.
        support.cancelAccountDeletionRequest(ticket.getId(), e -> cancelled.set(e == null ? "ok" : e));
        assertEquals("ok", await(cancelled::get));
        // The holder is reset so that the next await waits for the second cancel's answer.
        cancelled.set(null);
        support.cancelAccountDeletionRequest(ticket.getId(), e -> cancelled.set(e == null ? "ok" : e));
        assertEquals(MRGSMyGamesSupport.TICKET_NOT_FOUND, ((MRGSError) await(cancelled::get)).getErrorCode());
    }

    // A new custom user restarts the ticket watch for that user; a push with ref "support"
    // is kept, others are not.
    @Test
    public void customUserRestartsWatchAndSupportPushIsKept() throws Exception {
        remoteConfig(0);
        support.setCustomUserId("support-user");
        assertEquals(2, (int) await(() -> unread(2)));
        // Switching the custom user restarts the watch for "other-user", whose data gives one
        // unread answer.
        support.setCustomUserId("other-user");
        assertEquals("other-user", support.getCustomUserId());
        assertEquals(1, (int) await(() -> unread(1)));

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // A push whose ref isn't "support" leaves the notification data null. A "support" push is
        // stored and compares equal to the map that was sent.
        service.onNotificationClicked(new MRGSMap("ref", "other").addObject("url", "https://example.invalid/1"));
        assertNull(notificationData());
        MRGSMap push = new MRGSMap("ref", "support").addObject("url", "https://example.invalid/ticket/7");
        service.onNotificationClicked(push);
        assertEquals(push, notificationData());
    }

    /**
     * Feeds a config answer straight to RemoteConfigImpl as if it had been downloaded. A
     * centrifuge value of 1 enables the socket ticket check and 0 disables it.
     */
    private static void remoteConfig(int centrifuge) {
        ((RemoteConfigImpl) MRGSRemoteConfig.getInstance()).uploadFinished("{\"action\":\"config\",\"response\":"
                + "{\"platformNum\":2,\"enableSupportCentrifugeTicketsCheck\":" + centrifuge + "}}", new MRGSMap());
    }

    /**
     * Calls checkTickets once and idles the looper so a callback posted to the main thread runs.
     * It returns the count only when it equals expected, so await retries until the count reaches
     * that value; a callback that hasn't run yet also gives null.
     */
    private Integer unread(int expected) {
        AtomicReference<Integer> count = new AtomicReference<>();
        support.checkTickets((value, error) -> count.set(value));
        shadowOf(Looper.getMainLooper()).idle();
        return count.get() != null && count.get() == expected ? count.get() : null;
    }

    /**
     * Reads the private notificationData field of the wrapper's implementation object by
     * reflection.
     */
    private Object notificationData() throws Exception {
        Object impl = ((MyGamesSupportWrapper) support).getImpl();
        Field field = impl.getClass().getDeclaredField("notificationData");
        field.setAccessible(true);
        return field.get(impl);
    }

    /**
     * Idles the main looper before each try and sleeps 50 ms between tries, failing after 120 s;
     * the final return is never reached because fail throws.
     */
    private static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    // Bursts of agent answers on the socket each leave the newest count, the frames taken in
    // the order they came (out of order, a burst left a stale count about one time in four).
    @Test
    public void socketBurstsLeaveTheNewestUnreadCount() throws Exception {
        // The socket is enabled before the user is set, so the watch for "burst-user" starts with
        // the subscription.
        remoteConfig(1);
        // One answer exists before the subscription, so the count asked at subscription is 1.
        SupportApi.answerTicket("burst-user");
        support.setCustomUserId("burst-user");
        // The count asked at the subscription is in before the pushes.
        assertEquals(1, (int) await(() -> unread(1)));
        // Fifteen bursts of three answers each. After burst b the count must reach 1 + 3b, for
        // example 4 after the first and 46 after the last. A stale count left by a burst would
        // make the await time out.
        for (int burst = 1; burst <= 15; burst++) {
            for (int i = 0; i < 3; i++) SupportApi.answerTicket("burst-user");
            int expected = 1 + 3 * burst;
            assertEquals(expected, (int) await(() -> unread(expected)));
        }
        // The socket is switched off again so that later tests poll.
        remoteConfig(0);
    }
}
