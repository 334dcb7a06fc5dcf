// Stand-in for the Amazon Appstore SDK's PurchasingService on a device without the Appstore: every request answers NOT_SUPPORTED.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final List<String> requests = new ArrayList<>();

    private PurchasingService() {
    }

    /** What the service was asked, in order. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized void enablePendingPurchases() {
        requests.add("enablePendingPurchases");
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = record("getProductData:" + skus);
        deliver(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.NOT_SUPPORTED,
            Collections.emptyMap(), skus)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = record("purchase:" + sku);
        deliver(l -> l.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = record("getPurchaseUpdates:" + reset);
        deliver(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED,
            null, Collections.emptyList())));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        record("notifyFulfillment:" + receiptId + ":" + result);
    }

    private static synchronized RequestId record(String request) {
        requests.add(request);
        return new RequestId();
    }

    private interface Delivery {
        void to(PurchasingListener listener);
    }

    private static void deliver(Delivery delivery) {
        final PurchasingListener target;
        synchronized (PurchasingService.class) {
            target = listener;
        }
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> delivery.to(target));
        }
    }
}
