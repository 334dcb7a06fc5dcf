/*
 * Runs one flow on FACEBOOK_CLOUD. setUp gives InAppPurchaseLibrary a one-item catalogue, coins at
 * 1.99 USD, starts the SDK without a store package and installs a Recorder delegate. The test then
 * loads products, makes an unpaid purchase and a paid one, and checks the receipt posted to the
 * bank, the result reported to the delegate and the consume request the library logged.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.StoreTests.await;
import static games.my.mrgs.billing.StoreTests.first;
import static games.my.mrgs.billing.StoreTests.receipt;
import static org.junit.Assert.assertEquals;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSPlatform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Billing on the FACEBOOK_CLOUD platform, through the public MRGSBilling calls, against the cloud
 * gaming InAppPurchaseLibrary stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookCloudStoreTest {

    private final MRGSBillingTest.Recorder delegate = new MRGSBillingTest.Recorder();
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        // The price 1.99 in USD is what later comes back as the transaction's usd amount.
        InAppPurchaseLibrary.setCatalog(new JSONArray().put(new JSONObject()
                .put("productID", "coins").put("title", "Coins").put("description", "A bag of coins")
                .put("price", "1.99").put("priceCurrencyCode", "USD")));
        StoreTests.start(MRGSPlatform.FACEBOOK_CLOUD, null);
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    // The cloud's catalogue is loaded, an unpaid purchase is cancelled, and a paid one is validated
    // by the bank, reported and consumed.
    @Test
    public void catalogueLoadsAndPaidPurchaseIsValidated() throws Exception {
        // coins is in the catalogue and missing is not, so there is one valid item and one invalid
        // item.
        billing.requestProductsInfo(StoreTests.request("coins", "cons", "missing", "cons"));
        MRGSBillingEntities.MRGSBankProductsResponse products = await(() -> first(delegate.products));
        assertEquals("coins", products.getValidItems().get(0).getSku());
        assertEquals("missing", products.getInvalidItems().get(0));

        billing.buyItem("coins", "payload-3");
        // Without setPaid the purchase ends up in the cancelled list, not in failed.
        assertEquals("coins", await(() -> first(delegate.cancelled)).getProductId());

        // Both switches are set before the second buyItem so that it is paid and the bank accepts
        // it.
        InAppPurchaseLibrary.setPaid(true);
        StoreTests.bankAccepts();
        billing.buyItem("coins", "payload-4");

        MRGSBillingEntities.MRGSBankPurchaseResult result = await(() -> first(delegate.succeeded));
        JSONObject post = receipt();
        // transactionIdentifier carries the sku, coins, while transactionId is a separate id that
        // must match the one the delegate received.
        assertEquals("coins", post.get("transactionIdentifier"));
        assertEquals("facebook-cloud", post.get("billing"));
        assertEquals("payload-4", post.get("developerPayload"));
        assertEquals("coins", result.getProductId());
        assertEquals(post.get("transactionId"), result.getTransaction().getTransactionId());
        assertEquals(1.99, result.getTransaction().getUsd(), 1e-9);
        // Consumption can come after the success callback, so the test polls the library's request
        // log for a consume: entry instead of checking it once.
        await(() -> InAppPurchaseLibrary.getRequests().stream().anyMatch(r -> r.startsWith("consume:")) ? Boolean.TRUE : null);
    }
}
