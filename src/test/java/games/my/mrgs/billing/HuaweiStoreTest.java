/*
 * Exercises the Huawei billing path through MRGSBilling with a Recorder delegate. setUp resets
 * IapClient, adds a consumable, gems, and a subscription, vip, starts the SDK for HUAWEI with the
 * HMS Core package and keeps the returned activity. A purchase does not answer on its own here:
 * buyItem starts HuaweiBillingProxyActivity on the activity. payOnProxyPage must therefore follow
 * every buyItem, to build that proxy, let it open the payment page and deliver the page's result,
 * before the delegate hears anything. IapClient's next purchase state and the StoreTests bank
 * switches choose the outcome.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static games.my.mrgs.billing.StoreTests.receipt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Billing on the HUAWEI platform, through the public MRGSBilling calls, against the HMS IAP
 * stand-in; the payment page opens through HuaweiBillingProxyActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiStoreTest {

    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private MRGSBilling billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        IapClient.reset();
        // The price is given both as text and in micros; 990000 micros is 0.99 USD.
        IapClient.addProduct(new ProductInfo("gems", IapClient.PriceType.IN_APP_CONSUMABLE, "Gems", "A pile of gems", "$0.99", 990000, "USD"));
        IapClient.addProduct(new ProductInfo("vip", IapClient.PriceType.IN_APP_SUBSCRIPTION, "VIP", "Monthly VIP", "$4.99", 4990000, "USD"));
        activity = StoreTests.start(MRGSPlatform.HUAWEI, IapClient.HMS_CORE_PACKAGE);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // Load the catalogue: the store's products are kept, the others come back invalid.
    @Test
    public void productsLoadFromTheStore() throws Exception {
        // gems/cons and vip/subs exist in the store and missing does not, so two items are valid
        // and one is invalid.
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs", "missing", "cons"));

        MRGSBillingEntities.MRGSBankProductsResponse response = await(() -> first(delegate.products));
        assertEquals(2, response.getValidItems().size());
        assertEquals("missing", response.getInvalidItems().get(0));
        assertEquals("$0.99", billing.getProductInfo("gems").getPrice());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        // A sku the store rejected has no product info.
        assertNull(billing.getProductInfo("missing"));
    }

    // Buy, unpaid: the payment page is closed without paying and the purchase is cancelled.
    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        loadProducts();

        billing.buyItem("gems", "payload-1");
        // This call is needed even when nothing is paid, because the cancellation arrives only
        // after the proxy page has returned its result.
        payOnProxyPage();

        MRGSBillingEntities.MRGSBankPurchaseResult cancelled = await(() -> first(delegate.cancelled));
        assertEquals("gems", cancelled.getProductId());
        // The payload given to buyItem is carried through to the cancelled result.
        assertEquals("payload-1", cancelled.getDeveloperPayload());
        assertNull(receipt());
    }

    // Buy, paid: the receipt goes to the bank, the item is consumed and the delegate gets the success.
    @Test
    public void paidPurchaseIsValidatedConsumedAndReported() throws Exception {
        loadProducts();
        // This is set before buyItem so that the payment page answers PURCHASED.
        IapClient.setNextPurchaseState(IapClient.PURCHASED);
        StoreTests.bankAccepts();

        billing.buyItem("gems", "payload-2");
        payOnProxyPage();

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        JSONObject receipt = receipt();
        assertEquals("huawei", receipt.get("billing"));
        assertEquals("gems", receipt.get("transactionIdentifier"));
        assertEquals("payload-2", receipt.get("developerPayload"));
        String orderId = receipt.getString("transactionId");
        // transactionId holds an order id with the HW. prefix, distinct from
        // transactionIdentifier, which holds the sku.
        assertTrue(orderId.startsWith("HW."));
        assertEquals("gems", result.getProductId());
        assertEquals(orderId, result.getTransaction().getTransactionId());
        assertEquals("payload-2", result.getDeveloperPayload());
        // Consumption is checked through IapClient's logged consumeOwnedPurchase request.
        assertTrue(IapClient.getRequests().stream().anyMatch(r -> r.startsWith("consumeOwnedPurchase:")));
    }

    // Restore: a paid purchase whose receipt never reached the bank is validated again, then the restore completes.
    @Test
    public void restoreFinishesAnUnvalidatedPurchase() throws Exception {
        loadProducts();
        IapClient.setNextPurchaseState(IapClient.PURCHASED);
        // The bank refuses the first validation, leaving the paid purchase unvalidated; accepting
        // again before restoreTransaction lets the restore validate it.
        StoreTests.bankFails();
        billing.buyItem("gems");
        payOnProxyPage();
        await(() -> first(delegate.failed));
        StoreTests.bankAccepts();

        billing.restoreTransaction();

        // The boolean is mapped to TRUE or null because await keeps polling while it gets null.
        await(() -> delegate.restoreCompleted ? Boolean.TRUE : null);
        assertEquals("gems", first(delegate.succeeded).getProductId());
    }

    // Availability, the subscription screen and the billing name.
    @Test
    public void availableWithSubscriptionScreenAndName() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(activity, available::set);
        assertTrue(await(available::get));
        assertTrue(billing.isBillingAvailable(activity));

        billing.openSubscriptionManager(activity);
        assertEquals("com.huawei.hms.iap.action.SUBSCRIPTIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // Besides starting the SUBSCRIPTIONS intent, the call is logged by IapClient as
        // startIapActivity with argument 2.
        assertTrue(IapClient.getRequests().contains("startIapActivity:2"));
        assertEquals("huawei", billing.getBillingName());
    }

    // The purchase checks: an unknown sku and a payload over 255 bytes fail before the store is asked.
    @Test
    public void purchaseChecksFailBeforeTheStore() throws Exception {
        loadProducts();

        billing.buyItem("unknown", "payload");
        // Code 3 is the unknown-sku failure; clearing failed makes the next first read the payload
        // failure.
        assertEquals(3, await(() -> first(delegate.failed)).getError().getErrorCode());
        delegate.failed.clear();
        // 256 bytes is one over the 255-byte limit, which gives error code 1.
        billing.buyItem("gems", "x".repeat(256));
        assertEquals(1, await(() -> first(delegate.failed)).getError().getErrorCode());
        // No createPurchaseIntent was logged, so neither check reached the store or started the
        // proxy page.
        assertTrue(IapClient.getRequests().stream().noneMatch(r -> r.startsWith("createPurchaseIntent")));
    }

    /**
     * Loads the two store products and waits for the callback so that buyItem finds gems in the
     * catalogue.
     */
    private void loadProducts() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs"));
        await(() -> first(delegate.products));
    }

    /**
     * Runs the proxy activity that the purchase started: it opens the HMS payment page for its
     * result, and the page hands back the answer it was opened with.
     */
    private void payOnProxyPage() throws Exception {
        // await retries until the purchase has started the proxy intent on the activity.
        Intent proxyIntent = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(HuaweiBillingProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        // setup() drives the proxy through creation to resumed, which is when it opens the payment
        // page for a result.
        HuaweiBillingProxyActivity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult page = shadowOf(proxy).getNextStartedActivityForResult();
        // The page's own intent is handed back as the result data with RESULT_OK, so the answer
        // the page was opened with reaches the proxy.
        shadowOf(proxy).receiveResult(page.intent, Activity.RESULT_OK, page.intent);
        assertTrue(proxy.isFinishing());
    }
}
