/*
 * Connects the library's store-billing base class to the Play Billing client. Requests for country
 * code, products, purchases, subscription changes and restores go through runWhenReady, which runs
 * them on the UI thread once the client is ready, or queues them and opens a connection.
 * onBillingSetupFinished then flushes the queue whatever the result was, so each queued task
 * checks readiness again itself. Play's purchase updates are routed by result code into the base
 * class's completed, pending, canceled and failed callbacks. Validated purchases are finished by
 * consuming or acknowledging them, and buildValidationRequest assembles the JSON posted to the
 * payments server. The connection flags, the task queue and the last launched purchase context are
 * shared by all these paths.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both purchase updates and connection events from the single BillingClient it builds, so
 * every Play callback for this store lands on this object.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GooglePlayBilling extends AbstractStoreBilling<GoogleBillingProduct, GoogleTransaction>
        implements PurchasesUpdatedListener, BillingClientStateListener {

    public static final String PLAY_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions?package=%s";

    /**
     * Built once in the constructor with this object as the purchase listener; every query, flow
     * launch, consume and acknowledge goes through it.
     */
    private final BillingClient billingClient;
    /**
     * Single background thread used only for startConnection, so connection attempts run one after
     * another and off the caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Set only by onBillingSetupFinished and cleared on disconnect; checkBillingReady also needs
     * billingClient.isReady() to be true.
     */
    private boolean connected;
    /**
     * Keeps connectToService from starting a second connection while one is in flight; both
     * setup-finished and disconnect callbacks reset it.
     */
    private boolean connecting;
    /**
     * Context of the last flow that launched with OK. It supplies the product and developer
     * payload when Play reports a cancel or failure with no usable purchase. It is volatile, so a
     * write made inside a UI-thread task is seen by later Play callbacks.
     */
    private volatile PurchaseContext<GoogleBillingProduct> pendingPurchase = null;
    /**
     * Tasks requested before the client was ready, kept in arrival order until flushPendingTasks
     * drains them after the next setup result.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * Needs a non-null context. Pending purchases are enabled for one-time products and prepaid
     * plans, so processPurchase can receive purchases in the PENDING state.
     */
    public GooglePlayBilling(@NonNull Context context) {
        super("google");
        Preconditions.checkNotNull(context, "Context cannot be null.");

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build();
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases(pendingPurchasesParams).setListener(this).build();
        // The empty consumer discards the result, but getCountryCode still stores it. Because it
        // goes through runWhenReady, this call also opens the first connection.
        ThreadUtils.invokeInBackground(() -> getCountryCode(Consumers.emptyConsumer()));
    }

    /**
     * The callback is always invoked on the UI thread. It receives null when the client is not
     * ready or Play returns no config.
     */
    @Override
    public void getCountryCode(@NonNull Consumer<String> callback) {
        // When queued, this task runs after setup finishes even if setup failed, which is why
        // readiness is checked again inside.
        runWhenReady(() -> {
            if (!checkBillingReady()) {
                MRGSLog.d("MRGSBilling is not available, can't get country code!");
                ThreadUtils.runOnUiThread(() -> {
                    callback.accept(null);
                });
                return;
            }

            billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (billingResult, billingConfig) -> {
                // A non-OK code is only logged; any config that was returned is still read.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    MRGSLog.d("MRGSBilling can't get country code, response code: " + billingResult.getResponseCode());
                }
                final String countryCode = billingConfig != null ? billingConfig.getCountryCode() : null;
                // Stored under a fixed user-defaults key before the callback is invoked, including
                // when the value is null.
                MRGS.setUserDefaults("billing.google.country_code", countryCode);
                ThreadUtils.runOnUiThread(() -> {
                    callback.accept(countryCode);
                });
            });
        });
    }

    /**
     * Synchronous check that never starts a connection, so it returns false until some other call
     * has connected.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        return checkBillingReady();
    }

    /**
     * Both flags are cleared so connectToService is not blocked. Reconnection starts at once only
     * while the app is active; otherwise it waits for the next runWhenReady.
     */
    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected");
        connecting = false;
        connected = false;
        if (MRGService.getInstance().isAppActive()) {
            connectToService();
        }
    }

    /**
     * Called by Play, and by connectToService when startConnection throws. Queued tasks are
     * flushed on success and failure alike. After a failure, the next runWhenReady retries because
     * both flags are then false.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!connected) {
            MRGSLog.d("MRGSBilling can not connect to billing service "
                    + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        }
        flushPendingTasks();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {


        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases == null) {
            // purchases is null that means that we will skip all mob tracking reports,
            // cause we couldn't determine the purchase state
            MRGSLog.d("MRGSBilling#onPurchasesUpdated is ignored, cause: BillingResponseCode.OK and purchases is null");
            return;
        }

        // Only a non-null list is copied and passed to mob tracking, so cancel or failure results
        // without purchases are not reported there.
        if (purchases != null) {
            MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(billingResult.getResponseCode(), new ArrayList<>(purchases));
        }

        // Exactly one path is taken. OK goes to handlePurchases, USER_CANCELED reports cancels,
        // and any other code reports failures; each path logs its metric first.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            BillingMetrics.logPurchasedEvent();
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            handleCanceledPurchases(purchases);
        } else {
            BillingMetrics.logFailedEvent();
            String debugMessage = billingResult.getDebugMessage();
            // The debug message is preferred, and the numeric code is used only when the message
            // is empty.
            String errorMessage = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? "onPurchasesUpdated with debugMessage: " + debugMessage
                    : "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();

            notifyPurchaseFailed(billingResult.getResponseCode(), errorMessage, purchases);
        }
    }

    /**
     * The activity's package name fills the %s slot of the subscriptions page template, and the
     * page is opened with a VIEW intent from that activity.
     */
    @Override
    public void openSubscriptionManager(@NonNull final Activity activity) {
        String subscriptionLink = String.format(PLAY_SUBSCRIPTIONS_URL, activity.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(subscriptionLink));
        activity.startActivity(intent);
    }

    /**
     * Returns silently when no activity is current. The code is appended to the redeem link
     * exactly as given.
     */
    @Override
    public void redeemPromoCode(String formattedCode) {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        String redeemLink = "https://play.google.com/redeem?code=" + formattedCode;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redeemLink));
        activity.startActivity(intent);
    }

    /**
     * When already ready, the callback runs on the calling thread. Otherwise it runs later on the
     * UI thread with the readiness seen after the connection attempt. A null callback still
     * triggers that attempt.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (checkBillingReady()) {
            if (callback != null) {
                callback.onAvailable(checkBillingReady());
            }
            return;
        }
        runWhenReady(() -> {
            MRGSThreadUtil.runOnUiThread(() -> {
                if (callback != null) {
                    callback.onAvailable(checkBillingReady());
                }
            });
        });
    }

    /**
     * Without purchases, one cancel is reported for the pending purchase's product, or for a
     * placeholder named unknown if no flow has launched. Otherwise one cancel is reported per
     * purchase, keyed by its first product id, with a bare BillingProduct for ids that were never
     * loaded.
     */
    private void handleCanceledPurchases(@Nullable List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            onPurchaseCanceled(pendingPurchase != null ? pendingPurchase.getProduct() : new BillingProduct("unknown"), null);
            return;
        }

        for (Purchase purchase : purchases) {
            String productId = getProductId(purchase);
            MRGSBillingProduct product = getProduct(productId);
            if (product == null) {
                product = new BillingProduct(productId);
            }
            // The payload comes from the last launched flow, not from the purchase, so it can
            // belong to a different product.
            String developerPayload = pendingPurchase != null ? pendingPurchase.getDeveloperPayload() : null;
            onPurchaseCanceled(product, new GoogleTransaction(purchase, developerPayload));
        }
    }

    /**
     * A non-empty old subscription id turns the request into a subscription replacement; an empty
     * or missing one starts a normal purchase flow.
     */
    @Override
    public void startPurchase(@NonNull final Activity activity, @NonNull final PurchaseContext<GoogleBillingProduct> callback) {
        String oldSubscriptionId = callback.getOriginalRequest().getOldSubscriptionId();
        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            changeSubscription(activity, callback, oldSubscriptionId);
            return;
        }

        startPurchaseFlow(activity, callback);
    }

    /**
     * Product details are fetched once the client is ready. ProductsResultCallback then reports
     * the loaded products and the requested ids that came back missing.
     */
    @Override
    public void loadProducts3(@NonNull Set<? extends MRGSPair<String, String>> products) {
        runWhenReady(() -> {
            new ProductDetailsCollector(billingClient, products)
                    .collect(new ProductsResultCallback(this, products));
        });
    }

    /**
     * Builds the flow params once ready and launches Play's purchase screen. On OK it records the
     * context and payload so the later onPurchasesUpdated can be matched. A non-OK launch is
     * reported as a failure immediately, against the requested product.
     */
    private void startPurchaseFlow(@NonNull Activity activity,
                                   @NonNull PurchaseContext<GoogleBillingProduct> callback) {
        GoogleBillingProduct prod = callback.getProduct();
        runWhenReady(() -> {
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(prod.getProductDetails());
            String offerToken = prod.getOfferToken();
            // An empty offer token leaves the builder without one.
            if (MRGSStringUtils.isNotEmpty(offerToken)) {
                productDetailsParamsBuilder.setOfferToken(offerToken);
            }

            BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()));

            String payload = callback.getUserId();
            String obfuscatedAccountId = callback.getOriginalRequest().getObfuscatedAccountId();
            // With no account id given, the MD5 of the user id is used as the account id.
            if (MRGSStringUtils.isEmpty(obfuscatedAccountId)) {
                obfuscatedAccountId = MRGS.md5(payload);
            }

            // The account id stays unset only when both the request value and the hash are empty.
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId)) {
                flowBuilder.setObfuscatedAccountId(obfuscatedAccountId);
            }

            UUID obfuscatedProfileIdUUID = null;
            MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
            String obfuscatedProfileId = callback.getOriginalRequest().getObfuscatedProfileId();
            // A random token becomes the obfuscatedProfileId when a developer payload is set,
            // no profile id was given and the config allows payload tokens
            if (MRGSStringUtils.isNotEmpty(callback.getDeveloperPayload()) && MRGSStringUtils.isEmpty(obfuscatedProfileId)
                    && (config == null || (config.shouldSendPayloadToServer() && config.canGeneratePayloadToken()))) {
                // The UUID object is kept so the same token is attached to the pre-saved payload
                // sent after a successful launch.
                obfuscatedProfileIdUUID = UUID.randomUUID();
                obfuscatedProfileId = obfuscatedProfileIdUUID.toString();
            }
            // A profile id is sent only together with an account id.
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId) && MRGSStringUtils.isNotEmpty(obfuscatedProfileId)) {
                flowBuilder.setObfuscatedProfileId(obfuscatedProfileId);
            }

            // Logged before launching, so launches that fail are counted too.
            BillingMetrics.logPurchasingEvent();
            BillingResult result = billingClient.launchBillingFlow(activity, flowBuilder.build());
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Set only after a successful launch, replacing any earlier context.
                pendingPurchase = callback;
                String sku = prod.getSku();
                String developerPayload = callback.getDeveloperPayload();
                String promoCode = callback.getOriginalRequest().getPromoCode();
                // Stored by sku so processPurchase, startRestore and buildValidationRequest can
                // later look up the payload, the user id and the promo code.
                getPayloadStorage().storePayload(sku, payload, developerPayload, promoCode);

                // Sent ahead only when a payload exists and the remote config, if loaded, allows
                // it. payloadTokenUUID is null when no random profile id was generated.
                if (MRGSStringUtils.isNotEmpty(developerPayload) && (config == null || config.shouldSendPayloadToServer())) {
                    UUID payloadTokenUUID = obfuscatedProfileIdUUID;
                    preSavePayload(new PreSavePayload(
                            p -> {
                                p.setUuid(payloadTokenUUID);
                                p.setUserId(payload);
                                p.setProductId(sku);
                                p.setDeveloperPayload(developerPayload);
                                return Unit.INSTANCE;
                            }
                    ));
                }
            } else {
                final String debugMessage = result.getDebugMessage();
                final String errorMessage =
                        MRGSStringUtils.isNotEmpty(debugMessage) ? "launchBillingFlow with debugMessage: " + debugMessage
                                : "launchBillingFlow with responseCode: " + result.getResponseCode();
                // Reported with no transaction or validation, since nothing was bought.
                onPurchaseFailed(MRGSBillingError.google(result.getResponseCode(), errorMessage), prod, null, null);
            }
        });
    }

    /**
     * Runs after server validation. Products of type cons are consumed so they can be bought
     * again, and every other type is acknowledged. Success is reported only once Play confirms
     * either call.
     */
    @Override
    @MainThread
    public void onPurchaseValidated(@NonNull GoogleBillingProduct product,
                                    @NonNull GoogleTransaction transaction,
                                    @NonNull ValidationResultV2 serverValidation) {
        if (product.getType().equals("cons")) {
            consumePurchase(product, transaction, serverValidation);
        } else {
            acknowledgePurchase(product, transaction, serverValidation);
        }
    }

    /**
     * Called only for OK results, where the null list has already been filtered out. The copy is
     * processed in order on a background thread.
     */
    private void handlePurchases(List<Purchase> purchases) {
        LinkedList<Purchase> safePurchases = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> {
            for (Purchase purchase : safePurchases) {
                processPurchase(purchase);
            }
        });
    }

    /**
     * Finds the loaded product by the first product id, and the payload stored at launch, which
     * defaults to empty. An unknown product fails with an unknown-product error before its state
     * is read. Otherwise the purchase state picks completion, pending or failure.
     */
    private void processPurchase(@NonNull final Purchase purchase) {
        final String productId = getProductId(purchase);
        final GoogleBillingProduct product = getProduct(productId);
        final String developerPayload = productId != null ? getPayloadStorage().getDeveloperPayload(productId, "") : "";
        final GoogleTransaction transaction = new GoogleTransaction(purchase, developerPayload);

        if (product == null) {
            BillingProduct failedProduct = new BillingProduct(productId);
            onPurchaseFailed(MRGSBillingError.unknownProduct(productId), failedProduct, transaction, null);
            return;
        }

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                onPurchaseCompleted(product, transaction);
                break;
            case Purchase.PurchaseState.PENDING:
                BillingMetrics.logPendingEvent();
                onPurchasePending(product, transaction);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                // The unspecified state is reported as a failure with code 0 and no validation.
                onPurchaseFailed(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), product, transaction, null);
        }
    }

    /**
     * Consumes by purchase token on a background thread. On OK the purchase succeeds with its
     * validation; otherwise it fails with Play's response code.
     */
    private void consumePurchase(@NonNull GoogleBillingProduct product,
                                 @NonNull GoogleTransaction transaction,
                                 @NonNull ValidationResultV2 serverValidation) {
        MRGSThreadUtil.invokeInBackground(() -> {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(transaction.getPurchaseToken4()).build();

            billingClient.consumeAsync(params, (result, purchaseToken) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onPurchaseSuccess(product, transaction, serverValidation);
                } else {
                    final MRGSError error = MRGSBillingError.google(result.getResponseCode(), "consumeAsync with error: " + result);
                    BillingMetrics.logConsumingFailedEvent();
                    onPurchaseFailed(error, product, transaction, serverValidation);
                }
            });
        });
    }

    private void acknowledgePurchase(@NonNull GoogleBillingProduct product,
                                     @NonNull GoogleTransaction transaction,
                                     @NonNull ValidationResultV2 serverValidation) {
        MRGSThreadUtil.invokeInBackground(() -> {
            // Purchases that are already acknowledged skip the Play call and succeed at once.
            if (transaction.isAcknowledged()) {
                onPurchaseSuccess(product, transaction, serverValidation);
            } else {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transaction.getPurchaseToken4()).build();
                billingClient.acknowledgePurchase(params, result -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onPurchaseSuccess(product, transaction, serverValidation);
                    } else {
                        final MRGSError error = MRGSBillingError.google(result.getResponseCode(), "onAcknowledgePurchaseResponse with error: " + result);
                        BillingMetrics.logConsumingFailedEvent();
                        onPurchaseFailed(error, product, transaction, serverValidation);
                    }
                });
            }
        });
    }

    /**
     * The old subscription must already be loaded as a product. Otherwise the request fails with
     * code 3 against the new product, before any Play call is made.
     */
    private void changeSubscription(@NonNull Activity activity,
                                    @NonNull PurchaseContext<GoogleBillingProduct> callback,
                                    @NonNull String oldSubscriptionId) {
        GoogleBillingProduct oldProduct = getProduct(oldSubscriptionId);
        if (oldProduct == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(3, "Couldn't change subscription, cause: old subscription ('" + oldSubscriptionId + "') wasn't loaded. Please load the product before to interact with it"),
                    callback.getProduct(),
                    null,
                    null);
            return;
        }
        launchSubscriptionUpdate(activity, callback, oldProduct);
    }

    /**
     * Queries owned subscriptions, finds the one whose products include the old sku to get its
     * purchase token, and launches a replacement flow with time proration. Failures at any of
     * these steps are reported against the old product.
     */
    private void launchSubscriptionUpdate(@NonNull Activity activity,
                                          @NonNull PurchaseContext<GoogleBillingProduct> callback,
                                          @NonNull GoogleBillingProduct oldProduct) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // The query runs off the UI thread. The launch is posted back to the UI thread
                // through runWhenReady, which checks readiness again.
                MRGSThreadUtil.invokeInBackground(() -> {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                    billingClient.queryPurchasesAsync(params, (result, list) -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            MRGSError error = MRGSBillingError.google(result.getResponseCode(),
                                    "queryPurchases with error: " + result);
                            onPurchaseFailed(error, oldProduct, null, null);
                            return;
                        }
                        // The first owned subscription that lists the old sku is used.
                        Optional<Purchase> oldPurchaseOptional =
                                MRGSCollections.find(list, oldProduct.getSku(), (purchase, s) -> purchase.getProducts().contains(s));
                        if (!oldPurchaseOptional.isPresent()) {
                            MRGSError error = MRGSBillingError.
                                    MRGSBillingError(3,
                                            "queryPurchases cannot return purchase token for old subscription");
                            onPurchaseFailed(error, oldProduct, null, null);
                            return;
                        }

                        GoogleBillingProduct prod = callback.getProduct();
                        Purchase purchases = oldPurchaseOptional.get();
                        runWhenReady(() -> {
                            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(prod.getProductDetails());
                            String offerToken = prod.getOfferToken();
                            if (MRGSStringUtils.isNotEmpty(offerToken)) {
                                productDetailsParamsBuilder.setOfferToken(offerToken);
                            }
                            BillingFlowParams.SubscriptionUpdateParams params2 = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(purchases.getPurchaseToken())
                                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                    .build();

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                                    .setSubscriptionUpdateParams(params2)
                                    .build();

                            BillingResult resp = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (resp.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Records the context and payload like a new purchase. No account
                                // or profile id is set, and no payload is pre-sent to the server.
                                pendingPurchase = callback;
                                String payload = callback.getUserId();

                                String sku = prod.getSku();
                                String developerPayload = callback.getDeveloperPayload();
                                String promoCode = callback.getOriginalRequest().getPromoCode();
                                getPayloadStorage().storePayload(sku, payload, developerPayload, promoCode);
                            } else {
                                MRGSError error = MRGSBillingError.google(resp.getResponseCode(), "launchBillingFlow with error: " + resp);
                                onPurchaseFailed(error, oldProduct, null, null);
                            }
                        });
                    });
                });
            }
        });

    }

    /**
     * Follows the same shape as handleCanceledPurchases. With no purchases, one failure is
     * reported for the pending or unknown product; otherwise one is reported per purchase, all
     * sharing the same Google error.
     */
    private void notifyPurchaseFailed(final int responseCode, final String errorMessage, @Nullable List<Purchase> purchases) {
        MRGSError error = MRGSBillingError.google(responseCode, errorMessage);

        if (purchases == null || purchases.isEmpty()) {
            onPurchaseFailed(error, pendingPurchase != null ? pendingPurchase.getProduct() : new BillingProduct("unknown"), null, null);
            return;
        }

        for (Purchase purchase : purchases) {
            String productId = getProductId(purchase);
            MRGSBillingProduct product = getProduct(productId);
            if (product == null) {
                product = new BillingProduct(productId);
            }
            String developerPayload = pendingPurchase != null ? pendingPurchase.getDeveloperPayload() : null;
            onPurchaseFailed(error, product, new GoogleTransaction(purchase, developerPayload), null);
        }
    }

    /**
     * Returns at once when connected or already connecting. If startConnection throws, an ERROR
     * result is passed to onBillingSetupFinished, so the flag resets and queued tasks still run.
     */
    private void connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=" + connected + " connecting=" + connecting);
        if (connected || connecting) {
            return;
        }
        connecting = true;
        MRGSLog.d("MRGSBilling startConnection");
        executor.execute(() -> {
            try {
                billingClient.startConnection(this);
            } catch (Exception e) {
                MRGSLog.error("MRGSBilling connection failed: " + e.getMessage(), e);
                String message = e.getMessage();
                // An exception with an empty message gets a fixed fallback text.
                String safeMessage = MRGSStringUtils.isEmpty(message) ? "Couldn't make the billing connection" : message;
                onBillingSetupFinished(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage(safeMessage)
                        .build()
                );
            }
        });
    }

    /**
     * Requires both the setup flag and the client's own ready state.
     */
    private boolean checkBillingReady() {
        boolean billingAvailable = connected && billingClient.isReady();
        MRGSLog.d("MRGSBilling isBillingAvailable: " + billingAvailable);
        return billingAvailable;
    }

    /**
     * Each queued task is posted to the UI thread in the order it was queued.
     */
    private void flushPendingTasks() {
        // copy and clear the queue before posting the queued tasks
        LinkedList<Runnable> safeTasks = new LinkedList<>(pendingTasks);
        pendingTasks.clear();
        while (!safeTasks.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(safeTasks.poll());
        }
    }

    /**
     * When ready, the task runs on the UI thread. When not, it is queued and a connection starts
     * if none is active; the task then runs after the next setup result, whatever that result is.
     */
    private void runWhenReady(Runnable runnable) {
        if (checkBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            pendingTasks.add(runnable);
            connectToService();
        }
    }

    /**
     * Collects active in-app and subscription purchases in the background and pairs each with the
     * payload stored under its first product id. The whole list goes to onRestoreTransactions in
     * one call.
     */
    @Override
    public void startRestore() {
        runWhenReady(() -> {
            MRGSThreadUtil.invokeInBackground(() -> {
                List<String> types = Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS);
                PurchaseCollector.create(billingClient, types).start(activePurchases -> {
                    List<GoogleTransaction> transactions = new ArrayList<>();
                    for (Purchase purchase : activePurchases) {
                        String productId = getProductId(purchase);
                        String developerPayload = "";
                        if (productId != null) {
                            developerPayload = getPayloadStorage().getDeveloperPayload(productId, "");
                        }
                        transactions.add(new GoogleTransaction(purchase, developerPayload));
                    }

                    onRestoreTransactions(transactions);
                });
            });
        });
    }

    /**
     * A purchase is identified by its first product id only.
     */
    private String getProductId(Purchase purchase) {
        return purchase.getProducts().get(0);
    }

    /**
     * Builds the validation body from per-product params, device ids, the user id, app version and
     * build, and transaction fields. It is posted as JSON to the host's Google payments URL for
     * this app id.
     */
    @Override
    @NonNull
    public HttpRequest buildValidationRequest(@NonNull GoogleBillingProduct product, @NonNull GoogleTransaction transaction) throws JSONException {
        JSONArray productParamsArray = new JSONArray();
        List<String> productIds = transaction.getProducts();
        // Products named in the transaction but never loaded get only their productId.
        for (String productId : productIds) {
            JSONObject productParams = new JSONObject();
            productParams.put("productId", productId);
            GoogleBillingProduct billingProduct = getProduct(productId);
            if (billingProduct != null) {
                productParams.put("title", billingProduct.getTitle());
                // Price and currency are added only when the requested product is not a
                // subscription.
                if (!product.getType().equals(BillingClient.ProductType.SUBS)) {
                    try {
                        // Micros are converted to units, so 990000 micros becomes 0.99. If parsing
                        // fails, the formatted price string is sent instead and no currency is
                        // added.
                        productParams.put(
                                "price",
                                Double.parseDouble(billingProduct.getPriceMicros()) * 0.000001d
                        );
                        productParams.put(
                                "currency",
                                billingProduct.getCurrency()
                        );
                    } catch (Exception ignored) {
                        productParams.put("price", billingProduct.getPrice());
                    }
                }
            }
            productParamsArray.put(productParams);
        }

        // Device params
        JSONObject deviceParams = new JSONObject();
        // The device id lookup blocks the calling thread until it returns.
        deviceParams.put("deviceId", DeviceUtils.getDeviceIdBlocking());
        deviceParams.put("country", MRGSDevice.getInstance().getCountry());
        if (DeviceUtils.hasAdvertisingId()) {
            deviceParams.put("idfa", DeviceUtils.getAdvertisingId());
        }
        if (DeviceUtils.hasVendorId()) {
            deviceParams.put("idfv", DeviceUtils.getVendorId());
        }

        // User params
        JSONObject userParams = new JSONObject();
        // For consumables, the user id stored with the payload for the sku is looked up, with the
        // current user id passed as the default. Other types always send the current user id.
        if (product.getType().equals("cons")) {
            String currentUserIdRaw = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            String payloadUserId = getPayloadStorage().getUserId(product.getSku(), currentUserIdRaw);
            userParams.put("userId", payloadUserId);
        } else {
            String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            userParams.put("userId", currentUserId);
        }

        // Application params
        MRGSApplicationImpl mobileApp = (MRGSApplicationImpl) MRGSApplication.getInstance();
        JSONObject applicationParams = new JSONObject();
        if (mobileApp.getApplicationVersion() != null) {
            applicationParams.put("version", mobileApp.getApplicationVersion());
        }
        if (mobileApp.getApplicationBuild() != null) {
            applicationParams.put("build", mobileApp.getApplicationBuild());
        }

        String signature = transaction.getOrderId();
        String receipt = transaction.getProductId();
        // The receipt is a JSON string with the transaction's order id under signature and its
        // product id under data.
        String formattedReceipt = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", signature)
                .addObject("data", receipt));

        // Transaction params
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productParams", productParamsArray);
        jsonObject.put("device", deviceParams);
        jsonObject.put("user", userParams);
        jsonObject.put("app", applicationParams);
        // Purchase time is in milliseconds and the server gets seconds, so 12345 becomes 12.
        jsonObject.put("createTime", transaction.getPurchaseTime() / 1000L);
        jsonObject.put("transactionId", transaction.getReceipt());
        jsonObject.put("developerPayload", transaction.getPurchaseToken2());
        jsonObject.put("transactionReceipt", formattedReceipt);
        jsonObject.put("isSubscription", product.getType().equals(BillingClient.ProductType.SUBS));
        // The promo code stored at launch for this sku is added only when non-empty.
        String promocode = getPayloadStorage().getPromoCode(product.getSku());
        if (MRGSStringUtils.isNotEmpty(promocode)) {
            jsonObject.put("promocode", promocode);
        }

        if (DeviceUtils.hasAppsFlyerId()) {
            jsonObject.put("appsflyerId", DeviceUtils.getAppsFlyerId());
        }

        String appId = MRGSApplication.getInstance().getAppId();
        MRGServiceImpl mrgsService = (MRGServiceImpl) MRGService.getInstance();
        String url = mrgsService
                .getHost()
                .paymentsGoogle(appId);
        return new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonObject.toString()))
                .build();
    }
}
