package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.Purchase;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The billing module as a game uses it on Android: started the way the SDK starts it, then driven
 * through MRGSBilling against the Play Billing stand-in, with the bank's answers handed back the
 * way the transfer manager hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {

    private final Recorder delegate = new Recorder();
    private MRGSBillingModule module;
    private MRGSBilling billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(app);
        setAppId("100");
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        sendingBuffer().clear();
        BillingClient.reset();
        BillingClient.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", "$0.99", 990000, "USD");
        BillingClient.addProduct("vip", BillingClient.ProductType.SUBS, "VIP", "$4.99", 4990000, "USD");
        BillingClient.addProduct("vip_plus", BillingClient.ProductType.SUBS, "VIP+", "$9.99", 9990000, "USD");
        MRGSUsers.getInstance().setUserId("user-1");
        module = new MRGSBillingModule();
        assertTrue(module.init(MRGService.getInstance(), MRGServiceParams.init("100", "secret", MRGSPlatform.ANDROID),
                new HashMap<>(), new HashMap<>()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // Job 1: the catalogue splits into loaded and invalid skus, and the loaded ones are kept.
    @Test
    public void productsLoadWithValidAndInvalidSkus() throws Exception {
        loadProducts();

        MRGSBillingEntities.MRGSBankProductsResponse response = delegate.products.get(0);
        assertEquals(1, response.getInvalidItems().size());
        assertEquals("missing", response.getInvalidItems().get(0));
        assertEquals(3, response.getValidItems().size());
        assertEquals("$0.99", billing.getProductInfo("gems").getPrice());
        assertEquals("990000", billing.getProductInfo("gems").getPriceMicros());
        assertNull(billing.getProductInfo("missing"));
        assertEquals(3, billing.getLoadedProducts().size());
    }

    // Job 2: an unloaded sku fails first; an unpaid store flow ends cancelled with the payload.
    @Test
    public void unpaidPurchaseIsCancelledAndUnknownSkuFails() throws Exception {
        loadProducts();

        billing.buyItem("unknown");
        MRGSBillingEntities.MRGSBankPurchaseResult failed = await(() -> first(delegate.failed));
        assertEquals(3, failed.getError().getErrorCode());

        billing.buyItem("gems", "payload-1");
        MRGSBillingEntities.MRGSBankPurchaseResult cancelled = await(() -> first(delegate.cancelled));
        assertEquals("gems", cancelled.getProductId());
        assertEquals("payload-1", cancelled.getDeveloperPayload());
        assertTrue(BillingClient.getRequests().contains("launchBillingFlow:gems"));
        assertTrue(delegate.succeeded.isEmpty());
    }

    // Job 2: a paid purchase is checked by the bank, consumed, and reported with the bank's data.
    @Test
    public void paidPurchaseIsValidatedConsumedAndReported() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);

        billing.buyItem("gems", "payload-2");

        MRGSMap receipt = await(() -> queued("BankCheckReceipt"));
        MRGSMap post = (MRGSMap) receipt.get("POST");
        assertEquals("gems", post.get("transactionIdentifier"));
        assertEquals("payload-2", post.get("developerPayload"));
        assertEquals("google", post.get("billing"));
        assertEquals("user-1", post.get("userId"));
        String transactionId = (String) post.get("transactionId");
        assertTrue(transactionId.startsWith("GPA."));

        module.uploadFinished(bankAnswer("gems", transactionId), receipt);

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        assertEquals("gems", result.getProductId());
        assertEquals("payload-2", result.getDeveloperPayload());
        assertEquals(0.99, result.getTransaction().getUsd(), 1e-9);
        assertTrue(BillingClient.getRequests().stream().anyMatch(r -> r.startsWith("consume:")));
    }

    // Job 2: the bank's errorText turns into a failed purchase.
    @Test
    public void rejectedReceiptFailsThePurchase() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("gems");
        MRGSMap receipt = await(() -> queued("BankCheckReceipt"));

        module.uploadFinished("{\"action\":\"BankCheckReceipt\",\"sq\":\"gems\",\"errorText\":\"fraud\"}", receipt);

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.failed));
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, result.getError().getErrorCode());
        assertTrue(result.getError().getErrorText().contains("fraud"));
        assertFalse(BillingClient.getRequests().stream().anyMatch(r -> r.startsWith("consume:")));
    }

    // Job 3: buying with an old subscription id replaces the owned subscription.
    @Test
    public void subscriptionChangeReplacesTheOldOne() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("vip");
        MRGSMap first = await(() -> queued("BankCheckReceipt"));
        module.uploadFailed(new MRGSMap("params", first), "offline", first);
        sendingBuffer().clear();

        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest("vip_plus");
        request.setOldSubscriptionId("vip");
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem(request);

        MRGSMap receipt = await(() -> queued("BankCheckReceipt"));
        assertEquals("vip_plus", ((MRGSMap) receipt.get("POST")).get("transactionIdentifier"));
        List<String> asked = BillingClient.getRequests();
        assertTrue(asked.indexOf("queryPurchases:subs") < asked.indexOf("launchBillingFlow:vip_plus"));
        module.uploadFailed(new MRGSMap("params", receipt), "offline", receipt);
    }

    // Job 4: restore sends each unfinished purchase to the bank and reports completion.
    @Test
    public void restoreValidatesUnfinishedPurchasesThenCompletes() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("gems");
        MRGSMap unanswered = await(() -> queued("BankCheckReceipt"));
        module.uploadFailed(new MRGSMap("params", unanswered), "offline", unanswered);
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, await(() -> first(delegate.failed)).getError().getErrorCode());
        sendingBuffer().clear();

        billing.restoreTransaction();

        MRGSMap receipt = await(() -> queued("BankCheckReceipt"));
        String transactionId = (String) ((MRGSMap) receipt.get("POST")).get("transactionId");
        module.uploadFinished(bankAnswer("gems", transactionId), receipt);
        await(() -> delegate.restoreCompleted ? Boolean.TRUE : null);
        assertEquals("gems", first(delegate.succeeded).getProductId());
    }

    // Job 5: notifying the bank of a delivered item queues BankFinishReceipt.
    @Test
    public void consumeNoticeQueuesBankFinishReceipt() {
        billing.notifyMRGSAboutConsume("gems", "GPA.1");

        MRGSMap post = (MRGSMap) queued("BankFinishReceipt").get("POST");
        assertEquals("gems", post.get("transactionIdentifier"));
        assertEquals("GPA.1", post.get("transactionId"));
    }

    // Job 6: billing is available once the store connects, in both forms.
    @Test
    public void billingIsAvailableInBothForms() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(activity, available::set);
        assertTrue(await(available::get));
        assertTrue(billing.isBillingAvailable(activity));
    }

    // Job 7: the country code comes from the store's billing config.
    @Test
    public void countryCodeComesFromBillingConfig() throws Exception {
        BillingClient.setBillingConfig(new BillingConfig("DE"));
        AtomicReference<String> code = new AtomicReference<>();

        billing.getCountryCode(code::set);

        assertEquals("DE", await(code::get));
    }

    // Job 8 (redeem) and job 9: both open the store's pages.
    @Test
    public void redeemAndSubscriptionManagerOpenStorePages() {
        billing.redeemPromoCode("CODE1");
        Intent redeem = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/redeem?code=CODE1", redeem.getDataString());

        billing.openSubscriptionManager(activity);
        Intent manager = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manager.getAction());
        assertTrue(manager.getDataString().startsWith("https://play.google.com/store/account/subscriptions?package="));
    }

    // Job 11: each platform gets its store's billing, and the integration check is told.
    @Test
    public void billingNamesFollowThePlatform() {
        assertEquals("google", billing.getBillingName());
        assertEquals("google", name(MRGSPlatform.ANDROID));
        assertEquals("amazon", name(MRGSPlatform.AMAZON));
        assertEquals("huawei", name(MRGSPlatform.HUAWEI));
        assertEquals("onestore", name(MRGSPlatform.ONESTORE));
        assertEquals("facebook-cloud", name(MRGSPlatform.FACEBOOK_CLOUD));
        assertEquals("my-games", MRGSMyGamesBilling.getInstance().getBillingName());

        CheckIntegrationRequest request = CheckIntegrationRequest.createRequest("Android");
        module.onInterceptRequest(request);
        assertEquals(1, ((MRGSMap) request.build().get("POST")).get("is_using_mrgs_bank"));
    }

    // Job 12: with billing version 2 the same catalogue and purchase run through GooglePlayBilling.
    @Test
    public void versionTwoBillingLoadsProductsAndCancelsUnpaidPurchase() throws Exception {
        MRGSBilling v2 = BillingFactory.createBilling(activity, MRGServiceParams.init("100", "secret", MRGSPlatform.ANDROID), null, true);
        Recorder recorder = new Recorder();
        v2.setDelegate(recorder);

        v2.requestProductsInfo(request());
        MRGSBillingEntities.MRGSBankProductsResponse products = await(() -> first(recorder.products));
        assertEquals(3, products.getValidItems().size());
        assertEquals("missing", products.getInvalidItems().get(0));

        v2.buyItem("gems");
        assertEquals("gems", await(() -> first(recorder.cancelled)).getProductId());
        assertTrue(recorder.succeeded.isEmpty());
    }

    // Jobs 1 and 2 on Facebook Cloud: the cloud's catalogue is loaded, an unpaid purchase is
    // cancelled, and a paid one goes to the bank.
    @Test
    public void facebookCloudLoadsCatalogueAndSendsPaidPurchaseToTheBank() throws Exception {
        InAppPurchaseLibrary.setCatalog(new JSONArray().put(new JSONObject()
                .put("productID", "coins").put("title", "Coins").put("description", "A bag of coins")
                .put("price", "1.99").put("priceCurrencyCode", "USD")));
        MRGSBilling cloud = BillingFactory.createBilling(activity,
                MRGServiceParams.init("100", "secret", MRGSPlatform.FACEBOOK_CLOUD), null, false);
        Recorder recorder = new Recorder();
        cloud.setDelegate(recorder);
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("coins", "cons");
        request.add("missing", "cons");

        cloud.requestProductsInfo(request);
        MRGSBillingEntities.MRGSBankProductsResponse products = await(() -> first(recorder.products));
        assertEquals("coins", products.getValidItems().get(0).getSku());
        assertEquals("missing", products.getInvalidItems().get(0));

        cloud.buyItem("coins", "payload-3");
        assertEquals("coins", await(() -> first(recorder.cancelled)).getProductId());

        InAppPurchaseLibrary.setPaid(true);
        try {
            cloud.buyItem("coins", "payload-4");
            MRGSMap post = (MRGSMap) await(() -> queued("BankCheckReceipt")).get("POST");
            assertEquals("coins", post.get("transactionIdentifier"));
            assertEquals("facebook-cloud", post.get("billing"));
            assertEquals("payload-4", post.get("developerPayload"));
        } finally {
            InAppPurchaseLibrary.setPaid(false);
        }
    }

    private void loadProducts() throws Exception {
        billing.requestProductsInfo(request());
        await(() -> first(delegate.products));
    }

    private static MRGSBillingEntities.MRGSBankProductsRequest request() {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        request.add("missing", "cons");
        request.add("vip", "subs");
        request.add("vip_plus", "subs");
        return request;
    }

    private static String name(MRGSPlatform platform) {
        return BillingFactory.createBilling(RuntimeEnvironment.getApplication(),
                MRGServiceParams.init("100", "secret", platform), null, false).getBillingName();
    }

    private static String bankAnswer(String sku, String transactionId) throws Exception {
        return new JSONObject()
                .put("action", "BankCheckReceipt")
                .put("sq", sku)
                .put("transactionId", transactionId)
                .put("paymentAmount", 0.99)
                .put("isTestPurchase", 1)
                .toString();
    }

    private static <T> T first(List<T> list) {
        synchronized (list) {
            return list.isEmpty() ? null : list.get(0);
        }
    }

    private static <T> T await(Supplier<T> value) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /** The app id that MRGService.service sets from the params. */
    static void setAppId(String appId) throws Exception {
        Method setter = MRGSApplication.getInstance().getClass().getDeclaredMethod("setAppId", String.class);
        setter.setAccessible(true);
        setter.invoke(MRGSApplication.getInstance(), appId);
    }

    @SuppressWarnings("unchecked")
    private static List<MRGSMap> sendingBuffer() throws Exception {
        Field field = MRGSTransferManager.class.getDeclaredField("_sendingBuffer");
        field.setAccessible(true);
        return (List<MRGSMap>) field.get(null);
    }

    /** The last request queued for the legacy transport with this action, or null. */
    private static MRGSMap queued(String action) {
        try {
            List<MRGSMap> buffer = sendingBuffer();
            synchronized (buffer) {
                for (int i = buffer.size() - 1; i >= 0; i--) {
                    MRGSMap request = buffer.get(i);
                    if (action.equals(((MRGSMap) request.get("GET")).get("action"))) return request;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Recorder implements MRGSBillingDelegate {
        final List<MRGSBillingEntities.MRGSBankProductsResponse> products = new ArrayList<>();
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> succeeded = new ArrayList<>();
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> failed = new ArrayList<>();
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> cancelled = new ArrayList<>();
        final List<MRGSBillingEntities.MRGSBankPurchaseResult> pending = new ArrayList<>();
        volatile boolean restoreCompleted;

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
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
