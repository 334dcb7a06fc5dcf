/*
 * Checks MRGSFacebook's Android sign-in, token extension, Graph queries and game requests in
 * Robolectric, and one cloud-platform case. Every mobile login or request opens
 * CustomTabMainActivity through openTab. The test reads the dialog URL that activity would show,
 * then feeds a redirect back through newIntent the way a browser would. The static BackendServer
 * from GraphApi outlives single tests. Because of that, setUp resets its data and request log, and
 * the MRGSFacebook singleton is set up again for the Android platform before each test. Callbacks
 * fill AtomicReferences, and await hands back what they stored.
 */
package games.my.mrgs.authentication;

import static games.my.mrgs.authentication.AuthTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.share.model.GameRequestContent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;
import stub.backend.GraphApi;

/**
 * Facebook sign-in and game requests. The Facebook dialogs are the service's part: a test plays
 * them by handing their redirect to the Custom Tab activity, or by answering the cloud dialog.
 * The Graph calls reach the stand-in GraphApi on this machine through the test JVM's hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAuthenticationTest {
    /**
     * Shared by all tests of the class: started once on first use in setUp and closed only in
     * stopGraph.
     */
    private static BackendServer graph;

    private Activity activity;
    private String callbackUrl;

    @Before
    public void setUp() {
        // A null check instead of a class-level start, so the server is created once and later
        // tests reuse it.
        if (graph == null) {
            graph = GraphApi.start();
        }
        // Both the Graph data (for example users revoked by an earlier test) and the recorded
        // requests are cleared, so request counts such as the single permissions call start from
        // zero.
        GraphApi.reset();
        graph.requests.clear();
        AuthTestSupport.start();
        // Runs on every test because the cloud test switches the singleton's platform; starting
        // from ANDROID here keeps each test independent of that.
        initFacebook(MRGSPlatform.ANDROID);
        activity = AuthTestSupport.activity();
        callbackUrl = "fbconnect://cct." + RuntimeEnvironment.getApplication().getPackageName();
        // Runs in setUp so it precedes every login here; each login then starts
        // CustomTabMainActivity, which openTab asserts.
        AuthTestSupport.installBrowser();
    }

    // Mobile path: the login dialog carries the permissions and a state; a redirect with
    // another state fails, and a player who denies has cancelled.
    @Test
    public void mobileLoginRedirectIsCheckedAndDenialCancels() throws Exception {
        AtomicReference<MRGSError> error = new AtomicReference<>();
        MRGSFacebook.getInstance().login(activity, null, login(error));
        ActivityController<CustomTabMainActivity> tab = openTab();
        // The tab activity's next started-for-result intent carries the Facebook dialog URL, so
        // host and parameters can be read from it.
        Uri dialog = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData();
        assertEquals("m.facebook.com", dialog.getHost());
        assertEquals("token", dialog.getQueryParameter("response_type"));
        // Read so the second half can echo a matching state. This first redirect sends "other" on
        // purpose to hit the mismatch check.
        String state = dialog.getQueryParameter("state");

        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl + "#access_token=T&expires_in=3600&state=other")));
        // The mismatch ends in an error callback whose text must contain "does not match", not in
        // credentials.
        assertTrue(await(error::get).getErrorText().contains("does not match"));

        AtomicReference<MRGSError> cancel = new AtomicReference<>();
        MRGSFacebook.getInstance().login(activity, Collections.singletonList("email"), login(cancel));
        tab = openTab();
        dialog = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData();
        // The "email" permission passed to login must show up in the dialog's scope parameter.
        assertTrue(dialog.getQueryParameter("scope").contains("email"));
        state = dialog.getQueryParameter("state");
        // The denial echoes the real state, so only the error fields decide the outcome, not the
        // state check.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl
                + "?error=access_denied&error_code=200&error_reason=user_denied&state=" + state)));
        // A user_denied answer must map to USER_CANCELED, not a generic error, and leave no
        // session behind.
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, await(cancel::get).getErrorCode());
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }

    /**
     * Runs once after every test of the class, releasing the server that setUp started lazily.
     */
    @AfterClass
    public static void stopGraph() {
        if (graph != null) {
            graph.close();
        }
    }

    // Mobile path: a good redirect ends in credentials with the permissions that Graph
    // reports granted (a declined one left out) and the Graph user.
    @Test
    public void mobileLoginGivesCredentialsFromGraph() throws Exception {
        // 5184000 seconds is 60 days, far from expiry, so later calls in other tests that use this
        // value keep the token as is.
        MRGSCredentials credentials = loginAs("EAAann", 5184000);
        assertEquals("1001", credentials.getUserId());
        assertEquals("Ann Lee", credentials.getUser().getFullName());
        assertEquals("EAAann", credentials.getAccessToken().getAccessToken());
        List<String> scopes = credentials.getAccessToken().getGrantedScopes();
        assertTrue(scopes.containsAll(Arrays.asList("public_profile", "email", "user_friends")));
        // Only permissions Graph reports as granted end up in the scopes, so the declined
        // user_birthday must be missing.
        assertFalse(scopes.contains("user_birthday"));
        assertTrue(MRGSFacebook.getInstance().isLoggedIn());
        // Granted scopes come from a single call to the v19.0 permissions endpoint for this login.
        assertEquals(1, graph.requests("v19.0/me/permissions").size());
    }

    // Session: a token near its end is extended for this app; a refused extension logs
    // the player out and is told to the external logout listener.
    @Test
    public void refreshExtendsTokenAndRefusalLogsOut() throws Exception {
        // An expiry of 120 seconds counts as near its end, so the getAccessToken below must extend
        // the token instead of returning "EAAann".
        loginAs("EAAann", 120);
        AtomicReference<MRGSAccessToken> token = new AtomicReference<>();
        MRGSFacebook.getInstance().getAccessToken((t, e) -> token.set(t));
        MRGSAccessToken fresh = await(token::get);
        assertFalse("EAAann".equals(fresh.getAccessToken()));
        // getExpirationDate is in seconds, so millis are divided by 1000. The new expiry must lie
        // more than 30 days (2592000 s) past now.
        assertTrue(fresh.getExpirationDate() > System.currentTimeMillis() / 1000 + 30L * 24 * 3600);
        // The extension request is a form post whose client_id is the app id "1234567890" given in
        // initFacebook.
        assertEquals("1234567890", graph.requests("oauth/access_token").get(0).form().get("client_id"));

        loginAs("EAAbob", 120);
        // Revoking user 1002 makes Graph refuse the next extension for EAAbob, which expires in
        // 120 s as well.
        GraphApi.revoke("1002");
        AtomicReference<MRGSError> refused = new AtomicReference<>();
        MRGSFacebook.getInstance().getAccessToken((t, e) -> refused.set(e));
        assertNotNull(await(refused::get));
        // A refused extension both reports an error and ends the session.
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
        AtomicReference<String> loggedOut = new AtomicReference<>();
        // The logout happened before any listener was set, yet loggedOut is read without await:
        // registering the listener must deliver the earlier logout at once.
        MRGSFacebook.getInstance().setOnExternalLogoutListener(loggedOut::set);
        assertEquals("facebook", loggedOut.get());

        // With the listener set, a later refusal is told to it when it happens.
        loggedOut.set(null);
        loginAs("EAAann", 120);
        GraphApi.revoke("1001");
        // The callback is ignored; the outcome is observed only through the already-registered
        // listener.
        MRGSFacebook.getInstance().getAccessToken((t, e) -> { });
        assertEquals("facebook", await(loggedOut::get));
    }

    // The current user, friends, users by id (friends known, others left out), one user
    // by id and an avatar of the asked size.
    @Test
    public void peopleComeFromGraph() throws Exception {
        loginAs("EAAann", 5184000);
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        AtomicReference<MRGSUser> me = new AtomicReference<>();
        facebook.getCurrentUser(user(me));
        assertEquals("Ann", await(me::get).getFirstName());

        AtomicReference<List<MRGSUser>> friends = new AtomicReference<>();
        facebook.getFriends(users(friends));
        // Friends come back in Graph's order with full names.
        assertEquals(Arrays.asList("Bob Stone", "Cid Moss"), names(await(friends::get)));
        AtomicReference<List<MRGSUser>> byIds = new AtomicReference<>();
        facebook.getUsersWithId(Arrays.asList("1003", "1004"), users(byIds));
        // 1003 is a friend and 1004 is not, so getUsersWithId keeps only 1003.
        assertEquals(Collections.singletonList("Cid Moss"), names(await(byIds::get)));
        AtomicReference<MRGSUser> other = new AtomicReference<>();
        // A single lookup by id still returns 1004, who was dropped from the friends-only batch
        // above.
        facebook.getUserWithId("1004", user(other));
        assertEquals("Dee Park", await(other::get).getFullName());

        AtomicReference<Bitmap> avatar = new AtomicReference<>();
        // Width 64 and height 32 are passed in that order. The two checks below confirm the bitmap
        // is scaled to exactly those sizes. An error leaves avatar empty, so await has nothing to
        // return.
        facebook.getUserAvatar(other.get(), 64, 32, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                avatar.set(bitmap);
            }

            @Override
            public void onError(MRGSError error) {
            }
        });
        assertEquals(64, await(avatar::get).getWidth());
        assertEquals(32, avatar.get().getHeight());
    }

    // Mobile path: the player's requests are listed, and a deleted one is gone.
    @Test
    public void gameRequestsAreListedAndDeleted() throws Exception {
        loginAs("EAAann", 5184000);
        // Ids come back in order; each is built by gameRequestIds from the "id" entry of every
        // MRGSMap.
        assertEquals(Arrays.asList("501_1001", "502_1001"), gameRequestIds());
        AtomicReference<String> deleted = new AtomicReference<>();
        MRGSFacebook.getInstance().deleteGameRequest("501_1001", new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                deleted.set("ok");
            }

            @Override
            public void onError(MRGSError error) {
                deleted.set(error.getErrorText());
            }
        });
        assertEquals("ok", await(deleted::get));
        // Listing again after the delete proves the request is gone from the backend, not just
        // from a local copy.
        assertEquals(Collections.singletonList("502_1001"), gameRequestIds());
    }

    // Mobile path: the request dialog gets title and message in their places, and the
    // redirect's recipients come back.
    @Test
    public void mobileGameRequestGivesRecipients() throws Exception {
        AtomicReference<List<String>> ids = new AtomicReference<>();
        // Arguments go message, then title, so "Join me" lands in message and "Invite" in title;
        // false gives the mobile request without the filter the cloud test checks.
        MRGSFacebook.getInstance().sendGameRequest("Join me", "Invite", false, Arrays.asList("u1", "u2"), request(ids));
        ActivityController<CustomTabMainActivity> tab = openTab();
        Uri dialog = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData();
        assertEquals("/dialog/apprequests", dialog.getPath());
        assertEquals("Invite", dialog.getQueryParameter("title"));
        assertEquals("Join me", dialog.getQueryParameter("message"));
        // Recipients are joined with commas into a single "to" parameter.
        assertEquals("u1,u2", dialog.getQueryParameter("to"));

        // Recipients come back as indexed to[0], to[1] parameters and must reach the callback in
        // that order.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl + "?request=9&to[0]=u1&to[1]=u2")));
        assertEquals(Arrays.asList("u1", "u2"), await(ids::get));
    }

    // Cloud path: outside the cloud the login fails after its tries; the game
    // request dialog's answer reaches the caller.
    @Test
    public void cloudGameRequestAnswerReachesTheCaller() throws Exception {
        // Switches the shared singleton to FACEBOOK_CLOUD; the finally block restores ANDROID even
        // if an assertion fails.
        initFacebook(MRGSPlatform.FACEBOOK_CLOUD);
        try {
            AtomicReference<MRGSError> error = new AtomicReference<>();
            MRGSFacebook.getInstance().login(activity, login(error));
            // Only the arrival of an error is checked here, not its code.
            assertNotNull(await(error::get));

            AtomicReference<List<String>> ids = new AtomicReference<>();
            MRGSFacebook.getInstance().sendGameRequest("Join me", "Invite", true, Collections.singletonList("u7"), request(ids));
            // The cloud path shows a GameRequestDialog instead of opening a tab; getShown returns
            // that dialog so its content can be inspected.
            GameRequestDialog dialog = GameRequestDialog.getShown();
            assertEquals("Invite", dialog.getContent().getTitle());
            assertEquals("Join me", dialog.getContent().getMessage());
            // Passing true to sendGameRequest gives the APP_NON_USERS filter.
            assertEquals(GameRequestContent.Filters.APP_NON_USERS, dialog.getContent().getFilters());

            // Answering with a request id and recipients must hand the caller just the recipient
            // list.
            dialog.answer("req-1", Collections.singletonList("u7"));
            assertEquals(Collections.singletonList("u7"), await(ids::get));
        } finally {
            initFacebook(MRGSPlatform.ANDROID);
        }
    }

    /** Logs in as Facebook's dialog would hand the token back. */
    private MRGSCredentials loginAs(String token, long expiresIn) throws Exception {
        // Holds either credentials or the error, so a failed login shows the error's text in the
        // assertion message below.
        AtomicReference<Object> result = new AtomicReference<>();
        MRGSFacebook.getInstance().login(activity, Collections.singletonList("email"), new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        ActivityController<CustomTabMainActivity> tab = openTab();
        // The dialog's own state is echoed so the redirect passes the state check.
        String state = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData().getQueryParameter("state");
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl
                + "#access_token=" + token + "&expires_in=" + expiresIn + "&state=" + state)));
        Object credentials = await(result::get);
        // String.valueOf prints the stored error when login did not succeed.
        assertTrue(String.valueOf(credentials), credentials instanceof MRGSCredentials);
        return (MRGSCredentials) credentials;
    }

    private static List<String> gameRequestIds() throws Exception {
        AtomicReference<List<String>> ids = new AtomicReference<>();
        MRGSFacebook.getInstance().getGameRequests(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(MRGSList list) {
                List<String> result = new ArrayList<>();
                // Each listed request is an MRGSMap, and its "id" entry is taken as a String.
                for (Object request : list) result.add((String) ((MRGSMap) request).get("id"));
                ids.set(result);
            }

            @Override
            public void onError(MRGSError error) {
                // An error becomes a one-element list with the text, so a comparison with the
                // expected ids fails and shows the reason.
                ids.set(Collections.singletonList("error: " + error.getErrorText()));
            }
        });
        return await(ids::get);
    }

    private static MRGSAuthentication.UserCallback user(AtomicReference<MRGSUser> user) {
        return new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser result) {
                user.set(result);
            }

            @Override
            public void onError(MRGSError error) {
                // Fails with the error text rather than leaving the reference empty, which would
                // give await nothing to return.
                throw new AssertionError(error.getErrorText());
            }
        };
    }

    private static MRGSSocial.FriendsCallback users(AtomicReference<List<MRGSUser>> users) {
        return new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> result) {
                users.set(result);
            }

            @Override
            public void onError(MRGSError error) {
                // Same approach as user(): an error fails the test with its text.
                throw new AssertionError(error.getErrorText());
            }
        };
    }

    private static List<String> names(List<MRGSUser> users) {
        List<String> names = new ArrayList<>();
        for (MRGSUser user : users) names.add(user.getFullName());
        return names;
    }

    /**
     * The host activity must start CustomTabMainActivity. The tab is then built and created with
     * that same intent, which lets its next-for-result intent expose the dialog URL.
     */
    private ActivityController<CustomTabMainActivity> openTab() throws Exception {
        Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(CustomTabMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CustomTabMainActivity.class, intent).create();
    }

    /** The Facebook module started as the SDK starts it, for the given platform. */
    private static void initFacebook(MRGSPlatform platform) {
        // Module parameters are keyed by their class; the Facebook module reads its app id
        // "1234567890" from this entry.
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params = new HashMap<>();
        params.put(MRGSFacebookAuthParams.class, MRGSFacebookAuthParams.init("1234567890"));
        AuthTestSupport.startModule(MRGSModules.AUTHENTICATION_FB.fullName(),
                MRGServiceParams.init(AuthTestSupport.APP_ID, "secret", platform), params);
        // Idling the main looper runs any startup work posted there before the test calls into
        // MRGSFacebook.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MRGSSocial.GameRequestResultCallback request(AtomicReference<List<String>> ids) {
        return new MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onSuccess(List<String> requestIDList) {
                ids.set(requestIDList);
            }

            @Override
            public void onError(MRGSError error) {
                // An error is turned into a one-element list, so comparisons with expected
                // recipients fail showing the text.
                ids.set(Collections.singletonList("error: " + error.getErrorText()));
            }
        };
    }

    /**
     * Only failures are captured; success is ignored because callers of this helper expect an
     * error.
     */
    private static MRGSLoginCallback login(AtomicReference<MRGSError> error) {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
            }

            @Override
            public void onError(MRGSError e) {
                error.set(e);
            }
        };
    }
}
