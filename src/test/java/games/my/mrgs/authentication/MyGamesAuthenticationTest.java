/*
 * Tests MRGSMyGames sign-in, session restore, token refresh, subscription, subscription status and
 * the hub page in Robolectric. Without an installed browser, login shows a dialog fragment tagged
 * "MRGSMyGames" holding a WebView. The test reads the state from the URL that WebView loaded and
 * passes a success URL to its WebViewClient, as the page would redirect. With a browser installed,
 * login opens CustomTabMainActivity instead, and redirects reach it via newIntent. MRGSMyGames is
 * a singleton, so setUp logs out and clears the network options before every test.
 */
package games.my.mrgs.authentication;

import static games.my.mrgs.authentication.AuthTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.functions.Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;

/**
 * MyGames sign-in as a game uses it: the account page is the service's part, so a test plays it by
 * handing the redirect to the login WebView, as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesAuthenticationTest {

    private BackendServer server;
    private MRGSMyGames myGames;
    private Activity activity;

    @Before
    public void setUp() {
        // The BackendServer returned here records requests, which later tests count and inspect.
        server = AuthTestSupport.start();
        myGames = MRGSMyGames.getInstance();
        // The singleton keeps its session and network options across tests, so they are reset
        // before each one.
        myGames.logout();
        myGames.setPrimaryNetwork(null);
        myGames.setExcludedNetworks(null);
        activity = AuthTestSupport.activity();
    }

    // WebView path: the redirect gives credentials; the session, the user
    // and the token for other modules follow, until logout.
    @Test
    public void webViewLoginGivesCredentialsSessionAndUser() throws Exception {
        AtomicReference<MRGSCredentials> credentials = new AtomicReference<>();
        myGames.login(activity, callback(credentials, new AtomicReference<>()));
        WebView webView = loginWebView();
        // The login URL's state is read back so the redirect can echo it and pass the state check.
        String state = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");

        // User fields use bracketed keys such as user[profile_fields][nickname]; the credentials
        // below take the id 42 and the nickname from them.
        redirect(webView, "access_token=AT1&refresh_token=RT1&expires_in=3600&state=" + state
                + "&user[user_id]=42&user[profile_fields][nickname]=nick");

        MRGSCredentials result = await(credentials::get);
        assertEquals("42", result.getUserId());
        assertEquals("AT1", result.getAccessToken().getAccessToken());
        // The refresh token is returned as the access token's secret.
        assertEquals("RT1", result.getAccessToken().getTokenSecret());
        assertEquals("nick", result.getUser().getNickName());
        assertTrue(myGames.isLoggedIn());

        AtomicReference<MRGSUser> user = new AtomicReference<>();
        myGames.getCurrentUser(userCallback(user, new AtomicReference<>()));
        assertEquals("42", await(user::get).getUserId());

        AtomicReference<MRGSAccessToken> token = new AtomicReference<>();
        myGames.getAccessToken((t, e) -> token.set(t));
        assertEquals("AT1", await(token::get).getAccessToken());

        // The list other modules read through CredentialsProvider holds one "mygames" entry
        // carrying the current access token, and it is empty after logout.
        List<MRGSMap> socials = credentialsForOtherModules();
        assertEquals(1, socials.size());
        assertEquals("mygames", socials.get(0).get("network"));
        assertEquals("AT1", socials.get(0).get("token"));

        myGames.logout();
        assertFalse(myGames.isLoggedIn());
        assertTrue(credentialsForOtherModules().isEmpty());
        AtomicReference<MRGSError> error = new AtomicReference<>();
        myGames.getCurrentUser(userCallback(new AtomicReference<>(), error));
        // After logout getCurrentUser reports NOT_LOGGED_IN instead of returning a stored user.
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, await(error::get).getErrorCode());
    }

    // The user of a redirect without one is fetched from the backend; after a restart the
    // module restores the session and the user from its files.
    @Test
    public void sessionAndUserAreRestoredAfterRestart() throws Exception {
        // This redirect has no user fields, so the user with nickname "ann" checked below has to
        // come from the backend.
        loginWith("mg-access-42", "mg-refresh-42", 3600);

        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params = new HashMap<>();
        params.put(MRGSMyGamesAuthParams.class, MRGSMyGamesAuthParams.init(AuthTestSupport.CLIENT_ID));
        // Starting the module again with the same parameters mimics a restart; the session and
        // user must come back from what was saved.
        AuthTestSupport.startModule(MRGSModules.AUTHENTICATION.fullName(),
                MRGServiceParams.init(AuthTestSupport.APP_ID, AuthTestSupport.APP_SECRET, MRGSPlatform.ANDROID), params);

        assertTrue(myGames.isLoggedIn());
        AtomicReference<MRGSUser> user = new AtomicReference<>();
        myGames.getCurrentUser(userCallback(user, new AtomicReference<>()));
        assertEquals("42", await(user::get).getUserId());
        assertEquals("ann", user.get().getNickName());
        assertEquals("mygames", user.get().getSocialId());
        AtomicReference<MRGSAccessToken> token = new AtomicReference<>();
        myGames.getAccessToken((t, e) -> token.set(t));
        // The refresh token survives the restart as the token secret.
        assertEquals("mg-refresh-42", await(token::get).getTokenSecret());
    }

    // Custom Tab path: the app receives the redirect; a redirect it doesn't know cancels.
    @Test
    public void customTabLoginTakesTheRedirectAndUnknownRedirectCancels() throws Exception {
        // Unlike the WebView tests, this one installs a browser; the login then starts
        // CustomTabMainActivity instead of the dialog.
        AuthTestSupport.installBrowser();
        AtomicReference<MRGSCredentials> credentials = new AtomicReference<>();
        myGames.login(activity, callback(credentials, new AtomicReference<>()));
        ActivityController<CustomTabMainActivity> tab = openTab();
        Uri page = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData();
        assertEquals("account.my.games", page.getHost());
        // A success URL with the page's own state, delivered to the tab activity the way a browser
        // would.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("games.my.mrgs://localhost/pub/mygamesloginsuccess.php?"
                + "access_token=AT7&refresh_token=RT7&expires_in=3600&state=" + page.getQueryParameter("state") + "&user[user_id]=7")));
        assertEquals("7", await(credentials::get).getUserId());

        AtomicReference<MRGSError> cancel = new AtomicReference<>();
        myGames.login(activity, callback(new AtomicReference<>(), cancel));
        tab = openTab();
        // A redirect to a path the tab doesn't know counts as the player leaving, so
        // USER_CANCELED.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("games.my.mrgs://localhost/other")));
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, await(cancel::get).getErrorCode());
    }

    // A redirect with another state is refused, and closing the page cancels.
    @Test
    public void foreignStateFailsAndClosingCancels() throws Exception {
        AtomicReference<MRGSError> error = new AtomicReference<>();
        myGames.login(activity, callback(new AtomicReference<>(), error));
        // A redirect with state "other" must fail with "does not match" and leave no session.
        redirect(loginWebView(), "access_token=AT1&refresh_token=RT1&expires_in=3600&state=other");
        assertTrue(await(error::get).getErrorText().contains("does not match"));
        assertFalse(myGames.isLoggedIn());

        AtomicReference<MRGSError> cancel = new AtomicReference<>();
        myGames.login(activity, callback(new AtomicReference<>(), cancel));
        loginWebView();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        // Pressing back on the login dialog must end the login with USER_CANCELED.
        fragment.getDialog().onBackPressed();
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, await(cancel::get).getErrorCode());
    }

    // The login-page options go into the login URL.
    @Test
    public void loginPageOptionsAreInTheLoginUrl() throws Exception {
        myGames.setPrimaryNetwork("vk");
        myGames.setExcludedNetworks(Arrays.asList("ok", "tw"));
        myGames.login(activity, callback(new AtomicReference<>(), new AtomicReference<>()));

        Uri url = Uri.parse(shadowOf(loginWebView()).getLastLoadedUrl());
        assertEquals(AuthTestSupport.CLIENT_ID, url.getQueryParameter("client_id"));
        // The primary network appears as show_auth_btn, and excluded networks appear in
        // signup_exclude.
        assertEquals("vk", url.getQueryParameter("show_auth_btn"));
        assertTrue(url.getQueryParameter("signup_exclude").contains("ok"));
        // The redirect URI carries the app id as mrgs_id.
        assertTrue(url.getQueryParameter("redirect_uri").contains("pub/mygamesauth.php?mrgs_id=" + AuthTestSupport.APP_ID));
    }

    // A token close to expiry is refreshed by the backend once; a refused refresh logs out
    // and the next external-logout listener hears of it.
    @Test
    public void almostExpiredTokenIsRefreshedAndRefusedRefreshLogsOut() throws Exception {
        // An expiry of 60 seconds is close enough that the next getAccessToken must refresh.
        loginWith("mg-access-42", "mg-refresh-42", 60);

        AtomicReference<MRGSAccessToken> token = new AtomicReference<>();
        myGames.getAccessToken((t, e) -> token.set(t));
        assertNotEquals("mg-access-42", await(token::get).getAccessToken());
        assertNotEquals("mg-refresh-42", token.get().getTokenSecret());
        // Only requests whose query holds refresh_token= are counted, so exactly one refresh was
        // made.
        assertEquals(1, server.requests("pub/mygamesauth.php").stream().filter(r -> r.query.contains("refresh_token=")).count());

        // The backend refuses this refresh token, so the next refresh fails with its error text.
        loginWith("mg-access-42", "RT-unknown", 60);
        AtomicReference<MRGSError> error = new AtomicReference<>();
        myGames.getAccessToken((t, e) -> error.set(e));
        assertEquals("invalid_grant", await(error::get).getErrorText());
        assertFalse(myGames.isLoggedIn());
        AtomicReference<String> loggedOut = new AtomicReference<>();
        // The logout happened before this listener existed, yet it is read without await:
        // registering must report the earlier logout at once.
        myGames.setOnExternalLogoutListener(loggedOut::set);
        assertEquals("mygames", loggedOut.get());
    }

    // The subscription page opens with a session token; once the player continues and
    // closes it, the backend confirms and the listener gets the credentials.
    @Test
    public void subscriptionConfirmedByBackendReachesTheListener() throws Exception {
        // The player whom the backend's data has confirmed on the subscription page.
        MRGSUsers.getInstance().setUserId("player-77");
        AtomicReference<MRGSCredentials> subscribed = new AtomicReference<>();
        // The listener receives credentials once the backend confirms the subscription.
        myGames.setOnSubscriptionListener(subscribed::set);

        myGames.subscribe(activity, "vk");
        Intent started = await(() -> shadowOf(activity).getNextStartedActivity());
        // The activity's extras bundle "my.games.auth.data" carries the subscription page URL
        // under "url".
        Bundle data = started.getBundleExtra("my.games.auth.data");
        Uri page = Uri.parse(data.getString("url"));
        assertEquals("/subscription/", page.getPath());
        assertEquals("vk", page.getQueryParameter("show_auth_btn"));
        String sessionToken = page.getQueryParameter("session_token");
        // The session token in the page URL is the one the backend later has to find in the
        // confirm request.
        assertNotNull(sessionToken);

        // setup() runs the full activity lifecycle so the WebView and its script bridge exist.
        MyGamesSubscriptionActivity screen = Robolectric.buildActivity(MyGamesSubscriptionActivity.class, started).setup().get();
        WebView webView = (WebView) screen.findViewById(games.my.mrgs.authentication.R.id.web_view);
        Object bridge = shadowOf(webView).getJavascriptInterface("MRGS");
        // The page's script calls are reproduced by invoking the bridge's methods reflectively,
        // continue first and then close.
        invoke(bridge, "onContinuePressed");
        invoke(bridge, "closeWindow");

        MRGSCredentials credentials = await(subscribed::get);
        assertEquals("77", credentials.getUserId());
        assertEquals("cid", credentials.getUser().getNickName());
        assertFalse(credentials.getAccessToken().getAccessToken().isEmpty());
        assertTrue(myGames.isLoggedIn());
        // The first checkConfirm request body must contain the session token from the page URL.
        assertTrue(server.requests("checkConfirm").get(0).body.contains(sessionToken));
        // Cleared because the singleton would otherwise keep this listener for later tests.
        myGames.setOnSubscriptionListener(null);
    }

    // The subscription state comes from the backend's exist_profile for the user.
    @Test
    public void isSubscribedAsksTheBackendForTheUser() throws Exception {
        AtomicReference<MRGSError> notLogged = new AtomicReference<>();
        // Without a session the check fails with NOT_LOGGED_IN before asking the backend.
        myGames.isSubscribed((s, e) -> notLogged.set(e));
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, await(notLogged::get).getErrorCode());

        loginWith("mg-access-42", "mg-refresh-42", 3600);
        AtomicReference<Boolean> subscribed = new AtomicReference<>();
        myGames.isSubscribed((s, e) -> subscribed.set(s));
        // The same call gives true for one login and false for the next, so the answer depends on
        // the logged-in user.
        assertTrue(await(subscribed::get));

        loginWith("mg-access-43", "mg-refresh-43", 3600);
        AtomicReference<Boolean> other = new AtomicReference<>();
        myGames.isSubscribed((s, e) -> other.set(s));
        assertFalse(await(other::get));
    }

    // The hub opens the backend's hub page with a query signed by the md5 of the query, the
    // server key and the app secret.
    @Test
    public void hubOpensSignedHubPage() throws Exception {
        myGames.openHub();
        // The hub starts from the application context, not the test activity, so the application's
        // next started intent is read.
        Intent hub = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Uri url = hub.getData();
        assertTrue(url.toString().contains("pub/mygamesHub.php?"));
        assertEquals(AuthTestSupport.APP_ID, url.getQueryParameter("appId"));
        assertEquals("Android", url.getQueryParameter("platform"));
        assertNotNull(url.getQueryParameter("deviceId"));
        // The signed part is the encoded query up to "&hash=", since the hash itself is appended
        // last.
        String query = url.getEncodedQuery().substring(0, url.getEncodedQuery().indexOf("&hash="));
        // The digest input is the query, the value from show_encript_string(SERVER_ENCRYPT) and
        // the app secret, joined with "&".
        byte[] md5 = MessageDigest.getInstance("MD5").digest((query + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT)
                + "&" + AuthTestSupport.APP_SECRET).getBytes(StandardCharsets.UTF_8));
        // %032x pads with leading zeros, because BigInteger drops them and the hash is always 32
        // hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), url.getQueryParameter("hash"));
    }

    /**
     * Logs in through the WebView with the given tokens and no user fields, waiting only until
     * credentials arrive.
     */
    private void loginWith(String accessToken, String refreshToken, int expiresIn) throws Exception {
        AtomicReference<MRGSCredentials> credentials = new AtomicReference<>();
        myGames.login(activity, callback(credentials, new AtomicReference<>()));
        WebView webView = loginWebView();
        String state = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
        redirect(webView, "access_token=" + accessToken + "&refresh_token=" + refreshToken + "&expires_in=" + expiresIn
                + "&state=" + state);
        await(credentials::get);
    }

    private ActivityController<CustomTabMainActivity> openTab() throws Exception {
        Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
        // Unlike the Facebook test's helper, this one doesn't check which activity the intent
        // targets.
        return Robolectric.buildActivity(CustomTabMainActivity.class, intent).create();
    }

    private WebView loginWebView() throws Exception {
        // Returns null until a fragment with a view that is not being removed exists, so await
        // keeps waiting and a dialog that is closing is never picked.
        return await(() -> {
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
            return fragment == null || fragment.getView() == null || fragment.isRemoving() ? null
                    : (WebView) fragment.getView().findViewById(games.my.mrgs.authentication.R.id.webview);
        });
    }

    private static void redirect(WebView webView, String query) {
        String url = "games.my.mrgs://localhost/pub/mygamesloginsuccess.php?" + query;
        // True means the login client took the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Idling the main looper runs work the client posted, so callbacks have fired before the
        // caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static List<MRGSMap> credentialsForOtherModules() throws Exception {
        // The provider class is loaded by name and its declared constructor opened reflectively,
        // then used as a Provider of maps.
        Constructor<?> constructor = Class.forName("games.my.mrgs.authentication.internal.CredentialsProvider").getDeclaredConstructor();
        constructor.setAccessible(true);
        return ((Provider<List<MRGSMap>>) constructor.newInstance()).get();
    }

    private static void invoke(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        // The reflective call runs the bridge method, and the looper idle below lets any work it
        // posted finish.
        method.invoke(target);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MRGSLoginCallback callback(AtomicReference<MRGSCredentials> ok, AtomicReference<MRGSError> error) {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                ok.set(credentials);
            }

            @Override
            public void onError(MRGSError e) {
                error.set(e);
            }
        };
    }

    /**
     * Pairs with callback(): the test supplies one reference per outcome and awaits the one the
     * scenario expects.
     */
    private static MRGSAuthentication.UserCallback userCallback(AtomicReference<MRGSUser> ok, AtomicReference<MRGSError> error) {
        return new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                ok.set(user);
            }

            @Override
            public void onError(MRGSError e) {
                error.set(e);
            }
        };
    }
}
