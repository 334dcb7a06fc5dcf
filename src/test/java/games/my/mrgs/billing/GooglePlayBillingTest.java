/*
 * Covers the Play Billing path that app 1001's remote config selects. setUp resets BillingClient,
 * adds one in-app product, gems at 990000 micros USD, starts the SDK for app 1001 on ANDROID and
 * installs a Recorder delegate. The single test loads products and cancels an unpaid purchase. It
 * then swaps the server's payments_android_add action for one that accepts any receipt, buys and
 * expects success plus a consume, and restores the previous action in finally. A last purchase
 * then shows the refusal and no extra consume.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSPlatform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.CoreApi;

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
        // 990000 micros is 0.99 USD, the usd value the paid transaction reports later.
        BillingClient.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", "$0.99", 990000, "USD");
        StoreTests.start("1001", MRGSPlatform.ANDROID, null);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // The catalogue loads, an unpaid purchase is cancelled, and a paid one goes to the server's payments: validated,
    // it is consumed and reported with the server's data; refused (the stand-in's own answer), it fails unconsumed.
    @Test
    public void productsLoadAndPurchasesGoToTheServer() throws Exception {
        billing.requestProductsInfo(StoreTests.request("gems", "cons", "missing", "cons"));
        MRGSBillingEntities.MRGSBankProductsResponse products = await(() -> first(delegate.products));
        assertEquals("gems", products.getValidItems().get(0).getSku());
        assertEquals("missing", products.getInvalidItems().get(0));

        billing.buyItem("gems");
        assertEquals("gems", await(() -> first(delegate.cancelled)).getProductId());

        // The previous action returned here is kept as refusing so that finally can put it back.
        CoreApi.Action refusing = CoreApi.action("payments_android_add", r -> {
            // The handler echoes back the first productParams entry's id, price and currency and
            // the request's transactionId with status 0, so any posted receipt is accepted with
            // its own data.
            JSONObject product = r.post.getJSONArray("productParams").getJSONObject(0);
            return new JSONObject().put("status", 200).put("response", new JSONObject().put("status", 0)
                    .put("transactionId", r.post.getString("transactionId"))
                    .put("products", new JSONArray().put(new JSONObject().put("productId", product.getString("productId"))
                            .put("price", product.getDouble("price")).put("currency", product.getString("currency"))
                            .put("quantity", 1).put("paymentAmount", product.getDouble("price")))));
        });
        // The finally block reinstalls the server's own handler even if an assertion fails, so the
        // later purchase meets the refusal again.
        try {
            BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
            billing.buyItem("gems", "payload-1");
            MRGSBillingEntities.MRGSBankPurchaseResult paid = await(() -> first(delegate.succeeded));
            assertEquals("gems", paid.getProductId());
            assertEquals(0.99, paid.getTransaction().getUsd(), 1e-9);
            // The payload travels in the body of the payments/android/add request, read back from
            // the server's request log.
            assertTrue(StoreTests.server().requests("payments/android/add").stream().anyMatch(r -> r.body.contains("payload-1")));
            await(() -> BillingClient.getRequests().stream().anyMatch(r -> r.startsWith("consume:")) ? true : null);
        } finally {
            CoreApi.action("payments_android_add", refusing);
        }

        // Counting consumes before the refused purchase lets the check below show that it added
        // none.
        long consumed = BillingClient.getRequests().stream().filter(r -> r.startsWith("consume:")).count();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("gems", "payload-2");
        MRGSBillingEntities.MRGSBankPurchaseResult failed = await(() -> first(delegate.failed));
        assertEquals("gems", failed.getProductId());
        // The refusal text comes from the server's own handler, and the counts below show the
        // refused purchase was neither consumed nor reported as a success.
        assertTrue(failed.getError().getErrorText().contains("validates no receipts"));
        assertEquals(consumed, BillingClient.getRequests().stream().filter(r -> r.startsWith("consume:")).count());
        assertEquals(1, delegate.succeeded.size());
    }
}
