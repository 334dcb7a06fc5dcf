/*
 * Drives the Amazon billing path end to end through the MRGSBilling singleton, with a Recorder
 * delegate that collects each callback. Every test starts from setUp, which resets
 * PurchasingService, adds one consumable and one entitled product, starts the SDK for the AMAZON
 * platform with the Appstore package and installs the delegate. Purchase tests call loadProducts
 * first because buyItem checks the sku against the loaded catalogue. PurchasingService and the
 * StoreTests bank switches choose each outcome. Assertions read the delegate lists, the receipt
 * posted to the bank and the request log that PurchasingService keeps.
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

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import games.my.mrgs.MRGSPlatform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Billing on the AMAZON platform, through the public MRGSBilling calls, against the Appstore SDK
 * stand-in, whose licence server refuses, so the SDK stays in production mode.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {

    /**
     * Holds the products, failed, succeeded and cancelled lists and the restoreCompleted flag; the
     * tests poll these with await and read them with first.
     */
    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private MRGSBilling billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Reset comes before addProduct so each test sees the same two products and an empty
        // request log.
        PurchasingService.reset();
        PurchasingService.addProduct(new Product("coins", ProductType.CONSUMABLE, "Coins", "A bag of coins", "$0.99"));
        PurchasingService.addProduct(new Product("premium", ProductType.ENTITLED, "Premium", "No ads", "$2.99"));
        // The activity is kept for the availability and subscription-page checks, which pass it in
        // and inspect the intents started on it.
        activity = StoreTests.start(MRGSPlatform.AMAZON, PurchasingService.APPSTORE_PACKAGE);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // Load the catalogue: the store's products are kept, the others come back invalid.
    @Test
    public void productsLoadFromTheStore() throws Exception {
        // The six strings form three sku/type pairs: coins/cons, premium/noncons and missing/cons;
        // the store knows two of them, so two come back valid and missing lands in the invalid
        // list.
        billing.requestProductsInfo(StoreTests.request("coins", "cons", "premium", "noncons", "missing", "cons"));

        MRGSBillingEntities.MRGSBankProductsResponse response = await(() -> first(delegate.products));
        assertEquals(2, response.getValidItems().size());
        assertEquals("missing", response.getInvalidItems().get(0));
        assertEquals("$0.99", billing.getProductInfo("coins").getPrice());
        // The type reported for the ENTITLED product is the one sent in the request, noncons.
        assertEquals("noncons", billing.getProductInfo("premium").getType());
    }

    // Buy, unpaid: the store answers FAILED and the purchase fails without a receipt.
    @Test
    public void unpaidPurchaseFails() throws Exception {
        loadProducts();

        billing.buyItem("coins", "payload-1");

        MRGSBillingEntities.MRGSBankPurchaseResult failed = await(() -> first(delegate.failed));
        assertEquals("coins", failed.getProductId());
        assertEquals("[Billing] Failed", failed.getError().getErrorText());
        // There is no receipt because nothing was posted to the bank for the failed purchase.
        assertNull(receipt());
    }

    // Buy, paid: the receipt goes to the bank (not as sandbox), is fulfilled and the delegate gets the success.
    @Test
    public void paidPurchaseIsValidatedFulfilledAndReported() throws Exception {
        loadProducts();
        // Both switches must be set before buyItem: the first makes the store report the purchase
        // as paid, and the second makes bank validation succeed.
        PurchasingService.setNextPurchasePaid();
        StoreTests.bankAccepts();

        billing.buyItem("coins", "payload-2");

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        JSONObject receipt = receipt();
        assertEquals("amazon", receipt.get("billing"));
        // The value is false because the refused licence check keeps the SDK in production mode.
        assertEquals(false, receipt.get("sandbox"));
        assertEquals("payload-2", receipt.get("developerPayload"));
        String receiptId = receipt.getString("transactionId");
        assertEquals("coins", result.getProductId());
        assertEquals(receiptId, result.getTransaction().getTransactionId());
        assertEquals("payload-2", result.getDeveloperPayload());
        // Fulfilment is matched against the exact logged request,
        // notifyFulfillment:<receiptId>:FULFILLED, which ties it to the receipt the bank received.
        assertTrue(PurchasingService.getRequests().contains("notifyFulfillment:" + receiptId + ":" + FulfillmentResult.FULFILLED));
    }

    // Restore: a paid purchase whose receipt never reached the bank is validated again, then the restore completes.
    @Test
    public void restoreFinishesAnUnfulfilledPurchase() throws Exception {
        loadProducts();
        PurchasingService.setNextPurchasePaid();
        // The bank refuses the first validation, so the paid purchase stays unfulfilled; switching
        // the bank back to accept before restoreTransaction lets the restore validate it again.
        StoreTests.bankFails();
        billing.buyItem("coins");
        await(() -> first(delegate.failed));
        StoreTests.bankAccepts();

        billing.restoreTransaction();

        // restoreCompleted is a boolean, so it is mapped to TRUE or null, and await keeps polling
        // while the supplier returns null.
        await(() -> delegate.restoreCompleted ? Boolean.TRUE : null);
        assertEquals("coins", first(delegate.succeeded).getProductId());
    }

    // Availability, the subscription page and the billing name.
    @Test
    public void availableWithSubscriptionPageAndName() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The callback form sets the reference later, so await polls it until it is non-null; the
        // overload on the next lines answers directly.
        billing.isBillingAvailable(activity, available::set);
        assertTrue(await(available::get));
        assertTrue(billing.isBillingAvailable(activity));

        billing.openSubscriptionManager(activity);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.amazon.com/yourmembershipsandsubscriptions", page.getDataString());
        assertEquals("amazon", billing.getBillingName());
    }

    // The purchase checks: an unknown sku and a payload over 255 bytes fail before the store is asked.
    @Test
    public void purchaseChecksFailBeforeTheStore() throws Exception {
        loadProducts();

        billing.buyItem("unknown", "payload");
        // Error code 3 is the unknown-sku failure. Clearing failed before the next call makes
        // first return the payload failure instead of this one again.
        assertEquals(3, await(() -> first(delegate.failed)).getError().getErrorCode());
        delegate.failed.clear();
        // 256 copies of x is 256 bytes, one over the 255-byte limit, which gives error code 1.
        billing.buyItem("coins", "x".repeat(256));
        assertEquals(1, await(() -> first(delegate.failed)).getError().getErrorCode());
        // No purchase: request was logged, so both checks stopped inside MRGSBilling.
        assertTrue(PurchasingService.getRequests().stream().noneMatch(r -> r.startsWith("purchase:")));
    }

    /**
     * Loads only the two store products and waits for the products callback so that buyItem finds
     * coins in the catalogue.
     */
    private void loadProducts() throws Exception {
        billing.requestProductsInfo(StoreTests.request("coins", "cons", "premium", "noncons"));
        await(() -> first(delegate.products));
    }
}
