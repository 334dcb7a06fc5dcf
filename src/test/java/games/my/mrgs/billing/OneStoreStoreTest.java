/*
 * Checks MRGSBilling on ONESTORE against PurchaseClient, whose static catalogue, next-purchase
 * flag and request log are reset in setUp. Products are built from JSON priced in KRW. Each test
 * loads the catalogue, arranges the store and the bank, calls the public API and waits on the
 * shared Recorder. PurchaseClient.getRequests() shows which store calls happened, including that
 * the checks failed before any purchase call.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static games.my.mrgs.billing.StoreTests.receipt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClient;

import games.my.mrgs.MRGSPlatform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Billing on the ONESTORE platform, through the public MRGSBilling calls, against the ONE store
 * IAP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreStoreTest {

    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private MRGSBilling billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // PurchaseClient keeps static state, so it is cleared before products are added.
        PurchaseClient.reset();
        // Micros are the price times a million: 1100 becomes 1100000000.
        PurchaseClient.addProduct(product("gems", "inapp", "1100", "1100000000"));
        PurchaseClient.addProduct(product("vip", "subscription", "5500", "5500000000"));
        // Starts the SDK for ONESTORE, passing the store's package.
        activity = StoreTests.start(MRGSPlatform.ONESTORE, PurchaseClient.ONE_STORE_PACKAGE);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // Load the catalogue: the store's products are kept, the others come back invalid.
    @Test
    public void productsLoadFromTheStore() throws Exception {
        // The arguments alternate sku and type; "missing" has no store product.
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs", "missing", "cons"));

        MRGSBillingEntities.MRGSBankProductsResponse response = await(() -> first(delegate.products));
        assertEquals(2, response.getValidItems().size());
        assertEquals("missing", response.getInvalidItems().get(0));
        // Only the leading amount is checked; the display string has more after a space.
        assertTrue(billing.getProductInfo("gems").getPrice().startsWith("1100 "));
        // The store's "subscription" type is reported as "subs".
        assertEquals("subs", billing.getProductInfo("vip").getType());
    }

    // Buy, unpaid: the user cancels; a request made without a payload is cancelled too.
    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        loadProducts();

        // Built from a request object with no payload set; the result is still a cancellation.
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("gems"));

        MRGSBillingEntities.MRGSBankPurchaseResult cancelled = await(() -> first(delegate.cancelled));
        assertEquals("gems", cancelled.getProductId());
        // An unpaid purchase posts nothing to the bank, so receipt() finds nothing.
        assertNull(receipt());
    }

    // Buy, paid: the receipt goes to the bank, the item is consumed and the delegate gets the success.
    @Test
    public void paidPurchaseIsValidatedConsumedAndReported() throws Exception {
        loadProducts();
        // Makes the next purchase come back paid.
        PurchaseClient.setNextPurchasePaid();
        StoreTests.bankAccepts();

        billing.buyItem("gems", "payload-2");

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        JSONObject receipt = receipt();
        assertEquals("onestore", receipt.get("billing"));
        assertEquals("payload-2", receipt.get("developerPayload"));
        assertTrue(receipt.getString("transactionReceipt").contains("MKT_ONE"));
        String orderId = receipt.getString("transactionId");
        assertEquals("gems", result.getProductId());
        assertEquals(orderId, result.getTransaction().getTransactionId());
        assertEquals("payload-2", result.getDeveloperPayload());
        // The consume request is keyed by the order id that went to the bank as transactionId.
        assertTrue(PurchaseClient.getRequests().contains("consume:" + orderId));
    }

    // Restore: a paid purchase whose receipt never reached the bank is validated again, then the restore completes.
    @Test
    public void restoreFinishesAnUnconsumedPurchase() throws Exception {
        loadProducts();
        PurchaseClient.setNextPurchasePaid();
        // The bank fails, so the paid purchase stays unconsumed for restore to find.
        StoreTests.bankFails();
        billing.buyItem("gems", "payload-3");
        await(() -> first(delegate.failed));
        StoreTests.bankAccepts();

        billing.restoreTransaction();

        await(() -> delegate.restoreCompleted ? Boolean.TRUE : null);
        assertEquals("gems", first(delegate.succeeded).getProductId());
    }

    // Availability, the subscription screen and the billing name.
    @Test
    public void availableWithSubscriptionScreenAndName() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(activity, available::set);
        // The first callback may answer before the store connects; this waits until the
        // synchronous form turns true.
        await(() -> billing.isBillingAvailable(activity) ? Boolean.TRUE : null);
        // Asking again after the connection means the stored value is the connected answer.
        billing.isBillingAvailable(activity, available::set);
        assertTrue(available.get());

        billing.openSubscriptionManager(activity);
        // The subscription screen is opened through the store library, which logs it as a request.
        assertTrue(PurchaseClient.getRequests().contains("manageSubscription"));
        assertEquals("onestore", billing.getBillingName());
    }

    // The purchase checks: an unknown sku and a payload over 200 bytes fail before the store is asked.
    @Test
    public void purchaseChecksFailBeforeTheStore() throws Exception {
        loadProducts();

        billing.buyItem("unknown", "payload");
        assertEquals(3, await(() -> first(delegate.failed)).getError().getErrorCode());
        // Cleared so that the next await sees the second failure and not the first.
        delegate.failed.clear();
        // 201 ASCII characters are 201 bytes, one over the 200-byte limit.
        billing.buyItem("gems", "x".repeat(201));
        assertEquals(1, await(() -> first(delegate.failed)).getError().getErrorCode());
        // Neither check reached the store's purchase call.
        assertTrue(PurchaseClient.getRequests().stream().noneMatch(r -> r.startsWith("purchase:")));
    }

    private void loadProducts() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs"));
        await(() -> first(delegate.products));
    }

    /**
     * The fields are serialised to a JSON string because ProductDetail is built from one.
     */
    private static ProductDetail product(String id, String type, String price, String micros) throws Exception {
        return new ProductDetail(new JSONObject()
                .put("productId", id).put("type", type).put("title", id)
                .put("price", price).put("priceAmountMicros", micros).put("priceCurrencyCode", "KRW")
                .toString());
    }
}
