// Stand-in for HMS IapClient: without HMS Core every call fails; with it, the store lists the products it is given and answers unpaid unless a test sets otherwise.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IapClient {
    /** The code HMS gives when HMS Core is missing. */
    public static final int HMS_CORE_NOT_INSTALLED = 60050;
    /** The package of HMS Core; the store is there only when it is installed. */
    public static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    /** Purchase states of InAppPurchaseData. */
    public static final int PURCHASED = 0;
    public static final int PENDING = 3;

    static final String EXTRA_RETURN_CODE = "returnCode";
    static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    static final String EXTRA_SIGNATURE = "inAppDataSignature";
    private static final int CANCELLED = 60000;

    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
        int IN_APP_NONCONSUMABLE = 1;
        int IN_APP_SUBSCRIPTION = 2;
    }

    // The store: its catalogue, the account's owned purchases (data JSON by token), what it was asked.
    private static final Map<String, ProductInfo> catalog = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static Integer nextPurchaseState;

    /** Tests only: a product the store lists. */
    public static synchronized void addProduct(ProductInfo product) {
        catalog.put(product.getProductId(), product);
    }

    /** Tests only: the next payment page is paid (PURCHASED) or left PENDING; without it the user cancels. One page only. */
    public static synchronized void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** Tests only: an empty store and account. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        requests.clear();
        nextPurchaseState = null;
    }

    /** What the client was asked, in order. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private final Context context;

    IapClient(Context context) {
        this.context = context;
    }

    public void enablePendingPurchase() {
        // Only recorded here: a PENDING page set through setNextPurchaseState comes whether or not
        // this was called, while HMS gives pending purchases only to apps that enabled them.
        record("enablePendingPurchase");
    }

    public Task<IsEnvReadyResult> isEnvReady(boolean showLoginUi) {
        if (!hmsCoreInstalled()) {
            return fail("isEnvReady");
        }
        record("isEnvReady");
        // Ready as soon as HMS Core is installed, and showLoginUi goes unused; HMS also fails here
        // when no HUAWEI ID is signed in.
        return Task.forResult(new IsEnvReadyResult(0, ""));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        if (!hmsCoreInstalled()) {
            return fail("obtainProductInfo:" + req.getProductIds());
        }
        record("obtainProductInfo:" + req.getProductIds());
        List<ProductInfo> found = new ArrayList<>();
        synchronized (IapClient.class) {
            for (String id : req.getProductIds()) {
                ProductInfo product = catalog.get(id);
                if (product != null && product.getPriceType() == req.getPriceType()) {
                    found.add(product);
                }
            }
        }
        return Task.forResult(new ProductInfoResult(found));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        if (!hmsCoreInstalled()) {
            return fail("obtainOwnedPurchases:" + req.getPriceType());
        }
        record("obtainOwnedPurchases:" + req.getPriceType());
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        List<String> items = new ArrayList<>();
        synchronized (IapClient.class) {
            for (JSONObject purchase : owned.values()) {
                if (purchase.optInt("kind") == req.getPriceType()) {
                    data.add(purchase.toString());
                    signatures.add(sign(purchase.toString()));
                    items.add(purchase.optString("productId"));
                }
            }
        }
        // Every matching purchase comes back in one page; HMS splits results into pages with a
        // continuation token.
        return Task.forResult(new OwnedPurchasesResult(data, signatures, items));
    }

    /** The purchase status resolves to the payment page; the page's answer is decided here. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        if (!hmsCoreInstalled()) {
            return fail("createPurchaseIntent:" + req.getProductId());
        }
        final Intent page = new Intent("com.huawei.hms.iap.action.PAY").setPackage(HMS_CORE_PACKAGE);
        synchronized (IapClient.class) {
            requests.add("createPurchaseIntent:" + req.getProductId());
            ProductInfo product = catalog.get(req.getProductId());
            if (product == null) {
                return Task.forException(new IllegalArgumentException("60051: product " + req.getProductId() + " does not exist"));
            }
            Integer state = nextPurchaseState;
            nextPurchaseState = null;
            if (state == null) {
                page.putExtra(EXTRA_RETURN_CODE, CANCELLED);
            } else {
                try {
                    JSONObject purchase = new JSONObject()
                            .put("orderId", "HW." + UUID.randomUUID())
                            .put("productId", product.getProductId())
                            .put("kind", product.getPriceType())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", state)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("developerPayload", req.getDeveloperPayload());
                    owned.put(purchase.getString("purchaseToken"), purchase);
                    page.putExtra(EXTRA_RETURN_CODE, 0);
                    page.putExtra(EXTRA_PURCHASE_DATA, purchase.toString());
                    page.putExtra(EXTRA_SIGNATURE, sign(purchase.toString()));
                } catch (JSONException e) {
                    return Task.forException(e);
                }
            }
        }
        return Task.forResult(new PurchaseIntentResult(new Status(0, null, page)));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (!hmsCoreInstalled()) {
            return fail("consumeOwnedPurchase:" + req.getPurchaseToken());
        }
        synchronized (IapClient.class) {
            requests.add("consumeOwnedPurchase:" + req.getPurchaseToken());
            if (owned.remove(req.getPurchaseToken()) == null) {
                return Task.forException(new IllegalStateException("60051: purchase is not owned"));
            }
        }
        return Task.forResult(new ConsumeOwnedPurchaseResult(0, "success"));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        if (!hmsCoreInstalled()) {
            return fail("startIapActivity:" + req.getType());
        }
        record("startIapActivity:" + req.getType());
        return Task.forResult(new StartIapActivityResult(
                new Intent("com.huawei.hms.iap.action.SUBSCRIPTIONS").setPackage(HMS_CORE_PACKAGE)));
    }

    /** Reads the payment page's answer; a page closed without one reads as cancelled. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(data != null ? data.getIntExtra(EXTRA_RETURN_CODE, CANCELLED) : CANCELLED);
        if (info.getReturnCode() == CANCELLED) {
            info.setErrMsg("cancelled");
        } else {
            info.setInAppPurchaseData(data.getStringExtra(EXTRA_PURCHASE_DATA));
            info.setInAppDataSignature(data.getStringExtra(EXTRA_SIGNATURE));
        }
        return info;
    }

    private boolean hmsCoreInstalled() {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String sign(String data) {
        // Only a hex string of the data's hash, unlike the store's RSA signature, so it won't pass
        // a check against the app's public key.
        return Integer.toHexString(data.hashCode());
    }

    private static synchronized void record(String request) {
        requests.add(request);
    }

    /**
     * Fails with a plain IllegalStateException that carries the code in its message, unlike HMS,
     * which fails with an IapApiException whose status code callers read.
     */
    private static <T> Task<T> fail(String request) {
        record(request);
        return Task.forException(new IllegalStateException(HMS_CORE_NOT_INSTALLED + ": HMS Core is not installed"));
    }
}
