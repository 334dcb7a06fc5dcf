/*
 * Exercises the GDPR module through its public calls against the local backend: the compliance
 * fetch at setup, the show reasons, the agreement dialog and its page, acceptance without UI,
 * reset, and the link page. Each test starts the SDK with GDPR set up and builds a game activity.
 * shouldShow turns the callback into a polled result, and acceptedEarlier writes preferences as an
 * earlier run would have left them. Results that arrive later are polled with await, and
 * server-side effects are checked with awaitRequest.
 */
package games.my.mrgs.gdpr;

import static games.my.mrgs.gdpr.ConsentTestSupport.AGREEMENT_VERSION;
import static games.my.mrgs.gdpr.ConsentTestSupport.APP_ID;
import static games.my.mrgs.gdpr.ConsentTestSupport.await;
import static games.my.mrgs.gdpr.ConsentTestSupport.awaitRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;
import stub.backend.CoreApi;

/** The GDPR jobs, through the calls a game makes, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class GDPRJobsTest {
    /**
     * The game's activity, built fresh for each test and passed to every GDPR call that needs one.
     */
    private Activity activity;

    @Before
    public void setUp() {
        ConsentTestSupport.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Only the reason is polled, because the agreement is null for NONE and await treats null as
     * not ready; the agreement is set before the reason in the same callback, so it is in place
     * once the reason is seen.
     */
    private MRGSGDPRShowReason shouldShow(AtomicReference<MRGSGDPRAgreement> agreement) throws Exception {
        AtomicReference<MRGSGDPRShowReason> reason = new AtomicReference<>();
        MRGSGDPR.getInstance().shouldShowAgreement(activity, (r, a) -> {
            agreement.set(a);
            reason.set(r);
        });
        return await(reason::get);
    }

    /** A user who accepted an older agreement, of the given publisher, in an earlier run. */
    private void acceptedEarlier(String publisher) {
        // The stored version is 100 below the server's; commit writes synchronously, so the next
        // shouldShow already sees these values.
        activity.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit()
                .putInt("version", AGREEMENT_VERSION - 100).putString("publisher", publisher).commit();
    }

    // Setup asks the server for the project's compliance info, which then describes the agreement.
    @Test
    public void setupFetchesComplianceInfo() throws Exception {
        // The fetch that setup started is found among the server's requests, and its appId
        // parameter must equal APP_ID.
        BackendServer.Request request = awaitRequest(r -> r.path.equals("pub/projectComplianceInfo.php"));
        assertEquals(APP_ID, CoreApi.query(request.query).get("appId"));

        AtomicReference<MRGSGDPRAgreement> agreement = new AtomicReference<>();
        // Called only to obtain the agreement built from the fetched info; the reason is not
        // checked here.
        shouldShow(agreement);
        assertEquals(AGREEMENT_VERSION, agreement.get().getVersion());
        assertEquals("Example Games Ltd", agreement.get().getPublisher());
        assertEquals(MRGSGDPRRegulation.GDPR, agreement.get().getRegulation());
    }

    // The four reasons, from the user's earlier answers and the server's agreement.
    @Test
    public void shouldShowAgreementGivesEachReason() throws Exception {
        AtomicReference<MRGSGDPRAgreement> agreement = new AtomicReference<>();
        // With no stored answer the reason is INITIAL, and the agreement to show is passed along.
        assertEquals(MRGSGDPRShowReason.INITIAL, shouldShow(agreement));
        assertNotNull(agreement.get());

        acceptedEarlier("Example Games Ltd");
        // Same publisher but an older version gives VERSION_UPDATE.
        assertEquals(MRGSGDPRShowReason.VERSION_UPDATE, shouldShow(agreement));

        acceptedEarlier("");
        // The version is older here too, yet the reason is PUBLISHER_UPDATE, so a changed
        // publisher is reported ahead of a version change.
        assertEquals(MRGSGDPRShowReason.PUBLISHER_UPDATE, shouldShow(agreement));
        assertEquals("Example Games Ltd", agreement.get().getPublisher());

        // Accepting stores the current version and publisher, so nothing is left to show and no
        // agreement is passed.
        MRGSGDPR.getInstance().onAgreementAccepted(activity, true);
        assertEquals(MRGSGDPRShowReason.NONE, shouldShow(agreement));
        assertNull(agreement.get());
    }

    // The dialog shows the asset page, localized and with the project's links; the page's answer accepts it.
    @Test
    public void showAgreementIsAcceptedByThePage() throws Exception {
        AtomicReference<MRGSGDRPShowResult> result = new AtomicReference<>();
        AtomicReference<MRGSError> error = new AtomicReference<>();
        MRGSGDPR.getInstance().showAgreement(activity, (r, e) -> {
            result.set(r);
            error.set(e);
        });
        // The dialog is looked up by its "MRGSGDPR" tag until it has been added; its web view is
        // the first child of the root view.
        DialogFragment dialog = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSGDPR"));
        WebView webView = (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
        // The page is loaded with loadDataWithBaseURL, so its HTML is read from the last data the
        // shadow recorded.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Terms and privacy"));
        assertTrue(page.contains("terms.php?appId=" + APP_ID));
        // Opening the dialog sends the mrgsgdprOpen action to gdpr.php.
        awaitRequest(r -> r.path.equals("pub/gdpr.php") && r.query.contains("action=mrgsgdprOpen"));

        // The page answers by loading a URL whose query has both checkboxes set; the result below
        // reports the agreement accepted with advertising accepted.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "about:blank?checkboxAgree=1&checkboxContact=1");
        // Running the main looper lets the work posted by the answer run before the result is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(result::get);
        assertNull(error.get());
        assertEquals(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, result.get().getReason());
        assertEquals(AGREEMENT_VERSION, result.get().getAcceptedAgreement().getVersion());
        assertTrue(result.get().getAcceptedAgreement().isAdvertisingAccepted());
        // The trailing "&" matches the acceptance action only, not mrgsgdprOpen.
        awaitRequest(r -> r.path.equals("pub/gdpr.php") && r.query.contains("action=mrgsgdpr&"));
    }

    // No update: an agreement accepted already is reported without a dialog.
    @Test
    public void showAgreementWithNothingNewShowsNoDialog() throws Exception {
        // Accepting first, with advertising refused, leaves no update, so showAgreement reports
        // that without adding a dialog and keeps the stored refusal.
        MRGSGDPR.getInstance().onAgreementAccepted(activity, false);
        AtomicReference<MRGSGDRPShowResult> result = new AtomicReference<>();
        MRGSGDPR.getInstance().showAgreement(activity, (r, e) -> result.set(r));
        assertEquals(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES, await(result::get).getReason());
        assertNull(activity.getFragmentManager().findFragmentByTag("MRGSGDPR"));
        assertFalse(MRGSGDPR.getInstance().getAcceptedAgreement(activity).isAdvertisingAccepted());
    }

    // Error path: a page left with the back key is a refusal.
    @Test
    public void showAgreementLeftWithBackIsCanceled() throws Exception {
        AtomicReference<MRGSError> error = new AtomicReference<>();
        MRGSGDPR.getInstance().showAgreement(activity, (r, e) -> error.set(e));
        DialogFragment dialog = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSGDPR"));
        dialog.getDialog().onBackPressed();
        assertEquals("Canceled", await(error::get).getErrorText());
        // A refusal stores no acceptance.
        assertNull(MRGSGDPR.getInstance().getAcceptedAgreement(activity));
    }

    // An acceptance without UI, the state getters, and the reset.
    @Test
    public void acceptanceWithoutUiIsStoredAndReset() throws Exception {
        // The application context, with no activity, is enough for acceptance, the getters and
        // reset.
        Context context = RuntimeEnvironment.getApplication();
        assertNull(MRGSGDPR.getInstance().getAcceptedAgreement(context));
        MRGSGDPR.getInstance().onAgreementAccepted(context, true);

        MRGSGDPRAcceptedAgreement accepted = MRGSGDPR.getInstance().getAcceptedAgreement(context);
        assertEquals(AGREEMENT_VERSION, accepted.getVersion());
        assertEquals("Example Games Ltd", accepted.getPublisher());
        assertTrue(accepted.isAdvertisingAccepted());
        assertEquals(AGREEMENT_VERSION, MRGSGDPR.getInstance().getAgreedVersion(context));
        assertTrue(MRGSGDPR.getInstance().getSupportedLocalizations(context).contains("en"));
        // An acceptance made without UI is still sent to gdpr.php.
        awaitRequest(r -> r.path.equals("pub/gdpr.php") && r.query.contains("action=mrgsgdpr&"));

        // The reset removes the stored acceptance, so the getter returns null again.
        MRGSGDPR.getInstance().resetModule(context);
        assertNull(MRGSGDPR.getInstance().getAcceptedAgreement(context));
    }

    // A link opens in the SDK's own web page, with the title in its toolbar.
    @Test
    public void openLinkInWebViewShowsThePage() {
        // openLinkInWebView only records an intent for MRGSWebViewActivity, so the test builds
        // that activity from the intent.
        MRGSGDPR.getInstance().openLinkInWebView(activity, "Terms", "https://example.org/terms");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), intent.getComponent().getClassName());

        AppCompatActivity page = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        assertEquals("Terms", page.getSupportActionBar().getTitle().toString());
        WebView webView = page.findViewById(games.my.mrgs.gdpr.R.id.web_view);
        assertEquals("https://example.org/terms", shadowOf(webView).getLastLoadedUrl());
        // Back on the page finishes the activity.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
