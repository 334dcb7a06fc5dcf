/*
 * Handles server replies to purchase validation uploads and, when the reply allows it, reports the
 * purchase to AppsFlyer through the AnalyticsImpl singleton. uploadFinished filters each reply: it
 * must parse, contain an action, have no errorText, not have sendToAf set to false, and not count
 * as already sent. It then splits on the request's productType: subscriptions become a trial or
 * subscription event, and everything else goes through trackPurchase. trackPurchase tries Google,
 * Samsung, Huawei and Amazon data in that order and stops at the first match. With no match, it
 * falls back to the transaction fields in POST and the server's paymentAmount. Each report casts
 * MRGSAnalytics.getInstance() to AnalyticsImpl.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Failed uploads report nothing.
     */
    @Override
    public void uploadFailed(MRGSMap originalPostParams, String errorText, MRGSMap proxyParams) {
    }

    @Override
    public void uploadFinished(final String result, final MRGSMap originalPostParams) {
        // The original request supplies the product type and the store data, so nothing can be
        // reported without it.
        if (originalPostParams == null) {
            return;
        }

        final MRGSMap jsonResult = MRGSJson.mapWithString(result);
        // A reply without an action is not handled as a validation result.
        if (jsonResult == null || jsonResult.valueForKey("action") == null) {
            return;
        }

        if (jsonResult.valueForKey("errorText") != null) {
            return;
        }

        // sendToAf defaults to true; only an explicit false stops reporting from the client.
        if (!isAllowSendSubscriptionToAf(jsonResult)) {
            MRGSLog.d("MRGSAnalytics Purchase won't be reported to AppsFlyer from client. It's reported via S2S.");
            return;
        }

        if (isAlreadySent(jsonResult)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + jsonResult);
            return;
        }

        MRGSLog.vp("MRGSAnalytics trackPurchase: " + jsonResult);

        if (isPurchaseSubscription(originalPostParams)) {
            // isTrialPeriod true sends a trial event; any other subscription reply sends a
            // subscription event.
            if (MapUtils.get(jsonResult, "isTrialPeriod", false)) {
                trackTrial(originalPostParams);
            } else {
                trackSubscription(jsonResult, originalPostParams);
            }
        } else {
            trackPurchase(jsonResult, originalPostParams);
        }
    }

    /**
     * Decides whether this reply was already reported. A negative or missing status counts as
     * sent. With a status of 0 or above, isFirstClientValidation decides when present, and true
     * means report now; otherwise only status 0 counts as new. For example, status 1 without the
     * flag returns true, and the purchase is skipped.
     */
    private boolean isAlreadySent(@NonNull final MRGSMap jsonResult) {
        final int status = jsonResult.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (jsonResult.containsKey("isFirstClientValidation")) {
                final boolean isFirstClientValidation = (boolean) jsonResult.get("isFirstClientValidation", false);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            }

            return status != 0;
        }

        return true;
    }

    private void trackPurchase(@NonNull final MRGSMap response, @NonNull final MRGSMap request) {
        final MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
        final MRGSMap POST = MapUtils.get(request, "POST", null);

        if (sendingParams == null) {
            MRGSLog.vp("MRGSAnalytics trackPurchase, failed: sending params is null");
            return;
        }

        // The discount is copied into sendingParams only for intro-offer replies, so the store
        // paths below read it through getDiscountPriceFromParams.
        final boolean isInIntroOfferPeriod = MapUtils.get(response, "isInIntroOfferPeriod", false);
        if (POST != null && isInIntroOfferPeriod) {
            tryToAddDiscountPrice(sendingParams, POST);
        }
        // The reply holds isTestPurchase as an integer, and only 1 counts as a test.
        final boolean isTestPurchase = MapUtils.get(response, "isTestPurchase", 0) == 1;

        // The store paths run in a fixed order, and each returns true once it handles the
        // purchase, so at most one report goes out.
        if (trackGooglePurchase(sendingParams, isTestPurchase)) return;
        if (trackSamsungPurchase(sendingParams, isTestPurchase)) return;
        if (trackHuaweiPurchase(sendingParams, isTestPurchase)) return;
        if (trackAmazonPurchase(response, POST)) return;

        // On the generic path, prices come from sendingParams in micros. If they cannot be
        // converted or the currency is empty, the server's paymentAmount is used and treated as
        // USD. Any cast or lookup failure is logged, and nothing is sent.
        try {
            final String productId = (String) POST.get("transactionIdentifier");
            final String orderId = (String) POST.get("transactionId");
            final int quantity = POST.get("quantity", 1);
            final String priceMicros = sendingParams.containsKey("price_micros") ? (String) sendingParams.get("price_micros") : null;
            final String currencyCode = sendingParams.containsKey("currency") ? (String) sendingParams.get("currency") : null;

            Double revenue = AppsFlyerUtils.priceMicrosToRevenue(priceMicros);
            String currency = currencyCode;
            if (revenue == null || MRGSStringUtils.isEmpty(currency)) {
                revenue = ((Number) response.get("paymentAmount", 0)).doubleValue();
                currency = "USD";
            }

            if (isTestPurchase) {
                revenue = 0.0;
            }
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(productId, orderId, currency, quantity, revenue);
        } catch (Exception e) {
            MRGSLog.error("MRGSAnalytics trackPurchase, failed: cause: ", e);
        }
    }

    /**
     * offerPrice.price is the unit price (a Double, or a String) as the receipt holds it, which is
     * what getDiscountPriceFromParams reads.
     */
    private void tryToAddDiscountPrice(MRGSMap sendingParams, MRGSMap POST) {
        // A missing product defaults to an empty map, so the checks below return early.
        MRGSMap product = MapUtils.get(POST, "product", new MRGSMap());
        if (product.isEmpty() || !product.containsKey("offerPrice")) {
            return;
        }
        MRGSMap offerPrice = MapUtils.get(product, "offerPrice", null);
        if (offerPrice == null) {
            return;
        }

        Object price = MapUtils.get(offerPrice, "price", null);
        // price may be null here; getDiscountPriceFromParams then reads it as 0.
        sendingParams.put("discount_price", price);
    }

    private boolean trackGooglePurchase(@NonNull MRGSMap sendingParams, boolean isTestPurchase) {
        final String googleItem = (String) sendingParams.get("GOOGLE_ITEM");
        final String googleData = (String) sendingParams.get("GOOGLE_DATA");
        final String googleSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");
        final int quantity = sendingParams.get("quantity", 1);
        final double discountPrice = getDiscountPriceFromParams(sendingParams);

        // All three Google strings must be non-empty for this path to take the purchase; otherwise
        // the next store is tried.
        if (checkGooglePurchaseParams(googleItem, googleData, googleSignature)) {
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(googleItem,
                    googleData,
                    quantity,
                    discountPrice,
                    isTestPurchase);
            return true;
        } else {
            return false;
        }
    }

    /**
     * String values are parsed and Double values are used directly, so "2.49" gives 2.49. Any
     * other type, including null or an Integer, gives 0, which the purchase code treats as no
     * discount.
     */
    private double getDiscountPriceFromParams(MRGSMap sendingParams) {
        final Object price = sendingParams.get("discount_price");
        double discountPrice = 0;
        if (price instanceof String) {
            discountPrice = Double.parseDouble((String) price);
        } else if (price instanceof Double) {
            discountPrice = (double) price;
        }
        return discountPrice;
    }

    private boolean checkGooglePurchaseParams(final String skuDetails,
                                              final String purchaseData,
                                              final String signature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(signature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }

    private boolean trackSamsungPurchase(@NonNull final MRGSMap sendingParams, boolean isTestPurchase) {
        MRGSMap item = (MRGSMap) sendingParams.get("SAMSUNG_ITEM");
        if (item == null) {
            return false;
        }

        final double discountPrice = getDiscountPriceFromParams(sendingParams);
        // The resolved discount is written into the item, where AnalyticsImpl reads it from
        // discount_price.
        item.put("discount_price", discountPrice);
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSamsungPurchase(item, isTestPurchase);
        return true;
    }

    private boolean trackHuaweiPurchase(@NonNull final MRGSMap sendingParams, boolean isTestPurchase) {
        MRGSMap item = (MRGSMap) sendingParams.get("HUAWEI_ITEM");
        if (item == null) {
            return false;
        }

        final double discountPrice = getDiscountPriceFromParams(sendingParams);
        item.put("discount_price", discountPrice);
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackHuaweiPurchase(item, isTestPurchase);
        return true;
    }

    private boolean trackAmazonPurchase(@NonNull final MRGSMap response, @NonNull final MRGSMap POST) {
        // Only a POST whose billing equals "amazon" is handled here.
        final String billing = (String) POST.get("billing");

        if (billing == null || !billing.equals("amazon")) {
            return false;
        }

        MRGSMap item = (MRGSMap) POST.get("product");
        if (item == null) {
            return false;
        }

        // The server's paymentAmount becomes the item's price, and POST's transactionId becomes
        // its order id, before the item is forwarded.
        item.put("price_amount", response.get("paymentAmount"));
        item.put("transaction_id", POST.get("transactionId"));

        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackAmazonPurchase(item);
        return true;
    }

    private void trackTrial(@NonNull final MRGSMap request) {
        final MRGSMap POST = MapUtils.get(request, "POST", null);

        if (POST == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: post params is null");
            return;
        }

        // Failures while building the event, including any Throwable, are logged at verbose level
        // and not rethrown.
        try {
            final TrialEvent event = TrialEvent.newEvent(POST);
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTrial(event);

        } catch (Throwable error) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: " + error);
        }
    }

    private void trackSubscription(@NonNull final MRGSMap response, @NonNull final MRGSMap request) {
        final MRGSMap POST = MapUtils.get(request, "POST", null);

        if (POST == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: post params is null");
            return;
        }

        try {
            // The event receives POST, whether status is 0, the intro-offer flag, and whether
            // isTestPurchase equals 1.
            final SubscriptionEvent event = SubscriptionEvent.newEvent(
                    POST,
                    (int) response.get("status", -1) == 0,
                    MapUtils.get(response, "isInIntroOfferPeriod", false),
                    MapUtils.get(response, "isTestPurchase", 0) == 1);
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSubscription(event);

        } catch (Throwable error) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: " + error);
        }
    }

    private boolean isAllowSendSubscriptionToAf(MRGSMap jsonResult) {
        // An absent key means true.
        return MapUtils.get(jsonResult, "sendToAf", true);
    }

    private boolean isPurchaseSubscription(MRGSMap request) {
        final MRGSMap POST = MapUtils.get(request, "POST", null);

        if (POST == null) {
            MRGSLog.vp("MRGSAnalyticsModule isPurchaseSubscription, failed: post params is null");
            return false;
        }

        // Only the productType "subs" counts as a subscription; a missing POST or type is treated
        // as a one-time purchase.
        final String productType = MapUtils.get(POST, "productType", null);
        return AppsFlyerUtils.isSubscriptions(productType);
    }

}
