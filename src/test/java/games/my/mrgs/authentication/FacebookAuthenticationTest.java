package games.my.mrgs.authentication;

import static games.my.mrgs.authentication.AuthTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.share.model.GameRequestContent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Facebook sign-in and game requests. The Facebook dialogs are the service's part: a test plays
 * them by handing their redirect to the Custom Tab activity, or by answering the cloud dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAuthenticationTest {

    private Activity activity;
    private String callbackUrl;

    @Before
    public void setUp() {
        AuthTestSupport.start();
        initFacebook(MRGSPlatform.ANDROID);
        activity = AuthTestSupport.activity();
        callbackUrl = "fbconnect://cct." + RuntimeEnvironment.getApplication().getPackageName();
        AuthTestSupport.installBrowser();
    }

    // Job 7 (mobile path): the login dialog carries the permissions and a state; a redirect with
    // another state fails, and a player who denies has cancelled.
    @Test
    public void mobileLoginRedirectIsCheckedAndDenialCancels() throws Exception {
        AtomicReference<MRGSError> error = new AtomicReference<>();
        MRGSFacebook.getInstance().login(activity, null, login(error));
        ActivityController<CustomTabMainActivity> tab = openTab();
        Uri dialog = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData();
        assertEquals("m.facebook.com", dialog.getHost());
        assertEquals("token", dialog.getQueryParameter("response_type"));
        String state = dialog.getQueryParameter("state");

        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl + "#access_token=T&expires_in=3600&state=other")));
        assertTrue(await(error::get).getErrorText().contains("does not match"));

        AtomicReference<MRGSError> cancel = new AtomicReference<>();
        MRGSFacebook.getInstance().login(activity, Collections.singletonList("email"), login(cancel));
        tab = openTab();
        dialog = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData();
        assertTrue(dialog.getQueryParameter("scope").contains("email"));
        state = dialog.getQueryParameter("state");
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl
                + "?error=access_denied&error_code=200&error_reason=user_denied&state=" + state)));
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, await(cancel::get).getErrorCode());
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }

    // Job 9 (mobile path): the request dialog gets title and message in their places, and the
    // redirect's recipients come back.
    @Test
    public void mobileGameRequestGivesRecipients() throws Exception {
        AtomicReference<List<String>> ids = new AtomicReference<>();
        MRGSFacebook.getInstance().sendGameRequest("Join me", "Invite", false, Arrays.asList("u1", "u2"), request(ids));
        ActivityController<CustomTabMainActivity> tab = openTab();
        Uri dialog = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getData();
        assertEquals("/dialog/apprequests", dialog.getPath());
        assertEquals("Invite", dialog.getQueryParameter("title"));
        assertEquals("Join me", dialog.getQueryParameter("message"));
        assertEquals("u1,u2", dialog.getQueryParameter("to"));

        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl + "?request=9&to[0]=u1&to[1]=u2")));
        assertEquals(Arrays.asList("u1", "u2"), await(ids::get));
    }

    // Job 7 and 9 (cloud path): outside the cloud the login fails after its tries; the game
    // request dialog's answer reaches the caller.
    @Test
    public void cloudGameRequestAnswerReachesTheCaller() throws Exception {
        initFacebook(MRGSPlatform.FACEBOOK_CLOUD);
        try {
            AtomicReference<MRGSError> error = new AtomicReference<>();
            MRGSFacebook.getInstance().login(activity, login(error));
            assertNotNull(await(error::get));

            AtomicReference<List<String>> ids = new AtomicReference<>();
            MRGSFacebook.getInstance().sendGameRequest("Join me", "Invite", true, Collections.singletonList("u7"), request(ids));
            GameRequestDialog dialog = GameRequestDialog.getShown();
            assertEquals("Invite", dialog.getContent().getTitle());
            assertEquals("Join me", dialog.getContent().getMessage());
            assertEquals(GameRequestContent.Filters.APP_NON_USERS, dialog.getContent().getFilters());

            dialog.answer("req-1", Collections.singletonList("u7"));
            assertEquals(Collections.singletonList("u7"), await(ids::get));
        } finally {
            initFacebook(MRGSPlatform.ANDROID);
        }
    }

    private ActivityController<CustomTabMainActivity> openTab() throws Exception {
        Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(CustomTabMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CustomTabMainActivity.class, intent).create();
    }

    /** The Facebook module started as the SDK starts it, for the given platform. */
    private static void initFacebook(MRGSPlatform platform) {
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params = new HashMap<>();
        params.put(MRGSFacebookAuthParams.class, MRGSFacebookAuthParams.init("1234567890"));
        AuthTestSupport.startModule(MRGSModules.AUTHENTICATION_FB.fullName(),
                MRGServiceParams.init(AuthTestSupport.APP_ID, "secret", platform), params);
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
                ids.set(Collections.singletonList("error: " + error.getErrorText()));
            }
        };
    }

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
