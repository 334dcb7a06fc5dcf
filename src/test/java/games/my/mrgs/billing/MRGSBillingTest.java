/*
 * Drives the Android billing path from start to finish. setUp resets the static BillingClient,
 * registers three products and starts the SDK for ANDROID. Each test then calls MRGSBilling and
 * waits on what the Recorder delegate collected. Store and bank outcomes (the next purchase state,
 * whether the bank accepts) must be arranged before buyItem, because the flow reads them as it
 * runs. Receipts posted to the bank are read back in posting order through receipt(), and
 * BillingClient.getRequests() logs every store call, so tests can check both the order of calls
 * and that a call never happened.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static games.my.mrgs.billing.StoreTests.receipt;
import static java.util.Collections.synchronizedList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The billing module as a game uses it on Android: the SDK started as a game starts it, then driven
 * through MRGSBilling against the Play Billing stand-in, with the receipts checked by the stand-in's bank.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {

    /**
     * JUnit builds a new test object for each test, so every test starts with a fresh Recorder and
     * empty lists.
     */
    private final Recorder delegate = new Recorder();
    private MRGSBilling billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // BillingClient keeps its catalogue and request log in static state, so it is cleared
        // first; otherwise requests from earlier tests would show up in getRequests().
        BillingClient.reset();
        // Prices are given as display text and as micros, a million per unit: $0.99 becomes 0.99 ×
        // 1,000,000 = 990000, which getPriceMicros later returns as a string.
        BillingClient.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", "$0.99", 990000, "USD");
        BillingClient.addProduct("vip", BillingClient.ProductType.SUBS, "VIP", "$4.99", 4990000, "USD");
        BillingClient.addProduct("vip_plus", BillingClient.ProductType.SUBS, "VIP+", "$9.99", 9990000, "USD");
        // Starts the SDK for ANDROID and returns the activity that the availability and store-page
        // tests use.
        activity = StoreTests.start(MRGSPlatform.ANDROID, null);
        billing = MRGSBilling.getInstance();
        // The delegate is set on the singleton each time, so callbacks from this test's calls land
        // in this test's Recorder.
        billing.setDelegate(delegate);
    }

    // The catalogue splits into loaded and invalid skus, and the loaded ones are kept.
    @Test
    public void productsLoadWithValidAndInvalidSkus() throws Exception {
        loadProducts();

        MRGSBillingEntities.MRGSBankProductsResponse response = delegate.products.get(0);
        // Of the four skus requested, only "missing" has no store product: 4 − 3 = 1 invalid and 3
        // valid.
        assertEquals(1, response.getInvalidItems().size());
        assertEquals("missing", response.getInvalidItems().get(0));
        assertEquals(3, response.getValidItems().size());
        assertEquals("$0.99", billing.getProductInfo("gems").getPrice());
        assertEquals("990000", billing.getProductInfo("gems").getPriceMicros());
        // Invalid skus are not kept, so the lookup gives null rather than an empty product.
        assertNull(billing.getProductInfo("missing"));
        assertEquals(3, billing.getLoadedProducts().size());
    }

    // An unloaded sku fails first; an unpaid store flow ends cancelled with the payload.
    @Test
    public void unpaidPurchaseIsCancelledAndUnknownSkuFails() throws Exception {
        loadProducts();

        // This sku was never loaded, so the purchase ends in onReceiveFailedPurchase with code 3.
        billing.buyItem("unknown");
        MRGSBillingEntities.MRGSBankPurchaseResult failed = await(() -> first(delegate.failed));
        assertEquals(3, failed.getError().getErrorCode());

        // No purchase state was set, so the store answers the flow as unpaid, and the cancellation
        // carries the payload back.
        billing.buyItem("gems", "payload-1");
        MRGSBillingEntities.MRGSBankPurchaseResult cancelled = await(() -> first(delegate.cancelled));
        assertEquals("gems", cancelled.getProductId());
        assertEquals("payload-1", cancelled.getDeveloperPayload());
        // The store was still asked to launch the flow; the cancellation comes from the store's
        // answer, not from a local check.
        assertTrue(BillingClient.getRequests().contains("launchBillingFlow:gems"));
        assertTrue(delegate.succeeded.isEmpty());
    }

    // A paid purchase is checked by the bank, consumed, and reported with the bank's data.
    @Test
    public void paidPurchaseIsValidatedConsumedAndReported() throws Exception {
        loadProducts();
        // Makes the next launched flow return a purchased item; it must be set before buyItem.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        // Without this the bank refuses receipts, which rejectedReceiptFailsThePurchase relies on.
        StoreTests.bankAccepts();

        billing.buyItem("gems", "payload-2");

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        JSONObject post = receipt();
        assertEquals("gems", post.get("transactionIdentifier"));
        assertEquals("payload-2", post.get("developerPayload"));
        assertEquals("google", post.get("billing"));
        assertEquals("user-1", post.get("userId"));
        // The order id comes from BillingClient in the "GPA." form and must reach the result
        // unchanged.
        assertTrue(post.getString("transactionId").startsWith("GPA."));
        assertEquals("gems", result.getProductId());
        assertEquals(post.get("transactionId"), result.getTransaction().getTransactionId());
        assertEquals("payload-2", result.getDeveloperPayload());
        // Doubles are compared within 1e-9; 0.99 matches the gems price of 990000 micros divided
        // by a million.
        assertEquals(0.99, result.getTransaction().getUsd(), 1e-9);
        // Consumption follows a successful validation; the logged consume request carries more
        // after its prefix, so only the prefix is matched.
        assertTrue(BillingClient.getRequests().stream().anyMatch(r -> r.startsWith("consume:")));
    }

    // The bank's errorText (the stand-in's own refusal) turns into a failed purchase.
    @Test
    public void rejectedReceiptFailsThePurchase() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);

        billing.buyItem("gems");

        // bankAccepts was not called, so the bank answers with errorText, which is reported as
        // ValidationFailed_PurchaseIsInvalid.
        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.failed));
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, result.getError().getErrorCode());
        assertTrue(result.getError().getErrorText().contains("validates no receipts"));
        // A refused receipt leaves the purchase unconsumed, so the store still holds it.
        assertFalse(BillingClient.getRequests().stream().anyMatch(r -> r.startsWith("consume:")));
    }

    // Buying with an old subscription id replaces the owned subscription.
    @Test
    public void subscriptionChangeReplacesTheOldOne() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        // vip is bought first so that the store holds an owned subscription for the change below.
        billing.buyItem("vip");
        // The bank refuses it (the stand-in's own answer), so it stays owned and unacknowledged.
        await(() -> first(delegate.failed));

        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest("vip_plus");
        // Naming the old subscription makes the flow replace vip rather than buy vip_plus
        // alongside it.
        request.setOldSubscriptionId("vip");
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem(request);

        // Waits for a second failure, the vip_plus validation; the first entry belongs to vip.
        await(() -> delegate.failed.size() > 1 ? Boolean.TRUE : null);
        // Each receipt() call gives the next posted receipt: vip's first, then vip_plus's.
        assertEquals("vip", receipt().get("transactionIdentifier"));
        assertEquals("vip_plus", receipt().get("transactionIdentifier"));
        List<String> asked = BillingClient.getRequests();
        // Owned subscriptions are queried before the replacing flow launches, since the change
        // needs the old purchase.
        assertTrue(asked.indexOf("queryPurchases:subs") < asked.indexOf("launchBillingFlow:vip_plus"));
    }

    // Restore sends each unfinished purchase to the bank and reports completion.
    @Test
    public void restoreValidatesUnfinishedPurchasesThenCompletes() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        // The bank is unreachable for this purchase, so it stays paid but unvalidated and
        // unconsumed.
        StoreTests.bankFails();
        billing.buyItem("gems");
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, await(() -> first(delegate.failed)).getError().getErrorCode());
        // The bank accepts again before restore, so the resent receipt validates.
        StoreTests.bankAccepts();

        billing.restoreTransaction();

        // Completion is signalled by a flag rather than a list entry, so await polls until the
        // flag turns true.
        await(() -> delegate.restoreCompleted ? Boolean.TRUE : null);
        assertEquals("gems", first(delegate.succeeded).getProductId());
        // The first receipt is the failed attempt's and the second is the one restore resent;
        // equal transactionIds show the same purchase was sent again.
        String unvalidated = receipt().getString("transactionId");
        assertEquals(unvalidated, receipt().getString("transactionId"));
    }

    // Notifying the bank of a delivered item sends BankFinishReceipt.
    @Test
    public void consumeNoticeSendsBankFinishReceipt() throws Exception {
        // No products are loaded first; the notice goes to the server on its own.
        billing.notifyMRGSAboutConsume("gems", "GPA.1");

        // sent finds the posted request by its action name.
        JSONObject post = await(() -> StoreTests.sent("BankFinishReceipt"));
        assertEquals("gems", post.get("transactionIdentifier"));
        assertEquals("GPA.1", post.get("transactionId"));
    }

    // Billing is available once the store connects, in both forms.
    @Test
    public void billingIsAvailableInBothForms() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The callback fills the reference once the store connects; await polls until it is
        // non-null.
        billing.isBillingAvailable(activity, available::set);
        assertTrue(await(available::get));
        // Once the async answer is in, the synchronous form reports the same connected state.
        assertTrue(billing.isBillingAvailable(activity));
    }

    // The country code comes from the store's billing config.
    @Test
    public void countryCodeComesFromBillingConfig() throws Exception {
        // The config must be set before getCountryCode, which reads the country from the store.
        BillingClient.setBillingConfig(new BillingConfig("DE"));
        AtomicReference<String> code = new AtomicReference<>();

        billing.getCountryCode(code::set);

        assertEquals("DE", await(code::get));
    }

    // Redeeming a code and managing subscriptions: both open the store's pages.
    @Test
    public void redeemAndSubscriptionManagerOpenStorePages() {
        billing.redeemPromoCode("CODE1");
        // getNextStartedActivity returns intents in start order, so the redeem intent is read
        // before the manager is opened.
        Intent redeem = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/redeem?code=CODE1", redeem.getDataString());

        billing.openSubscriptionManager(activity);
        Intent manager = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manager.getAction());
        // Only the prefix is checked, because the package name follows it.
        assertTrue(manager.getDataString().startsWith("https://play.google.com/store/account/subscriptions?package="));
    }

    // Each platform gets its store's billing, and the integration check is told.
    @Test
    public void billingNamesFollowThePlatform() {
        // The running singleton was started for ANDROID, so it reports the Play name.
        assertEquals("google", billing.getBillingName());
        assertEquals("google", name(MRGSPlatform.ANDROID));
        assertEquals("amazon", name(MRGSPlatform.AMAZON));
        assertEquals("huawei", name(MRGSPlatform.HUAWEI));
        assertEquals("onestore", name(MRGSPlatform.ONESTORE));
        assertEquals("facebook-cloud", name(MRGSPlatform.FACEBOOK_CLOUD));
        // The web shop has its own singleton and does not go through the factory's platform
        // choice.
        assertEquals("my-games", MRGSMyGamesBilling.getInstance().getBillingName());

        CheckIntegrationRequest request = CheckIntegrationRequest.createRequest("Android");
        // The module adds its flag to the integration request while intercepting it.
        new MRGSBillingModule().onInterceptRequest(request);
        // The flag is stored as the integer 1 inside the request's POST map.
        assertEquals(1, ((MRGSMap) request.build().get("POST")).get("is_using_mrgs_bank"));
    }

    /**
     * Blocks until the products response arrives, so getProductInfo can answer before buyItem
     * runs.
     */
    private void loadProducts() throws Exception {
        billing.requestProductsInfo(request());
        await(() -> first(delegate.products));
    }

    /**
     * Mixes "cons" and "subs" types with one sku the store lacks, which gives the 3/1 split
     * checked above.
     */
    private static MRGSBillingEntities.MRGSBankProductsRequest request() {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        request.add("missing", "cons");
        request.add("vip", "subs");
        request.add("vip_plus", "subs");
        return request;
    }

    /**
     * Builds a billing object for the given platform through the factory, without restarting the
     * SDK, only to read its name.
     */
    private static String name(MRGSPlatform platform) {
        return BillingFactory.createBilling(RuntimeEnvironment.getApplication(),
                MRGServiceParams.init("100", "secret", platform), null, false).getBillingName();
    }

    /** The app id that MRGService.service sets from the params (MRGSMyGamesBillingTest's setup). */
    static void setAppId(String appId) throws Exception {
        // getDeclaredMethod finds only methods declared on the concrete class, not inherited ones,
        // and setAccessible lets a non-public method be called.
        Method setter = MRGSApplication.getInstance().getClass().getDeclaredMethod("setAppId", String.class);
        setter.setAccessible(true);
        setter.invoke(MRGSApplication.getInstance(), appId);
    }

    /**
     * Collects each delegate callback into its own list so tests can await and inspect them;
     * MRGSMyGamesBillingTest, OneStoreStoreTest and SamsungStoreTest reuse it.
     */
    static final class Recorder implements MRGSBillingDelegate {
        // The bank's answers reach the delegate on the transport's thread.
        final List<MRGSBillingEntities.MRGSBankProductsResponse> products = synchronizedList(new ArrayList<>());
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> succeeded = synchronizedList(new ArrayList<>());
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> failed = synchronizedList(new ArrayList<>());
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> cancelled = synchronizedList(new ArrayList<>());
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> pending = synchronizedList(new ArrayList<>());
        /**
         * Volatile, so the test thread that polls this flag sees the write made on the callback
         * thread.
         */
        volatile boolean restoreCompleted;

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            // No test expects a products error, so one throws AssertionError instead of being
            // recorded.
            fail("products error: " + response.getError());
        }

        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            products.add(response);
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult transaction) {
            succeeded.add(transaction);
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult transaction) {
            failed.add(transaction);
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            cancelled.add(purchaseResult);
        }

        @Override
        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            pending.add(purchaseResult);
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            restoreCompleted = true;
        }
    }
}
