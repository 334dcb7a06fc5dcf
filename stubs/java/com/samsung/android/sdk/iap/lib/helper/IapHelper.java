// Stand-in for Samsung IAP's IapHelper on a device without Galaxy Store: every call ends with an initialization error.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;
import java.util.List;

public class IapHelper {
    private static IapHelper instance;
    private final List<String> requests = new ArrayList<>();
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** What the helper was asked, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
        requests.add("setOperationMode:" + mode);
    }

    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        record("getProductsDetails:" + productIds);
        post(() -> listener.onGetProducts(notInstalled(), new ArrayList<>()));
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        startPayment(itemId, passThroughParam, listener);
    }

    public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        record("startPayment:" + itemId);
        post(() -> listener.onPayment(notInstalled(), null));
    }

    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        record("getOwnedList:" + productType);
        post(() -> listener.onGetOwnedProducts(notInstalled(), new ArrayList<>()));
    }

    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        record("consumePurchasedItems:" + purchaseIds);
        post(() -> listener.onConsumePurchasedItems(notInstalled(), new ArrayList<>()));
    }

    private synchronized void record(String request) {
        requests.add(request);
    }

    private static ErrorVo notInstalled() {
        return new ErrorVo(HelperDefine.IAP_ERROR_INITIALIZATION, "Galaxy Store is not installed", "");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
