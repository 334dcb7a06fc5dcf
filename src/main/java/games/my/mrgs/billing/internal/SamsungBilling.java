/*
 * Implements a store billing backend on top of the Samsung IAP helper, turning its callbacks into
 * the base class's load, purchase, restore and failure reports. Product loading joins the
 * requested ids into one comma-separated query and wraps each returned ProductVo as a
 * SamsungProduct. A purchase starts on the UI thread, and its result is sorted into cancel,
 * failure or success; a success is queued as a receipt with the transfer manager rather than
 * reported directly. onPurchaseValidated then consumes the item and reports success only after the
 * consume succeeds. Restore fetches all owned items and always reports a list, empty on any error.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class SamsungBilling extends AbstractStoreBilling<SamsungProduct, BaseTransaction> {
    /**
     * Shared by every call below; its operation mode is set once, in the constructor, from the
     * params.
     */
    private final IapHelper iapHelper;

    public SamsungBilling(@NonNull Context ctx, @NonNull MRGSSamsungBillingParams params) {
        super("samsung");
        Preconditions.checkNotNull(ctx, "Context cannot be null.");
        Preconditions.checkNotNull(params, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(params.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        // The null checks run first, so a missing context, params or operation mode fails here
        // rather than inside the helper.
        iapHelper = IapHelper.getInstance(ctx);
        iapHelper.setOperationMode(OperationModeMapper.toHelperOperationMode(params.getOperationMode()));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only a status of 0 from the package check counts as available; every other value gives
        // false.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        // A null callback is ignored, and then no availability check runs at all.
        if (callback == null) {
            return;
        }
        callback.onAvailable(isBillingAvailable(context));
    }

    @Override
    public void startPurchase(@NonNull final Activity activity, @NonNull final PurchaseContext<SamsungProduct> purchaseContext) {
        // The sku and payload are read on the calling thread; only the payment call itself is
        // posted to the UI thread.
        final String pid = purchaseContext.getProduct().getSku();
        final String developerPayload = purchaseContext.getDeveloperPayload();

        MRGSThreadUtil.runOnUiThread(() -> {
            BillingMetrics.logPurchasingEvent();
            // The helper's result comes back through this lambda together with the same
            // purchaseContext, which is how onPaymentResult knows the product.
            iapHelper.startPayment(pid, developerPayload, (error, purchaseVo) -> onPaymentResult(purchaseContext, error, purchaseVo));
        });
    }

    private void onPaymentResult(@NonNull PurchaseContext<SamsungProduct> purchaseContext, ErrorVo err, PurchaseVo purchaseVo) {
        final SamsungProduct product = purchaseContext.getProduct();
        handlePaymentResult(product, purchaseVo, err);
    }

    /**
     * Builds a nested request and queues it with MRGSTransferManager. It has a GET part with the
     * action and sku, a POST body with the transaction fields and a product summary, and sending
     * params holding two flags and a copy of the store data.
     */
    private void sendPurchaseReceipt(@NonNull SamsungProduct product, @NonNull BaseTransaction transaction) {
        Map product_json = new MRGSMap();
        product_json.put("localizedDescription", product.getDescription());
        product_json.put("localizedTitle", product.getTitle());
        product_json.put("productIdentifier", product.getSku());
        try {
            // The reported price is numeric when possible. Example: micros "1990000" with currency
            // "EUR" gives price 1.99 and localeIdentifier "EUR". Zero micros or an empty currency
            // fall back to the display price.
            long priceMicros = Long.parseLong(product.getPriceMicros());
            String currencyCode = product.getCurrency();
            if (priceMicros > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                product_json.put("price", (double)priceMicros * 1e-6);
                product_json.put("localeIdentifier", currencyCode);
            } else {
                product_json.put("price", product.getPrice());
            }
        } catch (Throwable ignored) {
            product_json.put("price", product.getPrice());
        }

        final Map samsung_billing_receipt = new MRGSMap();
        samsung_billing_receipt.put("productId", product.getSku());
        samsung_billing_receipt.put("transaction_id", transaction.getReceipt());
        samsung_billing_receipt.put("price_amount_micros", product.getPriceMicros());
        samsung_billing_receipt.put("price_currency_code", product.getCurrency());
        samsung_billing_receipt.put("type", product.getType());

        final MRGSMap transfer_item = new MRGSMap();
        final Map get_request = new MRGSMap();
        get_request.put("action", "BankCheckReceipt");
        get_request.put("sq", product.getSku());
        transfer_item.put("GET", get_request);

        final Map post_request = new MRGSMap();
        // transactionReceipt takes getProductId3, while transactionId here and transaction_id in
        // SAMSUNG_ITEM both take getReceipt.
        post_request.put("transactionReceipt", transaction.getProductId3());
        post_request.put("transactionIdentifier", product.getSku());
        post_request.put("transactionId", transaction.getReceipt());
        post_request.put("product", product_json);
        post_request.put("platform", "Android");
        post_request.put("billing", "samsung");
        // Optional fields are added only when non-empty, so an empty payload or verify URL is left
        // out of the body rather than sent blank.
        if (MRGSStringUtils.isNotEmpty(transaction.getPurchaseToken2())) {
            post_request.put("developerPayload", transaction.getPurchaseToken2());
        }
        if (MRGSStringUtils.isNotEmpty(transaction.getExtraData())) {
            post_request.put("verifyUrl", transaction.getExtraData());
        }
        transfer_item.put("POST", post_request);

        final Map transfer_params = new MRGSMap();
        transfer_params.put("SEND_NOW", Boolean.TRUE);
        transfer_params.put("SECURE", Boolean.TRUE);
        transfer_params.put("SAMSUNG_ITEM", samsung_billing_receipt);
        transfer_item.put("SENDING_PARAMS", transfer_params);

        MRGSTransferManager.addToSendingBuffer(transfer_item);
    }

    @Override
    public void startRestore() {
        // Requests owned items of every type; the result arrives in onGetOwnedProducts.
        iapHelper.getOwnedList("all", this::onGetOwnedProducts);
    }

    /**
     * Calls onRestoreTransactions exactly once on every path. The list is empty when the error
     * object is missing, when its code is nonzero, or when nothing is owned.
     */
    private void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> mOwnedProductVoList) {
        List<BaseTransaction> transaction = new ArrayList<>();
        // A missing error object is treated as failure; success requires an ErrorVo whose code is
        // 0.
        if (errorVo == null) {
            MRGSLog.d("MRGSBilling Unknown error while restore transactions from Samsung Store.");
            onRestoreTransactions(transaction);
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            String errStr = String.format(Locale.US, "MRGSBilling Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode());
            MRGSLog.d(errStr);
            onRestoreTransactions(transaction);
            return;
        }

        if (mOwnedProductVoList == null || mOwnedProductVoList.isEmpty()) {
            MRGSLog.d("MRGSBilling There are no owned purchases in Samsung Store.");
            onRestoreTransactions(transaction);
            return;
        }

        for (OwnedProductVo ownedProductVo : mOwnedProductVoList) {
            // Each owned item becomes an OwnedProduct, in the order the helper returned them.
            transaction.add(new OwnedProduct(ownedProductVo));
        }

        onRestoreTransactions(transaction);
    }

    @Override
    @MainThread
    public void onPurchaseValidated(@NonNull SamsungProduct product, @NonNull BaseTransaction transaction, @NonNull ValidationResultV2 validationResult) {
        // An invalid transaction is failed here and never reaches the consume call.
        if (!transaction.isValid()) {
            MRGSError err = MRGSBillingError.MRGSBillingError(0, "Purchase transaction is not valid");
            onPurchaseFailed(err, product, transaction, validationResult);
            return;
        }
        // Consumption is keyed by getProductId3, and success is reported only from the consume
        // callback.
        iapHelper.consumePurchasedItems(transaction.getProductId3(), (error, consumeList) -> handleConsumeResult(product, transaction, validationResult, error, consumeList));
    }

    private void handleConsumeResult(SamsungProduct product, BaseTransaction transaction, ValidationResultV2 validationResult,
                                     @Nullable ErrorVo error, @Nullable ArrayList consumeList) {
        // As elsewhere, a null ErrorVo counts as failure. Both failure paths log a
        // consuming-failed metric before reporting.
        if (error == null) {
            MRGSError err = MRGSBillingError.MRGSBillingError(0, "Couldn't consume purchase");
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(err, product, transaction, validationResult);
            return;
        }
        if (error.getErrorCode() != 0) {
            MRGSError err = MRGSBillingError.samsung(error.getErrorCode(), "error: " + error.getErrorString() + " extraError: " + error.getExtraString());
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(err, product, transaction, validationResult);
            return;
        }
        // Each entry is cast to ConsumeVo only to log its dump; the list does not affect the
        // outcome.
        for (Object consVo : consumeList) {
            MRGSLog.d("MRGSBilling Consumed item " + ((ConsumeVo) consVo).dump());
        }
        onPurchaseSuccess(product, transaction, validationResult);
    }

    private void onGetProducts(@Nullable ErrorVo err, @Nullable ArrayList<ProductVo> productList) {
        final ErrorVo localErr = err;
        if (localErr == null) {
            onProductsLoadFailed(MRGSBillingError.MRGSBillingError(0, "Unknown error loading products info from Samsung Store"));
            return;
        }

        // The message prefers the error string and falls back to the full dump when that string is
        // empty.
        if (localErr.getErrorCode() != 0) {
            final int code = err.getErrorCode();
            final String errorString = err.getErrorString();
            onProductsLoadFailed(MRGSBillingError.samsung(code, MRGSStringUtils.isEmpty(errorString) ? err.dump() : errorString));
            return;
        }

        // On code 0 every ProductVo is wrapped, and the second list passed on is always empty.
        final List<SamsungProduct> products = new ArrayList<>(productList.size());
        for (ProductVo item : productList) {
            products.add(new SamsungProduct(item));
        }
        onProductsLoaded(products, Collections.emptyList());
    }

    private void handlePaymentResult(@NonNull SamsungProduct product, PurchaseVo purchaseVo, @Nullable ErrorVo error) {
        // Outcomes are as follows. No error and no purchase fails. Code 1 cancels. Any other
        // nonzero code fails. A purchase with no error or with code 0 is logged as purchased and
        // its receipt is sent.
        if (error == null && purchaseVo == null) {
            MRGSError err = MRGSBillingError.MRGSBillingError(0, "Unknown error onPayment from Samsung Store");
            onPurchaseFailed(err, product, null, null);
            return;
        }
        // The transaction is built before the error checks, so cancel and failure reports still
        // carry it whenever the helper returned a purchase.
        SamsungTransaction transaction = purchaseVo != null ? new SamsungTransaction(purchaseVo) : null;
        // Code 1 logs a cancel event and reports the purchase as cancelled.
        if (error != null && error.getErrorCode() == 1) {
            BillingMetrics.logCanceledEvent();
            onPurchaseCanceled(product, transaction);
            return;
        } else if (error != null && error.getErrorCode() != 0) {
            MRGSError err = MRGSBillingError.samsung(error.getErrorCode(), "error: " + error.getErrorString() + "errorExtra: " + error.getExtraString());
            BillingMetrics.logFailedEvent();
            onPurchaseFailed(err, product, transaction, null);
            return;
        }

        // Reached when the code is 0 but there is no PurchaseVo; this fails without a transaction.
        if (transaction == null) {
            MRGSError err = MRGSBillingError.MRGSBillingError(0, "onPayment don't have error, but also don't have purchaseVo.");
            onPurchaseFailed(err, product, null, null);
            return;
        }

        BillingMetrics.logPurchasedEvent();

        // Send transaction
        sendPurchaseReceipt(product, transaction);
    }

    @Override
    public void loadProducts3(@NonNull Set<? extends MRGSPair<String, String>> productIdList) {
        // Only the first element of each pair is used, and the HashSet drops duplicate ids.
        // Example: pairs (a,x), (b,y), (a,z) give "a,b" or "b,a", since the set has no fixed
        // order.
        Set<String> productIdStringList = new HashSet<>(productIdList.size());
        for (MRGSPair<String, String> pair : productIdList) {
            productIdStringList.add(pair.first);
        }

        // An empty input set yields an empty string, which is still passed to the helper.
        String productIdListStr = String.join(",", productIdStringList);
        iapHelper.getProductsDetails(productIdListStr, this::onGetProducts);
    }

    @NonNull
    @Override
    public HttpRequest buildValidationRequest(@NonNull SamsungProduct product, @NonNull BaseTransaction transaction) throws Exception {
        return null;
    }
}
