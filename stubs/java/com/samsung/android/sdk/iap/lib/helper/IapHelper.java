// Stand-in for Samsung IAP's IapHelper: without Galaxy Store every call ends with an initialization error; with it, the store lists the products it is given and answers unpaid unless a test sets otherwise.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class IapHelper {
    private static IapHelper instance;

    // The store: its catalogue, the account's owned purchases by purchase id, what it was asked.
    private static final Map<String, ProductVo> catalog = new LinkedHashMap<>();
    private static final Map<String, OwnedProductVo> owned = new LinkedHashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static boolean nextPaymentPaid;

    /** Tests only: a product the store lists. */
    public static synchronized void addProduct(ProductVo product) {
        catalog.put(product.getItemId(), product);
    }

    /** Tests only: the next payment is paid; without it the user cancels. One payment only. */
    public static synchronized void setNextPaymentPaid() {
        nextPaymentPaid = true;
    }

    /** Tests only: an empty store and account. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        requests.clear();
        nextPaymentPaid = false;
    }

    /** What the helper was asked, in order. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private final Context context;
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper(context);
        }
        return instance;
    }

    /**
     * The mode is only recorded and nothing here reads it, so test modes change no outcome,
     * whereas Samsung IAP fails every request in OPERATION_MODE_TEST_FAILURE.
     */
    public synchronized void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
        record("setOperationMode:" + mode);
    }

    /** An empty id list asks for every product. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        record("getProductsDetails:" + productIds);
        if (!installed()) {
            post(() -> listener.onGetProducts(notInstalled(), new ArrayList<>()));
            return;
        }
        ArrayList<ProductVo> products = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (ProductVo product : catalog.values()) {
                if (productIds.isEmpty() || ("," + productIds + ",").contains("," + product.getItemId() + ",")) {
                    products.add(product);
                }
            }
        }
        post(() -> listener.onGetProducts(none(), products));
    }

    /**
     * showSuccessDialog is dropped here; Samsung IAP shows its own result dialog when it is true.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        startPayment(itemId, passThroughParam, listener);
    }

    /**
     * No payment screen opens: the outcome comes from the in-memory catalogue and
     * setNextPaymentPaid, whereas Samsung IAP runs the purchase through Galaxy Store's payment
     * screen.
     */
    public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        record("startPayment:" + itemId);
        if (!installed()) {
            post(() -> listener.onPayment(notInstalled(), null));
            return;
        }
        final PurchaseVo purchase;
        synchronized (IapHelper.class) {
            ProductVo product = catalog.get(itemId);
            boolean paid = nextPaymentPaid;
            nextPaymentPaid = false;
            if (product == null || !paid) {
                final ErrorVo error = product == null
                        ? new ErrorVo(HelperDefine.IAP_ERROR_ITEM_UNAVAILABLE, "Item is not available", "")
                        : new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled", "");
                post(() -> listener.onPayment(error, null));
                return;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            purchase = new PurchaseVo(product, "pay-" + UUID.randomUUID(), UUID.randomUUID().toString(), date, passThroughParam);
            owned.put(purchase.getPurchaseId(), new OwnedProductVo(product, purchase.getPaymentId(), purchase.getPurchaseId(),
                    date, passThroughParam));
        }
        post(() -> listener.onPayment(none(), purchase));
    }

    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        record("getOwnedList:" + productType);
        if (!installed()) {
            post(() -> listener.onGetOwnedProducts(notInstalled(), new ArrayList<>()));
            return;
        }
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo item : owned.values()) {
                if ("all".equals(productType) || productType.equals(item.getType())) {
                    list.add(item);
                }
            }
        }
        post(() -> listener.onGetOwnedProducts(none(), list));
    }

    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        record("consumePurchasedItems:" + purchaseIds);
        if (!installed()) {
            post(() -> listener.onConsumePurchasedItems(notInstalled(), new ArrayList<>()));
            return;
        }
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String id : purchaseIds.split(",")) {
                consumed.add(new ConsumeVo(id, owned.remove(id) != null ? 0 : 1));
            }
        }
        post(() -> listener.onConsumePurchasedItems(none(), consumed));
    }

    private boolean installed() {
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    private static synchronized void record(String request) {
        requests.add(request);
    }

    private static ErrorVo none() {
        return new ErrorVo(HelperDefine.IAP_ERROR_NONE, "", "");
    }

    private static ErrorVo notInstalled() {
        return new ErrorVo(HelperDefine.IAP_ERROR_INITIALIZATION, "Galaxy Store is not installed", "");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
