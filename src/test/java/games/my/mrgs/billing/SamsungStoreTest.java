package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static games.my.mrgs.billing.StoreTests.post;
import static games.my.mrgs.billing.StoreTests.receipt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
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

    @Before
    public void setUp() throws Exception {
        IapHelper.reset();
        IapHelper.addProduct(new ProductVo("gems", "Gems", 0.99, "$0.99", "USD", "A pile of gems", "item", true));
        IapHelper.addProduct(new ProductVo("vip", "VIP", 4.99, "$4.99", "USD", "Monthly VIP", "subscription", false));
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params = new HashMap<>();
        params.put(MRGSSamsungBillingParams.class, MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST));
        activity = StoreTests.start(MRGSPlatform.SAMSUNG, HelperUtil.GALAXY_STORE_PACKAGE, params);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @After
    public void tearDown() {
        StoreTests.stop();
    }

    // Load the catalogue: the store lists all its products, in the params' operation mode.
    @Test
    public void productsLoadFromTheStore() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs"));

        MRGSBillingEntities.MRGSBankProductsResponse response = await(() -> first(delegate.products));
        assertEquals(2, response.getValidItems().size());
        assertEquals("990000", billing.getProductInfo("gems").getPriceMicros());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        assertTrue(IapHelper.getRequests().contains("setOperationMode:OPERATION_MODE_TEST"));
    }

    // Buy, unpaid: the payment is cancelled and nothing goes to the bank.
    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        loadProducts();

        billing.buyItem("gems", "payload-1");

        MRGSBillingEntities.MRGSBankPurchaseResult cancelled = await(() -> first(delegate.cancelled));
        assertEquals("gems", cancelled.getProductId());
        assertNull(receipt());
    }

    // Buy, paid: the receipt goes to the bank, the delegate gets the success and the item is consumed.
    @Test
    public void paidPurchaseIsValidatedReportedAndConsumed() throws Exception {
        loadProducts();
        IapHelper.setNextPaymentPaid();

        billing.buyItem("gems", "payload-2");

        MRGSMap receipt = await(StoreTests::receipt);
        assertEquals("samsung", post(receipt).get("billing"));
        assertEquals("payload-2", post(receipt).get("developerPayload"));
        String purchaseId = (String) post(receipt).get("transactionReceipt");
        StoreTests.accept(receipt);

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        assertEquals("gems", result.getProductId());
        assertEquals(post(receipt).get("transactionId"), result.getTransaction().getTransactionId());
        assertEquals("payload-2", result.getDeveloperPayload());
        assertTrue(IapHelper.getRequests().contains("consumePurchasedItems:" + purchaseId));
    }

    // Restore: an owned, unconsumed item is sent to the bank again and reported once validated.
    @Test
    public void restoreSendsOwnedItemsToTheBank() throws Exception {
        loadProducts();
        IapHelper.setNextPaymentPaid();
        billing.buyItem("gems", "payload-3");
        StoreTests.failUpload(await(StoreTests::receipt));
        await(() -> first(delegate.failed));

        billing.restoreTransaction();

        MRGSMap receipt = await(StoreTests::receipt);
        assertEquals("payload-3", post(receipt).get("developerPayload"));
        StoreTests.accept(receipt);
        assertEquals("gems", await(() -> first(delegate.succeeded)).getProductId());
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
        billing.buyItem("gems", "x".repeat(256));
        assertEquals(1, await(() -> first(delegate.failed)).getError().getErrorCode());
        assertTrue(IapHelper.getRequests().stream().noneMatch(r -> r.startsWith("startPayment:")));
    }

    private void loadProducts() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "vip", "subs"));
        await(() -> first(delegate.products));
    }
}
