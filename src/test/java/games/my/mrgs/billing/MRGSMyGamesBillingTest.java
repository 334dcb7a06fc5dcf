/*
 * Runs the web-shop billing against a local BackendServer. The first setUp starts the server and
 * the SDK once; later setUps only re-initialise the billing module in the new application
 * Robolectric provides for each test. A purchase starts MyGamesBillingActivity with an intent. The
 * test builds that activity from the intent, finds its WebView and checks the URL it loaded, then
 * plays the page's part through the JavaScript interface and the WebViewClient, and waits for the
 * Recorder to receive the outcome. Promo-code checks go to the server, which records each request.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;

/**
 * The web shop ("my-games") as a game uses it: products come from the SDK's server, the purchase
 * runs on the payment page, and its outcome comes back to the delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesBillingTest {

    /**
     * Static, so it outlives each test instance; it is started on the first setUp and closed after
     * the class.
     */
    private static BackendServer server;
    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private MRGSMyGamesBilling billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets a new application, so the app context and the lifecycle watcher are
        // pointed at it before anything else runs.
        MRGServiceImpl.setAppContext(app);
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        MRGServiceParams params = MRGServiceParams.init("1001", "secret", MRGSPlatform.ANDROID);
        if (server == null) {
            // The SDK starts once, as a game starts it, with the example app of stubs/server/data/apps.json.
            server = BackendServer.start();
            MRGService.getInstance().setHost(server.host());
            MRGService.service(app, params, null);
        } else {
            // Robolectric gives each test a new application without the receivers of the last one: the module
            // starts again in it, as in a new process, so that the payment page's broadcast reaches it.
            new MRGSBillingModule().init(MRGService.getInstance(), params, new HashMap<>(), new HashMap<>());
        }
        // The user id set here appears as userId in the payment page's URL.
        MRGSUsers.getInstance().setUserId("user-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = MRGSMyGamesBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.close();
            // Reset to null so that a later start in the same JVM would begin with a fresh server.
            server = null;
        }
    }

    // Products come from the server, the payment page's result reaches the delegate as a
    // successful purchase.
    @Test
    public void webShopLoadsProductsAndBuysThroughThePaymentPage() throws Exception {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("crystals", "cons");
        request.add("unknown", "cons");
        // crystals exists on the server's example app and unknown does not, so unknown comes back
        // invalid.
        billing.requestProductsInfo(request);

        MRGSBillingEntities.MRGSBankProductsResponse products = await(() -> first(delegate.products));
        assertEquals("crystals", products.getValidItems().get(0).getSku());
        assertEquals("unknown", products.getInvalidItems().get(0));
        assertEquals("$0.29", billing.getProductInfo("crystals").getPrice());
        // $0.29 as micros: 0.29 × 1,000,000 = 290000.
        assertEquals("290000", billing.getProductInfo("crystals").getPriceMicros());

        billing.buyItem("crystals", "payload-7");
        // The purchase starts the payment activity; await polls until the intent appears.
        Intent page = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(MyGamesBillingActivity.class.getName(), page.getComponent().getClassName());

        // Robolectric does not launch started activities, so the test builds the payment activity
        // from the captured intent.
        MyGamesBillingActivity payment = Robolectric.buildActivity(MyGamesBillingActivity.class, page).setup().get();
        WebView webView = findWebView(payment);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("shop.example", loaded.getHost());
        assertEquals("crystals", loaded.getQueryParameter("item"));
        assertEquals("user-1", loaded.getQueryParameter("userId"));
        assertEquals("payload-7", loaded.getQueryParameter("developerPayload"));
        // Only the presence of hash is checked, not its value.
        assertNotNull(loaded.getQueryParameter("hash"));

        // The page reaches the app through the interface registered as mrgsBilling; the test calls
        // it the way the page's script would.
        Object page2app = shadowOf(webView).getJavascriptInterface("mrgsBilling");
        Method onResult = page2app.getClass().getMethod("onPurchaseResult", String.class);
        // setAccessible allows the reflective call even when the interface's class is not public.
        onResult.setAccessible(true);
        // A successfulPurchase status with orderId order-1; the order id becomes the transaction
        // id checked below.
        onResult.invoke(page2app, "{\"status\":\"successfulPurchase\",\"orderId\":\"order-1\"}");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client takes over this navigation (returns true) instead of letting the WebView load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://billing.example/pub/400.html"));

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        assertEquals("crystals", result.getProductId());
        assertEquals("order-1", result.getTransaction().getTransactionId());
        assertEquals("payload-7", result.getDeveloperPayload());
        // Once the result is delivered, the payment activity finishes itself.
        assertTrue(payment.isFinishing());
    }

    // Leaving the payment page cancels the purchase.
    @Test
    public void leavingThePaymentPageCancels() throws Exception {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("crystals", "cons");
        billing.requestProductsInfo(request);
        await(() -> first(delegate.products));
        billing.buyItem("crystals");
        Intent page = await(() -> shadowOf(activity).getNextStartedActivity());

        MyGamesBillingActivity payment = Robolectric.buildActivity(MyGamesBillingActivity.class, page).setup().get();
        // Pressing back leaves the page without a result, which is reported as a cancellation.
        payment.onBackPressed();

        assertEquals("crystals", await(() -> first(delegate.cancelled)).getProductId());
        assertTrue(delegate.succeeded.isEmpty());
    }

    // The promo code is checked by the server.
    @Test
    public void promoCodeIsCheckedByTheServer() throws Exception {
        AtomicReference<Boolean> valid = new AtomicReference<>();
        AtomicReference<Boolean> invalid = new AtomicReference<>();
        // Each check makes its own server call; the callbacks keep only isValid and ignore the
        // error.
        billing.checkPromoCode("SPRING-77", (isValid, error) -> valid.set(isValid));
        billing.checkPromoCode("WINTER", (isValid, error) -> invalid.set(isValid));

        assertTrue(await(valid::get));
        assertFalse(await(invalid::get));
        // Both codes reached the server, so no answer was reused.
        assertEquals(2, server.requests("promocode/check").size());
    }

    /**
     * Treats the content view's first child as the WebView; the cast fails if the activity placed
     * something else there first.
     */
    private static WebView findWebView(Activity activity) {
        android.view.View content = activity.findViewById(android.R.id.content);
        if (content instanceof android.view.ViewGroup && ((android.view.ViewGroup) content).getChildCount() > 0) {
            return (WebView) ((android.view.ViewGroup) content).getChildAt(0);
        }
        // fail throws, so the null return is never reached.
        fail("no web view");
        return null;
    }
}
