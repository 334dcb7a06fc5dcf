/*
 * Carries a purchase request into a WebView. start packs the request into intent extras, and
 * onCreate builds the page URL from them and loads it with a JavaScript bridge attached. The
 * page's script stores its result JSON through the bridge. When the client reports the success
 * page, onPaymentPageReached turns that JSON into a response code and purchase data. A cancel, a
 * network error or a missing URL ends the same way, through sendResult, which broadcasts only to
 * this app's package.
 */
package games.my.mrgs.billing.internal.mygames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.PurchaseRequest;

/**
 * Shows the web-shop payment page and sends its outcome back as the purchases-updated broadcast.
 * The page hands its result JSON ({"status": "successfulPurchase"|"failedPurchase", "orderId", "detail"})
 * to window.mrgsBilling.onPurchaseResult and then opens the success page.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesBillingActivity extends Activity implements MyGamesBillingWebViewClient.WebViewListener {

    /**
     * The window property name under which page script reaches PageResultReceiver; it is
     * package-visible so other classes here can use the same name.
     */
    static final String JS_INTERFACE_NAME = "mrgsBilling";
    /**
     * These keys are read back from the intent in onPaymentPageReached or onCreate, so they are
     * shared constants rather than inline strings.
     */
    private static final String PRODUCT_ID_KEY = "product_id";
    private static final String DEVELOPER_PAYLOAD_KEY = "developer_payload";
    private static final String TITLE_KEY = "title";

    private WebView webView;
    /**
     * Written by the JavaScript bridge on a WebView thread and read on the UI thread, hence
     * volatile; it stays null until the page reports.
     */
    @Nullable
    private volatile String purchaseResult;
    private boolean resultSent;

    static void start(@NonNull Activity activity, @NonNull PurchaseRequest request) {
        Intent intent = new Intent(activity, MyGamesBillingActivity.class);
        // Every request field travels as an extra, so the page URL can be rebuilt from the intent
        // alone.
        intent.putExtra("market_url", request.getProduct().getLinkToMarket());
        intent.putExtra(PRODUCT_ID_KEY, request.getProduct().getProductId());
        intent.putExtra("app_id", request.getApplicationId());
        intent.putExtra("user_id", request.getUserId());
        intent.putExtra(DEVELOPER_PAYLOAD_KEY, request.getDeveloperPayload());
        intent.putExtra("mygames_auth_token", request.getAuthToken());
        intent.putExtra("device_id", request.getDeviceId());
        intent.putExtra("country", request.getCountry());
        intent.putExtra("language", request.getLanguage());
        intent.putExtra("app_version_name", request.getAppVersion());
        intent.putExtra("app_version_code", request.getAppBuild());
        intent.putExtra("app_appsflyer_id", request.getAppsFlyerId());
        intent.putExtra("promo_code", request.getPromoCode());
        intent.putExtra("store_country_code", request.getStoreCountryCode());
        intent.putExtra(TITLE_KEY, request.getTitle());
        activity.startActivity(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        // A missing bundle or an empty market_url ends the flow with code 6 before any WebView is
        // created.
        if (data == null || data.getString("market_url", "").length() == 0) {
            sendResult(6, "Payment page url is empty.", null);
            finish();
            return;
        }
        String title = data.getString(TITLE_KEY);
        if (title != null) {
            setTitle(title);
        }
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript must be on, or the page could never call the bridge added below.
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MyGamesBillingWebViewClient(this));
        webView.setWebChromeClient(new MyGamesBillingWebChromeClient());
        // Registered before loadUrl, so the page's script finds window.mrgsBilling from its first
        // run.
        webView.addJavascriptInterface(new PageResultReceiver(), JS_INTERFACE_NAME);
        setContentView(webView);
        webView.loadUrl(MyGamesUrlBuilder.buildUrl(data));
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel with code 1, even if the page has already stored a result; a
        // result broadcast earlier is not repeated.
        sendResult(1, "User canceled purchase", null);
        finish();
    }

    @Override
    protected void onDestroy() {
        // webView is still null when onCreate returned early because the URL was empty.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPaymentPageReached() {
        // Read once into a local, because the bridge may overwrite the field meanwhile. It is null
        // if the page never reported, and BillingHelper.purchaseResult receives it as it is.
        String result = purchaseResult;
        BillingResult2 billingResult = BillingHelper.purchaseResult(result);
        // The product id and payload come from the launching intent, not from the page, and are
        // merged into the purchase JSON.
        Bundle product = new Bundle();
        product.putString(PRODUCT_ID_KEY, getIntent().getStringExtra(PRODUCT_ID_KEY));
        product.putString(DEVELOPER_PAYLOAD_KEY, getIntent().getStringExtra(DEVELOPER_PAYLOAD_KEY));
        sendResult(billingResult.getResponseCode(), billingResult.getMessage(),
            BillingHelper.createPurchaseResultJson(product, result));
        finish();
    }

    @Override
    public void onNetworkError(int errorCode, @NonNull CharSequence description) {
        // The client's error code becomes the response code unchanged.
        sendResult(errorCode, description.toString(), null);
        finish();
    }

    @Override
    public void onExternalUrl(@NonNull String url) {
        try {
            // External links open in another app, while the payment page stays where it is.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // When no app can open the link, this only logs and the purchase flow goes on.
            MRGSLog.error("MyGamesBillingActivity couldn't open " + url, e);
        }
    }

    /**
     * Sends one broadcast per payment; later outcomes of the same page are dropped.
     */
    private void sendResult(int responseCode, @NonNull String message, @Nullable String purchaseData) {
        if (resultSent) {
            return;
        }
        resultSent = true;
        Intent intent = new Intent(PurchaseReceiverRegistry.ACTION_PURCHASES_UPDATED);
        // setPackage limits delivery to receivers in this app, so purchase data is not broadcast
        // to other packages.
        intent.setPackage(getPackageName());
        intent.putExtra(BillingHelper.RESPONSE_CODE_KEY, responseCode);
        intent.putExtra(BillingHelper.RESPONSE_MESSAGE_KEY, message);
        // Cancels, errors and a missing URL send no purchase-data extra, only the code and
        // message.
        if (purchaseData != null) {
            intent.putExtra(BillingHelper.INAPP_PURCHASE_DATA_KEY, purchaseData);
        }
        sendBroadcast(intent);
    }

    /**
     * A non-static inner class, so the bridge writes this activity's purchaseResult directly.
     */
    private final class PageResultReceiver {
        @JavascriptInterface
        public void onPurchaseResult(String json) {
            // Only stores the JSON; nothing is broadcast until the success page is reached.
            purchaseResult = json;
        }
    }
}
