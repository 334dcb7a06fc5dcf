/*
 * Drives the COPPA flow through its web page as the page itself would. Each test waits for the
 * MRGSCoppaDialog fragment, reads the HTML last loaded into its WebView and taps by handing
 * about:blank URLs with action or parentEmail parameters to the WebView client. Alerts are read
 * and dismissed, server requests are awaited, and ConsentApi records the parent's answer on the
 * server. The callback's result and error land in two AtomicReferences, which the tests read once
 * the flow has ended.
 */
package games.my.mrgs.coppa;

import static games.my.mrgs.gdpr.ConsentTestSupport.await;
import static games.my.mrgs.gdpr.ConsentTestSupport.awaitRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.ConsentTestSupport;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRShowParams;
import games.my.mrgs.gdpr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;
import stub.backend.ConsentApi;

/**
 * The COPPA job: the age question, the parent's email, the check of the parent's
 * answer and the restriction, from the pages' own actions. App 1001 is made for children, so the
 * stand-in's compliance info puts every user under COPPA.
 */
@RunWith(RobolectricTestRunner.class)
public class COPPAJobsTest {
    private BackendServer server;
    private Activity activity;
    /**
     * Set by the flow's callback; stays null while the flow is still open.
     */
    private final AtomicReference<MRGSCOPPAShowResult> result = new AtomicReference<>();
    private final AtomicReference<MRGSError> error = new AtomicReference<>();

    @Before
    public void setUp() {
        server = ConsentTestSupport.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSGDPR.getInstance().resetModule(activity);
    }

    private WebView showFlow() throws Exception {
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (r, e) -> {
            result.set(r);
            error.set(e);
        });
        return coppaPage();
    }

    private WebView coppaPage() throws Exception {
        // Two waits: the fragment is added first, and its view, holding the WebView, exists only
        // after that.
        DialogFragment dialog = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSCoppaDialog"));
        return await(() -> dialog.getView() == null ? null : (WebView) dialog.getView().findViewById(R.id.web_view));
    }

    private static String page(WebView webView) {
        // The pages are loaded as data with a base URL, so the last such load is the page on
        // screen.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static void tap(WebView webView, String url) {
        // Calls the client directly, as a link in the page would; this is how the page hands its
        // actions to the SDK.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static String alert() throws Exception {
        // Only a dialog still showing counts, so after dismiss() below the next call waits for a
        // new alert.
        AlertDialog alert = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() ? latest : null;
        });
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    // The flow comes before the agreement when the game enables it; an adult goes on to the agreement.
    @Test
    public void overAgedUserGoesOnToTheAgreement() throws Exception {
        MRGSGDPRShowParams params = new MRGSGDPRShowParams();
        params.setAutomaticCOPPAFlowEnabled(true);
        // No callback of the test is passed here, so result stays null until
        // showFlowExpectingNoPage.
        MRGSGDPR.getInstance().showAgreement(activity, params, null);
        WebView birthday = coppaPage();
        assertTrue(page(birthday).contains("Are you 13 years old or older?"));

        // Answering overAged leads on to the agreement dialog, tagged MRGSGDPR.
        tap(birthday, "about:blank?action=overAged");
        assertNotNull(await(() -> activity.getFragmentManager().findFragmentByTag("MRGSGDPR")));
        assertEquals(MRGSCOPPAUserUnderage.FALSE, MRGSCOPPA.getInstance().isUnderage(activity));

        // The answer is kept: the next flow ends at once.
        showFlowExpectingNoPage();
        assertEquals(MRGSCOPPAShowResult.Reason.OVER_AGED, result.get().getReason());
    }

    private void showFlowExpectingNoPage() throws Exception {
        // Only the result is kept; await returns as soon as the callback has run.
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (r, e) -> result.set(r));
        await(result::get);
    }

    // A child's parent is asked by email; the flow ends once the parent has confirmed.
    @Test
    public void parentConfirmsByEmail() throws Exception {
        WebView webView = showFlow();
        tap(webView, "about:blank?action=underAged");
        assertTrue(page(webView).contains("Your parent's email"));
        assertEquals(MRGSCOPPAUserUnderage.TRUE, MRGSCOPPA.getInstance().isUnderage(activity));

        // A value that isn't an email is refused with an alert, and the page stays.
        tap(webView, "about:blank?parentEmail=not-an-email");
        assertEquals("Invalid email format.", alert());

        // %40 is the URL-encoded @, which the check page shows decoded.
        tap(webView, "about:blank?parentEmail=parent%40example.com");
        // The check page names the address (the email page only shows it as its input's example).
        await(() -> page(webView).contains("<b>parent@example.com</b>") ? true : null);
        // The pattern allows a trailing slash on the path; the body must carry the address.
        awaitRequest(r -> r.path.matches("api/1001/email/create/?") && r.body.contains("parent@example.com"));

        // A second email straight away is refused by the cooldown.
        tap(webView, "about:blank?action=sendEmailAgain");
        assertTrue(alert().startsWith("Request limit exceeded"));

        // Not answered yet.
        tap(webView, "about:blank?action=checkConfirm");
        // Before the parent answers, checking ends in this alert and leaves the callback uncalled.
        assertEquals("Failed to check parent/guardian consent. Try again later.", alert());
        assertNull(result.get());

        // Records the parent's consent on the server, so the next check succeeds.
        ConsentApi.parentAnswers(server, "parent@example.com", true);
        tap(webView, "about:blank?action=checkConfirm");
        assertEquals(MRGSCOPPAShowResult.Reason.PARENT_CONFIRMED, await(result::get).getReason());
        assertNull(error.get());
        // Parent confirmation doesn't change the age answer: the user is still underage.
        assertEquals(MRGSCOPPAUserUnderage.TRUE, MRGSCOPPA.getInstance().isUnderage(activity));
    }

    // A parent's refusal restricts the child; the restrict page only leads back to the age question.
    @Test
    public void refusedParentRestrictsTheChild() throws Exception {
        WebView webView = showFlow();
        tap(webView, "about:blank?action=underAged");
        tap(webView, "about:blank?parentEmail=guardian%40example.com");
        await(() -> page(webView).contains("guardian@example.com") ? true : null);

        ConsentApi.parentAnswers(server, "guardian@example.com", false);
        tap(webView, "about:blank?action=checkConfirm");
        await(() -> page(webView).contains("You cannot play this game") ? true : null);
        // A refusal doesn't end the flow: the callback isn't called.
        assertNull(result.get());

        tap(webView, "about:blank?action=back");
        // The restrict page's back action returns to the first page, the age question.
        assertTrue(page(webView).contains("Are you 13 years old or older?"));
    }
}
