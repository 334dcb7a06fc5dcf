// Stand-in for the Amazon Appstore SDK's PurchasingService: without the Appstore every request answers NOT_SUPPORTED; with it, the store lists the products it is given and answers unpaid unless a test sets otherwise.
package com.amazon.device.iap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /** The package of the Amazon Appstore; the store answers only when it is installed. */
    public static final String APPSTORE_PACKAGE = "com.amazon.venezia";

    private static PurchasingListener listener;
    private static Context context;

    // The store: its catalogue, the account's receipts not yet fulfilled (consumables) or kept (others), what it was asked.
    private static final Map<String, Product> catalog = new LinkedHashMap<>();
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final List<String> requests = new ArrayList<>();
    /**
     * One fixed account with marketplace US answers every request in this stub, whereas the
     * Appstore reports the signed-in user's account.
     */
    private static final UserData user = new UserData("amzn1.account.stand-in", "US");
    private static boolean nextPurchasePaid;

    private PurchasingService() {
    }

    /** Tests only: a product the store lists. */
    public static synchronized void addProduct(Product product) {
        catalog.put(product.getSku(), product);
    }

    /** Tests only: the next purchase is paid; without it the user closes the purchase dialog. One purchase only. */
    public static synchronized void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    /** Tests only: an empty store and account. */
    public static synchronized void reset() {
        catalog.clear();
        receipts.clear();
        requests.clear();
        nextPurchasePaid = false;
    }

    /** What the service was asked, in order. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public static synchronized void registerListener(Context appContext, PurchasingListener purchasingListener) {
        context = appContext.getApplicationContext();
        listener = purchasingListener;
    }

    /**
     * Only recorded here, and purchase never answers PENDING; the Appstore may answer PENDING for
     * purchases awaiting approval once this is enabled.
     */
    public static synchronized void enablePendingPurchases() {
        requests.add("enablePendingPurchases");
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = record("getProductData:" + skus);
        if (!appstoreInstalled()) {
            deliver(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.NOT_SUPPORTED,
                Collections.emptyMap(), skus)));
            return id;
        }
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        synchronized (PurchasingService.class) {
            for (String sku : skus) {
                if (catalog.containsKey(sku)) {
                    found.put(sku, catalog.get(sku));
                } else {
                    unavailable.add(sku);
                }
            }
        }
        deliver(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
            found, unavailable)));
        return id;
    }

    /**
     * Nothing asks the user here: the purchase is paid only if setNextPurchasePaid was called. Any
     * call made with the Appstore present uses that flag up, even one for an unknown or already
     * owned SKU.
     */
    public static RequestId purchase(String sku) {
        RequestId id = record("purchase:" + sku);
        if (!appstoreInstalled()) {
            deliver(l -> l.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null)));
            return id;
        }
        final PurchaseResponse response;
        synchronized (PurchasingService.class) {
            Product product = catalog.get(sku);
            boolean paid = nextPurchasePaid;
            nextPurchasePaid = false;
            if (product == null) {
                response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.INVALID_SKU, user, null);
            } else if (product.getProductType() != ProductType.CONSUMABLE && owns(sku)) {
                response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user, null);
            } else if (!paid) {
                response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null);
            } else {
                Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null);
                receipts.put(receipt.getReceiptId(), receipt);
                response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, user, receipt);
            }
        }
        deliver(l -> l.onPurchaseResponse(response));
        return id;
    }

    /**
     * The reset flag is only recorded: every call lists all kept receipts, whereas the Appstore
     * given false returns only what changed since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = record("getPurchaseUpdates:" + reset);
        if (!appstoreInstalled()) {
            deliver(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED,
                null, Collections.emptyList())));
            return id;
        }
        final List<Receipt> list;
        synchronized (PurchasingService.class) {
            list = new ArrayList<>(receipts.values());
        }
        deliver(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
            user, list)));
        return id;
    }

    /** A fulfilled consumable leaves the account's receipts; other receipts stay. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        record("notifyFulfillment:" + receiptId + ":" + result);
        synchronized (PurchasingService.class) {
            Receipt receipt = receipts.get(receiptId);
            if (receipt != null && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE) {
                receipts.remove(receiptId);
            }
        }
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : receipts.values()) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    private static synchronized boolean appstoreInstalled() {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(APPSTORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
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
