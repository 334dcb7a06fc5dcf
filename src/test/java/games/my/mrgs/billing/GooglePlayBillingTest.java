package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Billing version 2 (GooglePlayBilling), which the remote config of app 1001 (stubs/server/data/apps.json)
 * chooses at the SDK's start, against the Play Billing stand-in and the stand-in server's payments.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        BillingClient.reset();
        BillingClient.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", "$0.99", 990000, "USD");
        StoreTests.start("1001", MRGSPlatform.ANDROID, null);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // The catalogue loads, an unpaid purchase is cancelled, and a paid one goes to the server's payments,
    // which validate no purchase: it fails with the server's answer and is not consumed.
    @Test
    public void productsLoadAndPurchasesGoToTheServer() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "missing", "cons"));
        MRGSBillingEntities.MRGSBankProductsResponse products = await(() -> first(delegate.products));
        assertEquals("gems", products.getValidItems().get(0).getSku());
        assertEquals("missing", products.getInvalidItems().get(0));

        billing.buyItem("gems");
        assertEquals("gems", await(() -> first(delegate.cancelled)).getProductId());

        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("gems", "payload-1");
        MRGSBillingEntities.MRGSBankPurchaseResult failed = await(() -> first(delegate.failed));
        assertEquals("gems", failed.getProductId());
        assertTrue(failed.getError().getErrorText().contains("validates no receipts"));
        assertTrue(StoreTests.server().requests("payments/android/add").stream().anyMatch(r -> r.body.contains("payload-1")));
        assertTrue(BillingClient.getRequests().stream().noneMatch(r -> r.startsWith("consume:")));
        assertTrue(delegate.succeeded.isEmpty());
    }
}
