/*
 * Drives in-app purchases through the HMS IAP client. It connects on demand, starts purchase
 * intents, turns purchase results into transactions, queues receipts for sending and consumes
 * consumables after validation. Entry points that need the store go through runWhenAvailable,
 * which queues work in pendingActions and starts at most one isEnvReady attempt at a time; when
 * that attempt succeeds or fails, the queue is drained onto the UI thread. The developer payload
 * given to startPurchase is kept in payloadStorage3 by SKU, so sendReceipt can later read the user
 * from it for consumables. Outcomes reach callers through the inherited onPurchaseSuccess,
 * onPurchaseFailed, onPurchasePending and onPurchaseCanceled methods, along with BillingMetrics
 * events.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiBilling extends AbstractStoreBilling<HuaweiBillingProduct, PurchaseTransaction2> implements PurchaseResultCallback
{
    /**
     * Created once from the constructor's context; every store request in this class goes through
     * this client.
     */
    private final IapClient iapClient;

    /**
     * connecting is true only while an isEnvReady request is outstanding, and connected is true
     * only after a result with return code 0. A failure resets both to false. Together they stop
     * connectToService from starting a second attempt.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Holds the latest isEnvReady result, even one that did not connect, and stays null until the
     * first result arrives; sendReceipt reads the carrier id from it.
     */
    @Nullable
    private IsEnvReadyResult envReadyResult = null;

    /**
     * Filled by runWhenAvailable while not connected, and emptied by runPendingActions from the
     * connection callbacks.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();

    /**
     * Written by startPurchase keyed by SKU, and read by sendReceipt to get the user of a
     * consumable purchase.
     */
    private final PayloadStorage payloadStorage3 = new PayloadStorage();

    /**
     * A null context fails the precondition before any client is made. Pending purchase support is
     * switched on here, once, before any request can be sent.
     */
    public HuaweiBilling(@NonNull Context context)
    {
        super("huawei");
        Preconditions.checkNotNull(context, "Context cannot be null.");

        iapClient = Iap.getIapClient(context);
        iapClient.enablePendingPurchase();
    }

    @NonNull
    @Override
    public HttpRequest buildValidationRequest(@NonNull HuaweiBillingProduct product,
                                              @NonNull PurchaseTransaction2 transaction)
        throws Exception
    {
        return null;
    }

    /**
     * Non-"cons" types succeed at once. Consumables must first be consumed in the store. Success
     * is reported only after consumption succeeds; otherwise the same transaction and validation
     * are reported as failed.
     */
    @Override
    @MainThread
    public void onPurchaseValidated(@NonNull HuaweiBillingProduct product,
                                    @NonNull PurchaseTransaction2 transaction,
                                    @NonNull ValidationResultV2 validation)
    {
        if (!product.getType().equals("cons"))
        {
            onPurchaseSuccess(product, transaction, validation);
            return;
        }

        // The consume request is built and sent from a background thread. Its listeners then call
        // onConsumeResult or onConsumeFailed.
        MRGSThreadUtil.invokeInBackground(() ->
        {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(transaction.getPurchaseToken());

            iapClient.consumeOwnedPurchase(req)
                     .addOnSuccessListener(result -> onConsumeResult(product, transaction, validation, result))
                     .addOnFailureListener(exception -> onConsumeFailed(product, transaction, validation, exception));
        });
    }

    private void onConsumeResult(HuaweiBillingProduct product,
                                 PurchaseTransaction2 transaction,
                                 ValidationResultV2 validation,
                                 ConsumeOwnedPurchaseResult result)
    {
        // Any status other than Status.SUCCESS becomes a Huawei error that carries the result's
        // return code and message.
        if (result.getStatus() == Status.SUCCESS)
        {
            onPurchaseSuccess(product, transaction, validation);
        }
        else
        {
            onPurchaseFailed(MRGSBillingError.huawei(result.getReturnCode(), result.getErrMsg()),
                             product,
                             transaction,
                             validation);
        }
    }

    /**
     * Handles an exception from the consume call: it is logged, counted as a consuming-failed
     * metric and reported with its message.
     */
    private void onConsumeFailed(HuaweiBillingProduct product,
                                 PurchaseTransaction2 transaction,
                                 ValidationResultV2 validation,
                                 Exception exception)
    {
        MRGSLog.d("MRGSBilling consumeOwnedPurchase failed: " + exception);
        exception.getMessage();
        MRGSError error = MRGSBillingError.MRGSBillingError(1,
                                                            exception.getMessage());
        BillingMetrics.logConsumingFailedEvent();
        onPurchaseFailed(error, product, transaction, validation);
    }

    /**
     * Reads the current flag only and never starts a connection, so it returns false until a
     * connection attempt has succeeded.
     */
    @Override
    public boolean isBillingAvailable(Context context)
    {
        return isBillingReady();
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity)
    {
        // On success, the returned result starts the store activity over the given activity; a
        // failure is only logged.
        StartIapActivityReq startIapActivityRequest = new StartIapActivityReq();
        startIapActivityRequest.setType(2);
        iapClient.startIapActivity(startIapActivityRequest)
                 .addOnSuccessListener(startIapActivityResult -> showIapActivity(activity, startIapActivityResult))
                 .addOnFailureListener(HuaweiBilling::logStartIapFailure);
    }

    @Override
    public void startRestore()
    {
        // Waits for a connection, then moves from the UI thread to a background thread to collect
        // owned purchases. The new empty list and this instance are handed to RestoreCallback.
        runWhenAvailable(() -> MRGSThreadUtil.invokeInBackground(() ->
        {
            final List<PurchaseTransaction2> restored = new ArrayList<>();
            final OwnedPurchasesCollector restoreLoader = new OwnedPurchasesCollector(iapClient);
            restoreLoader.collect(new RestoreCallback(HuaweiBilling.this, restored));
        }));
    }

    @Override
    public void loadProducts3(@NonNull final Set<? extends MRGSPair<String, String>> skus)
    {
        // UnownedSkuCallback gets the requested pairs as well as the loaded products, so it can
        // report the SKUs the store did not return.
        runWhenAvailable(() ->
        {
            ProductInfoCollector productInfoLoader = new ProductInfoCollector(iapClient, skus);
            productInfoLoader.collect(new UnownedSkuCallback(HuaweiBilling.this, skus));
        });
    }

    @Override
    public void startPurchase(@NonNull final Activity activity,
                              @NonNull final PurchaseContext<HuaweiBillingProduct> purchaseContext)
    {
        final MRGSBillingProduct product = purchaseContext.getProduct();
        final String developerPayload = purchaseContext.getDeveloperPayload();

        // The payload is stored before waiting for the connection, so it is already in place even
        // when the request itself is queued.
        payloadStorage3.putPayload(product.getSku(), developerPayload);

        runWhenAvailable(() ->
        {
            final PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(product.getSku());
            req.setPriceType(ProductTypeParser.parseProductType(product.getType()));
            // A null or empty payload is left off the request entirely.
            if (MRGSStringUtils.isNotEmpty(developerPayload))
            {
                req.setDeveloperPayload(developerPayload);
            }

            BillingMetrics.logPurchasingEvent();
            iapClient.createPurchaseIntent(req)
                     .addOnSuccessListener(result -> onPurchaseIntentResult(product, activity, result))
                     .addOnFailureListener(exception -> onPurchaseIntentFailed(product, exception));
        });
    }

    /**
     * The intent result must carry a status that has a resolution; that status is wrapped in
     * StatusFix and handed to the proxy activity. A null result, a null status or a missing
     * resolution each fail the purchase with no transaction.
     */
    private void onPurchaseIntentResult(MRGSBillingProduct product, Activity activity, PurchaseIntentResult result)
    {
        if (result == null)
        {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                                                                    "result is null."),
                             product,
                             null,
                             null);
            return;
        }

        Status status = result.getStatus();
        if (status == null)
        {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                                                                    "status is null."),
                             product,
                             null,
                             null);
            return;
        }

        if (status.hasResolution())
        {
            HuaweiBillingProxyActivity.start(activity, new StatusFix(status));
        }
        else
        {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                                                                    "resolution intent is null."),
                             product,
                             null,
                             null);
        }
    }

    private void onPurchaseIntentFailed(MRGSBillingProduct product, Exception exception)
    {
        MRGSLog.d("MRGSBilling createPurchaseIntent, onFiled: " + exception);
        onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                                                                exception.getMessage()),
                         product,
                         null,
                         null);
    }

    @Override
    public void onPurchaseResult(int resultCode, @Nullable PurchaseResultInfo purchaseResultInfo)
    {
        // Result code 0 counts as a purchase only when info is present; code 0 with null info
        // falls through to the error branch. Any code other than 0 or the cancel code is counted
        // as failed.
        if (resultCode == 0 && purchaseResultInfo != null)
        {
            BillingMetrics.logPurchasedEvent();
            processPurchaseInBackground(purchaseResultInfo);
        }
        // 60000: the purchase was canceled
        else if (resultCode == 60000)
        {
            BillingMetrics.logCanceledEvent();
            onPurchaseCanceled(purchaseResultInfo);
        }
        else
        {
            BillingMetrics.logFailedEvent();
            onPurchaseError(resultCode, purchaseResultInfo);
        }
    }

    private void processPurchaseInBackground(@NonNull final PurchaseResultInfo purchaseResultInfo)
    {
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchase(purchaseResultInfo));
    }

    /**
     * Parses the info into a transaction. A parse failure is reported with error code 3 and a
     * placeholder product named "unknown". Otherwise the product is looked up by SKU, where it may
     * be null, and the purchase state chooses the path. Any state not listed becomes a failure
     * whose message holds the state.
     */
    private void proceedPurchase(@NonNull PurchaseResultInfo info)
    {
        PurchaseTransaction2 transaction;
        try
        {
            transaction = new PurchaseTransaction2(info);
        }
        catch (JSONException e)
        {
            MRGSLog.d("MRGSBilling proceedPurchase failed: " + e);
            BillingProduct product = new BillingProduct("unknown");
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(3, "" + e),
                             product,
                             null,
                             null);
            return;
        }
        final HuaweiBillingProduct product = getProduct(transaction.getSku());

        // 0 is a paid purchase; 3 and an unset state are reported as pending
        switch (transaction.getPurchaseState())
        {
            case 0:
                finishPurchase(product, transaction);
                break;

            case 3:
            case Integer.MIN_VALUE:
                reportCanceledPurchase(product, transaction);
                break;

            default:
                reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + transaction.getPurchaseState()),
                    product,
                    transaction
                                   );
                break;
        }
    }

    /**
     * A SKU that this billing does not know fails with an unknownProduct error and a placeholder
     * product built from that SKU; a known product moves on to sendReceipt.
     */
    private void finishPurchase(@Nullable final HuaweiBillingProduct product,
                                @NonNull PurchaseTransaction2 transaction)
    {
        if (product == null)
        {
            String sku = transaction.getSku();
            BillingProduct unknownProduct = new BillingProduct(sku);
            MRGSError error = MRGSBillingError.unknownProduct(sku);
            onPurchaseFailed(error, unknownProduct, transaction, null);
            return;
        }

        sendReceipt(product, transaction);
    }

    private void sendReceipt(@NonNull final HuaweiBillingProduct product,
                             @NonNull PurchaseTransaction2 transaction)
    {
        // The receipt body is a JSON map of the signature and the raw purchase data from the
        // store.
        MRGSMap receiptData = new MRGSMap().addObject("signature", transaction.getSignature())
                                           .addObject("data",
                                                      transaction.getPurchaseResultInfo().getInAppPurchaseData());

        String transactionReceipt = MRGSJson.stringWithMap(receiptData);
        // getPriceMicros must hold a decimal long, or parseLong throws. Example: 1990000 micros
        // with currency "USD" becomes 1.99 USD. Zero micros or an empty currency falls back to
        // product.getPrice().
        long priceMicros = Long.parseLong(product.getPriceMicros());

        String currency = product.getCurrency();
        MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);
        if ((priceMicros > 0) && !MRGSStringUtils.isEmpty(currency))
        {
            receipt.setPrice(priceMicros * 0.000001, currency);
        }
        else
        {
            receipt.setPrice(product.getPrice());
        }
        receipt.setProductDescription(product.getDescription()).setProductTitle(product.getTitle())
               .setProductSku(product.getSku()).setTransactionReceipt(transactionReceipt)
               .setTransactionId(transaction.getTransactionId()).setDeveloperPayload(transaction.getDeveloperPayload()).setBilling("huawei");

        // The field is read into a local once, and a carrier id is added only when it is
        // non-empty.
        IsEnvReadyResult envReadyResult = this.envReadyResult;
        if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId()))
        {
            receipt.setCarrierId(this.envReadyResult.getCarrierId());
        }

        // For consumables, the user comes from the payload stored for the SKU, then the current
        // user, then an empty string. Other types use the current user or an empty string.
        if (product.getType().equals("cons"))
        {
            receipt
                .setUserId(payloadStorage3.retrieveUserFromPayload(product.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
        }
        else
        {
            receipt.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }

        receipt.setProductType(product.getType());
        receipt.setHuaweiPurchaseInfo(product.getSku(), transaction.getTransactionId(), product.getType(), priceMicros, product.getCurrency());

        // The receipt is only added to the sending buffer here; no success is reported from this
        // method.
        MRGSTransferManager.addToSendingBuffer(receipt);
    }

    /**
     * Reports the transaction as pending, using a placeholder product built from its SKU when the
     * lookup returned null.
     */
    private void reportCanceledPurchase(@Nullable final MRGSBillingProduct product,
                                        @NonNull PurchaseTransaction2 transaction)
    {
        final MRGSBillingProduct actualProduct = (product != null) ? product :
            new BillingProduct(transaction.getSku());
        onPurchasePending(actualProduct, transaction);
    }

    private void reportPurchaseError(@NonNull final MRGSError error,
                                     @Nullable final MRGSBillingProduct product,
                                     @NonNull final PurchaseTransaction2 transaction)
    {
        final MRGSBillingProduct actualProduct = product != null ? product :
            new BillingProduct(transaction.getSku());
        onPurchaseFailed(error, actualProduct, transaction, null);
    }

    /**
     * The message comes from the info, or "unknown" when there is none. The transaction stays null
     * when info is null or cannot be parsed. The product falls back to a placeholder named by the
     * SKU, or by "unknown" when no SKU is known.
     */
    private void onPurchaseError(final int resultCode, @Nullable final PurchaseResultInfo purchaseResultInfo)
    {
        final String msg = purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown";
        MRGSLog.d("MRGSBilling proceedPurchasesError: errorCode - " + resultCode + " message - " + msg);

        PurchaseTransaction2 transaction = null;
        if (purchaseResultInfo != null)
        {
            try
            {
                transaction = new PurchaseTransaction2(purchaseResultInfo);
            }
            catch (JSONException e)
            {
                MRGSLog.d("MRGSBilling Couldn't parse transaction while error purchase.");
            }
        }

        String sku = transaction != null ? transaction.getSku() : null;
        MRGSBillingProduct product = getProduct(sku);

        if (product == null)
        {
            product = new BillingProduct(MRGSStringUtils.isNotEmpty(sku) ? sku : "unknown");
        }

        onPurchaseFailed(MRGSBillingError.huawei(resultCode, msg), product, transaction, null);
    }

    /**
     * Follows the same lookup and fallback as onPurchaseError, but reports a cancellation without
     * an error object.
     */
    private void onPurchaseCanceled(@Nullable PurchaseResultInfo purchaseResultInfo)
    {
        PurchaseTransaction2 transaction = null;
        if (purchaseResultInfo != null)
        {
            try
            {
                transaction = new PurchaseTransaction2(purchaseResultInfo);
            }
            catch (JSONException e)
            {
                MRGSLog.d("MRGSBilling Couldn't parse transaction while canceling purchase.");
            }
        }

        String sku = transaction != null ? transaction.getSku() : null;
        MRGSBillingProduct product = getProduct(sku);
        if (product == null)
        {
            product = new BillingProduct(MRGSStringUtils.isNotEmpty(sku) ? sku : "unknown");
        }

        onPurchaseCanceled(product, transaction);
    }

    /**
     * A null result is ignored, so no activity opens.
     */
    private static void showIapActivity(Activity activity, StartIapActivityResult startIapActivityResult)
    {
        if (startIapActivityResult != null)
        {
            startIapActivityResult.startActivity(activity);
        }
    }

    private static void logStartIapFailure(Exception exception)
    {
        MRGSLog.d("MRGSBilling startIapActivity onFailure: " + exception);
    }

    /**
     * Returns at once while connected or while an attempt is in flight, so repeated calls during
     * an attempt share one isEnvReady request. connecting is set before the request so later calls
     * see it.
     */
    private void connectToService()
    {
        MRGSLog.d("MRGSBilling connectToService: connected=" + this.connected + " connecting=" + this.connecting);

        if (this.connected || this.connecting)
        {
            return;
        }

        this.connecting = true;

        iapClient.isEnvReady(true).addOnSuccessListener(this::onEnvReadyResult).addOnFailureListener(this::onSetupFailed);
    }

    /**
     * Clearing both flags lets the next runWhenAvailable retry. Queued actions still run, with
     * connected false, so they cannot assume a live connection.
     */
    private void onSetupFailed(@NonNull Exception exception)
    {
        MRGSLog.d("MRGSBilling onBillingSetupFailed");
        this.connecting = false;
        this.connected = false;

        MRGSLog.d(" MRGSBilling connection failed, case: " + exception);

        runPendingActions();
    }

    private void onEnvReadyResult(@NonNull IsEnvReadyResult result)
    {
        this.connecting = false;
        // Only return code 0 counts as connected. The result is stored either way, and queued
        // actions run after either outcome.
        this.connected = result.getReturnCode() == 0;
        this.envReadyResult = result;
        if (!this.connected)
        {
            Status status = result.getStatus();
            // A missing status is logged as code -1 with "unknown error".
            int code = (status != null) ? status.getStatusCode() : -1;
            String msg = (status != null) ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(String.format("MRGSBilling couldn't connect to billing service cause code=%d and message=%s ", code, msg));
        }
        else
        {
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        }
        runPendingActions();
    }

    private boolean isBillingReady()
    {
        MRGSLog.d("MRGSBilling isBillingAvailable: " + connected);
        return this.connected;
    }

    /**
     * When connected, the action is posted to the UI thread. Otherwise it is queued and a
     * connection attempt is started, or the one in flight is joined.
     */
    private void runWhenAvailable(Runnable action)
    {
        if (isBillingReady())
        {
            MRGSThreadUtil.runOnUiThread(action);
        }
        else
        {
            pendingActions.add(action);
            connectToService();
        }
    }

    private void runPendingActions()
    {
        // Copying and then clearing the queue posts each queued action once and leaves the queue
        // empty for the next attempt.
        LinkedList<Runnable> queued = new LinkedList<>(pendingActions);
        pendingActions.clear();
        while (!queued.isEmpty())
        {
            Runnable action = queued.poll();
            MRGSThreadUtil.runOnUiThread(action);
        }
    }

    /**
     * When already connected, the callback is answered at once on the caller's thread with true.
     * Otherwise it waits for the connection attempt and is answered on the UI thread with the
     * resulting flag, true or false. A null callback still triggers a connection attempt.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   @Nullable final MRGSBilling.MRGSBillingAvailableCallback callback)
    {
        if (isBillingReady())
        {
            if (callback != null)
            {
                callback.onAvailable(isBillingReady());
            }
        }
        else
        {
            runWhenAvailable(() -> MRGSThreadUtil.runOnUiThread(() ->
            {
                if (callback != null)
                {
                    callback.onAvailable(isBillingReady());
                }
            }));
        }
    }
}
