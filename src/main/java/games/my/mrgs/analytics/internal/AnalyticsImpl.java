/*
 * Implements the analytics facade by routing every call to one AppsFlyerImpl instance. init
 * configures that instance, and the track methods turn store-specific purchase data into a product
 * id, order id, currency, quantity and amount for sendPurchase. Google, Samsung and Huawei items
 * carry prices in micros and share one discount rule: a test purchase reports zero, a zero
 * discount falls back to the full price, and any other discount is sent as is. Amazon items carry
 * a plain amount instead. Every method after init uses the same appsFlyer field that init
 * configured.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AnalyticsImpl extends MRGSAnalytics {
    private static final String TAG = MRGSAnalytics.class.getSimpleName();

    /**
     * Created together with this object, so getAppsFlyer never returns null, even before init
     * runs.
     */
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    boolean init(@NonNull final Context context,
                 @NonNull final MRGServiceParams serviceParams,
                 @Nullable final MRGSAppsFlyerParams params) {

        // Null params fail initialisation early; the method logs and records an integration
        // problem instead of throwing.
        if (params == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "AppsFlyerParams is null");
            MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
            return false;
        }

        // OAID collection is switched on only for the Huawei platform, and the switch is set
        // before appsFlyer.init is called.
        final boolean isHuaweiPlatform = serviceParams.getPlatform() == MRGSPlatform.HUAWEI;
        appsFlyer.setCollectOaid(isHuaweiPlatform);

        // A RuntimeException from setup becomes a false result plus an integration-check entry, so
        // callers only need to check the return value.
        try {
            appsFlyer.init(context, params, serviceParams.isUserAnonymizationEnabled());
        } catch (RuntimeException e) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "init error: " + e);
            MRGSLog.error(TAG + " init error", e);
            return false;
        }

        return true;
    }

    @NonNull
    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map<String, Object> eventValues) {
        appsFlyer.sendEvent(eventName, eventValues);
    }

    void trackTrial(@NonNull final TrialEvent event) {
        // Trial and subscription events go out under fixed AppsFlyer event names, with each
        // event's toMap output as the values.
        appsFlyer.sendEvent("af_start_trial", event.toMap());
    }

    void trackSubscription(@NonNull final SubscriptionEvent event) {
        appsFlyer.sendEvent("af_subscribe", event.toMap());
    }

    void start(@NonNull final Activity startContext) {
        appsFlyer.start(startContext);
    }

    void trackPurchase(
            final String itemString,
            final String dataString,
            final int quantity,
            final double discountPrice,
            final boolean isTestPurchase) {

        // itemString is the store's product JSON; text that cannot be parsed yields null, and the
        // purchase is dropped without logging.
        MRGSMap item = MRGSJson.mapWithString(itemString);
        if (item == null) {
            return;
        }

        final Object product = item.get("productId");
        final Object priceMicros = item.get("price_amount_micros");
        final Object currency = item.get("price_currency_code");
        final Object type = item.get("type");

        // All four keys must be present, or nothing is sent.
        if (product == null ||
                priceMicros == null ||
                currency == null ||
                type == null) {
            return;
        }
        final String productId = product.toString();
        final String orderId = getGoogleOrderId(dataString);
        // Converts micros to currency units: 4990000 becomes 4.99.
        double price = Double.valueOf(priceMicros.toString()) * 1E-6;
        final String priceCurrencyCode = currency.toString();
        double discountedPrice = discountPrice;

        // Picks the amount to send. A test purchase sends 0.0. A discountPrice of 0 sends the list
        // price, for example 4.99. A discountPrice of 2.49 sends 2.49.
        if (isTestPurchase) {
            discountedPrice = 0.0;
        } else if (discountPrice == 0) {
            discountedPrice = price;
        }
        appsFlyer.sendPurchase(productId, orderId, priceCurrencyCode, quantity, discountedPrice);
    }

    /**
     * Used by the generic path, where the amount is already in currency units; a null id, order id
     * or currency drops the event.
     */
    void trackPurchase(final String productId,
                       final String orderId,
                       final String priceCurrencyCode,
                       final int quantity,
                       final double price) {
        if (productId == null ||
                orderId == null || priceCurrencyCode == null) {
            return;
        }

        appsFlyer.sendPurchase(productId, orderId, priceCurrencyCode, quantity, price);
    }

    @NonNull
    private String getGoogleOrderId(final String dataString) {
        try {
            final MRGSMap data = MRGSJson.mapWithString(dataString);
            if (data != null) {
                return data.get("orderId", "");
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Follows the Google mapping, but the item is already a map and quantity defaults to 1 when
     * absent. The discount comes from the item's discount_price entry, which the caller fills in
     * first.
     */
    void trackSamsungPurchase(@NonNull final MRGSMap item, final boolean isTestPurchase) {
        final Object product = item.get("productId");
        final Object priceMicros = item.get("price_amount_micros");
        final Object currencyCode = item.get("price_currency_code");
        final Object purchaseType = item.get("type");
        final Object discountedPrice = item.get("discount_price");
        final int quantity = item.get("quantity", 1);

        if (product == null ||
                priceMicros == null ||
                currencyCode == null ||
                purchaseType == null) {
            return;
        }
        final String productId = product.toString();
        // The order id comes from transaction_id.
        final String orderId = getTransactionId(item);
        double price = Double.valueOf(priceMicros.toString()) * 1e-6;
        double price1 = Double.valueOf(discountedPrice.toString());
        final String priceCurrencyCode = currencyCode.toString();

        if (isTestPurchase) {
            price1 = 0.0;
        } else if (price1 == 0) {
            price1 = price;
        }
        appsFlyer.sendPurchase(productId, orderId, priceCurrencyCode, quantity, price1);
    }

    /**
     * Handles the Huawei item with the same keys and rules as the Samsung item.
     */
    void trackHuaweiPurchase(@NonNull final MRGSMap item, final boolean isTestPurchase) {
        final Object product = item.get("productId");
        final Object priceMicros = item.get("price_amount_micros");
        final Object currencyCode = item.get("price_currency_code");
        final Object purchaseType = item.get("type");
        final Object discountedPrice = item.get("discount_price");
        final int quantity = item.get("quantity", 1);

        if (product == null ||
                priceMicros == null ||
                currencyCode == null ||
                purchaseType == null) {
            return;
        }
        final String productId = product.toString();
        final String orderId = getTransactionId(item);
        double price = Double.valueOf(priceMicros.toString()) * 1e-6;
        double price1 = Double.valueOf(discountedPrice.toString());
        final String priceCurrencyCode = currencyCode.toString();

        if (isTestPurchase) {
            price1 = 0.0;
        } else if (price1 == 0) {
            price1 = price;
        }
        appsFlyer.sendPurchase(productId, orderId, priceCurrencyCode, quantity, price1);
    }

    /**
     * Amazon items use productIdentifier and a price_amount already in currency units, so "0.99"
     * is sent as 0.99 with no micros scaling. There is no discount or test-purchase handling.
     */
    void trackAmazonPurchase(@NonNull final MRGSMap item) {
        final Object product = item.get("productIdentifier");
        final Object priceAmounts = item.get("price_amount");
        final Object currencyCode = item.get("price_currency_code");
        final Object purchaseType = item.get("type");
        final int quantity = item.get("quantity", 1);

        if (product == null || priceAmounts == null || purchaseType == null) {
            return;
        }

        final String productId = product.toString();
        final String orderId = getTransactionId(item);
        final double price = Double.parseDouble(priceAmounts.toString());
        final String priceCurrencyCode = currencyCode == null ? null : currencyCode.toString();

        // An absent or empty currency code is sent as USD.
        appsFlyer.sendPurchase(productId,
                orderId,
                MRGSStringUtils.isNotEmpty(priceCurrencyCode) ? priceCurrencyCode : "USD",
                quantity,
                price);
    }

    @NonNull
    private String getTransactionId(@NonNull final MRGSMap item) {
        try {
            return item.get("transaction_id", "");
        } catch (Exception ignore) {
        }
        return "";
    }

    void trackTotalSession() {
        // Posted to the UI thread, so callers on any thread can trigger it.
        MRGSThreadUtil.runOnUiThread(appsFlyer::trackTotalSession);
    }
}
