/*
 * Checks MRGSBilling on SAMSUNG against IapHelper, with the billing params setting the TEST
 * operation mode. IapHelper's static products and request log are reset before each start. The SDK
 * starts only once in the JVM, so the requests made while starting are captured on the first setUp
 * and kept in a static field. Tests then load products, arrange the payment and bank outcomes,
 * call the public API and wait on the shared Recorder.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static games.my.mrgs.billing.StoreTests.receipt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import games.my.mrgs.MRGSPlatform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Billing on the SAMSUNG platform with its params, through the public MRGSBilling calls, against
 * the Samsung IAP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungStoreTest {

    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private MRGSBilling billing;
    private Activity activity;
    /** What the helper was asked while the SDK started (once in this JVM). */
    private static List<String> startRequests;

    @Before
    public void setUp() throws Exception {
        // Clears the products and requests left by the previous test.
        IapHelper.reset();
        // A price of 0.99 gives 0.99 × 1,000,000 = 990000 micros, checked below.
        IapHelper.addProduct(new ProductVo("gems", "Gems", 0.99, "$0.99", "USD", "A pile of gems", "item", true));
        IapHelper.addProduct(new ProductVo("vip", "VIP", 4.99, "$4.99", "USD", "Monthly VIP", "subscription", false));
        // The TEST operation mode in these params reaches the helper when the SDK starts.
        activity = StoreTests.start(MRGSPlatform.SAMSUNG, HelperUtil.GALAXY_STORE_PACKAGE,
                MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST));
        // Only the first setUp sees the start-up requests, so that log is kept for later tests.
        if (startRequests == null) startRequests = IapHelper.getRequests();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // Load the catalogue: the store lists all its products, in the params' operation mode.
    @Test
    public void productsLoadFromTheStore() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs"));

        MRGSBillingEntities.MRGSBankProductsResponse response = await(() -> first(delegate.products));
        assertEquals(2, response.getValidItems().size());
        assertEquals("990000", billing.getProductInfo("gems").getPriceMicros());
        // The store's "subscription" type is reported as "subs".
        assertEquals("subs", billing.getProductInfo("vip").getType());
        // The mode is set at start-up, so the test checks the captured start log rather than the
        // current one.
        assertTrue(startRequests.contains("setOperationMode:OPERATION_MODE_TEST"));
    }

    // Buy, unpaid: the payment is cancelled and nothing goes to the bank.
    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        loadProducts();

        billing.buyItem("gems", "payload-1");

        MRGSBillingEntities.MRGSBankPurchaseResult cancelled = await(() -> first(delegate.cancelled));
        assertEquals("gems", cancelled.getProductId());
        // Nothing reaches the bank for an unpaid payment.
        assertNull(receipt());
    }

    // Buy, paid: the receipt goes to the bank, the delegate gets the success and the item is consumed.
    @Test
    public void paidPurchaseIsValidatedReportedAndConsumed() throws Exception {
        loadProducts();
        // Makes the next payment come back paid.
        IapHelper.setNextPaymentPaid();
        StoreTests.bankAccepts();

        billing.buyItem("gems", "payload-2");

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        JSONObject receipt = receipt();
        assertEquals("samsung", receipt.get("billing"));
        assertEquals("payload-2", receipt.get("developerPayload"));
        // This receipt field holds the purchase id that the consume request names.
        String purchaseId = receipt.getString("transactionReceipt");
        assertEquals("gems", result.getProductId());
        assertEquals(receipt.get("transactionId"), result.getTransaction().getTransactionId());
        assertEquals("payload-2", result.getDeveloperPayload());
        assertTrue(IapHelper.getRequests().contains("consumePurchasedItems:" + purchaseId));
    }

    // Restore: an owned, unconsumed item is sent to the bank again and reported once validated.
    @Test
    public void restoreSendsOwnedItemsToTheBank() throws Exception {
        loadProducts();
        IapHelper.setNextPaymentPaid();
        // The bank failure leaves the item owned and unconsumed.
        StoreTests.bankFails();
        billing.buyItem("gems", "payload-3");
        await(() -> first(delegate.failed));
        StoreTests.bankAccepts();

        billing.restoreTransaction();

        assertEquals("gems", await(() -> first(delegate.succeeded)).getProductId());
        receipt(); // the purchase's own, which the bank's failure left unvalidated
        // The second receipt is the one restore resent, still carrying the original payload.
        assertEquals("payload-3", receipt().get("developerPayload"));
    }

    // Availability and the billing name.
    @Test
    public void availableWithName() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(activity, available::set);
        assertTrue(await(available::get));
        assertTrue(billing.isBillingAvailable(activity));
        assertEquals("samsung", billing.getBillingName());
    }

    // The purchase checks: an unknown sku and a payload over 255 bytes fail before the store is asked.
    @Test
    public void purchaseChecksFailBeforeTheStore() throws Exception {
        loadProducts();

        billing.buyItem("unknown", "payload");
        assertEquals(3, await(() -> first(delegate.failed)).getError().getErrorCode());
        delegate.failed.clear();
        // 256 ASCII characters are 256 bytes, one over the 255-byte limit.
        billing.buyItem("gems", "x".repeat(256));
        assertEquals(1, await(() -> first(delegate.failed)).getError().getErrorCode());
        // Neither check reached startPayment.
        assertTrue(IapHelper.getRequests().stream().noneMatch(r -> r.startsWith("startPayment:")));
    }

    /**
     * Waits for the products response so that later buys find the products loaded.
     */
    private void loadProducts() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs"));
        await(() -> first(delegate.products));
    }
}
