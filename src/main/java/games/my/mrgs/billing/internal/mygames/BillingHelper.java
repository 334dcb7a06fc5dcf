/*
 * Converts the billing flow's raw outputs, meaning broadcast Intents, their extras Bundles and a
 * JSON status string, into BillingResult2 code/message pairs and Purchase2 lists. parseResult and
 * retrievePurchases read the extras that PurchaseReceiverRegistry's receiver hands in.
 * purchaseResult maps a status JSON to a result code, and createPurchaseResultJson rewrites the
 * same kind of status JSON into purchase fields. Every method is static and keeps no state.
 * Missing or malformed input is logged and becomes code 6, an empty message or null, and is never
 * thrown.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingHelper {

    /**
     * Bundle keys read from incoming extras; they are package-visible so other classes in this
     * package can use the same names.
     */
    static final String RESPONSE_CODE_KEY = "response_code";
    static final String RESPONSE_MESSAGE_KEY = "response_message";
    static final String INAPP_PURCHASE_DATA_KEY = "inapp_purchase_data";

    /**
     * Fields of the status JSON read by purchaseResult and createPurchaseResultJson.
     */
    private static final String STATUS_KEY = "status";
    private static final String DETAIL_KEY = "detail";

    /**
     * Only these two status values are recognized. In createPurchaseResultJson only
     * SUCCESSFUL_PURCHASE yields PURCHASED, and anything else, FAILED_PURCHASE included, becomes
     * UNSPECIFIED_STATE.
     */
    private static final String SUCCESSFUL_PURCHASE = "successfulPurchase";
    private static final String FAILED_PURCHASE = "failedPurchase";

    private BillingHelper() {
    }

    /**
     * A null intent short-circuits to code 6 with the internal-error message. Otherwise the code
     * and message are read independently, so extras holding only response_code 5 give code 5 with
     * an empty message.
     */
    public static BillingResult2 parseResult(Intent intent) {
        if (intent == null) {
            return BillingResult2.newBuilder()
                .setResponseCode(6)
                .setMessage("An internal error occurred.")
                .build();
        }
        return BillingResult2.newBuilder()
            .setResponseCode(retrieveResultCode(intent.getExtras()))
            .setMessage(retrieveResultMessage(intent.getExtras()))
            .build();
    }

    /**
     * A null Bundle gives 6 and a missing key gives 0. A value that is not an Integer gives 6 and
     * is logged; for example a Long 0 or the String "0" gives 6, not 0.
     */
    private static int retrieveResultCode(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }
        Object code = bundle.get(RESPONSE_CODE_KEY);
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (int) code;
        } else {
            String reason = "Unexpected type for bundle response code: " + code.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultCode: " + reason);
            return 6;
        }
    }

    /**
     * Never returns null: a null Bundle, a missing key or a non-String value all give "", so
     * callers need no null check.
     */
    @NonNull
    public static String retrieveResultMessage(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }

        Object message = bundle.get(RESPONSE_MESSAGE_KEY);
        if (message == null) {
            return "";
        } else if (message instanceof String) {
            return (String) message;
        } else {
            String reason = "Unexpected type for message: " + message.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultMessage: " + reason);
            return "";
        }
    }

    /**
     * Yields at most one purchase, built from the single JSON string under inapp_purchase_data. A
     * null Bundle, absent data or unparsable data gives null, not an empty list.
     */
    @Nullable
    public static List<Purchase2> retrievePurchases(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Purchase2 purchase = toPurchase(bundle.getString(INAPP_PURCHASE_DATA_KEY));
        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }
        // The one-element list from singletonList is immutable, so callers must copy it before
        // adding to it.
        return Collections.singletonList(purchase);
    }

    @Nullable
    private static Purchase2 toPurchase(String purchaseData) {
        // Null and empty data are rejected before parsing, so the log tells absent data apart from
        // malformed JSON.
        if (purchaseData == null || purchaseData.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }
        try {
            return new Purchase2(purchaseData);
        } catch (JSONException e) {
            String message = "BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseData;
            MRGSLog.d(message);
            return null;
        }
    }

    /**
     * Example mappings: {"status":"successfulPurchase"} gives 0 "OK".
     * {"status":"failedPurchase","detail":"Declined"} gives 5 "Declined". A failedPurchase with no
     * detail gives 5 with the internal-error message. Any other or missing status gives 6. Text
     * that is not a JSON object gives 6 with the invalid-data message.
     */
    @NonNull
    public static BillingResult2 purchaseResult(String purchaseResultJson) {
        if (purchaseResultJson == null || purchaseResultJson.length() == 0) {
            return BillingResult2.newBuilder()
                .setResponseCode(6)
                .setMessage("Purchase result is empty.")
                .build();
        }
        try {
            JSONObject json = new JSONObject(purchaseResultJson);
            String status = json.optString(STATUS_KEY);
            if (SUCCESSFUL_PURCHASE.equals(status)) {
                return BillingResult2.newBuilder()
                    .setResponseCode(0)
                    .setMessage("OK")
                    .build();
            }
            if (FAILED_PURCHASE.equals(json.optString(STATUS_KEY))) {
                String detail = json.optString(DETAIL_KEY);
                // optString returns "" for an absent key, so a missing detail is replaced with the
                // generic message.
                if (detail == null || detail.length() == 0) {
                    detail = "An internal error occurred.";
                }
                return BillingResult2.newBuilder()
                    .setResponseCode(5)
                    .setMessage(detail)
                    .build();
            }
            return BillingResult2.newBuilder()
                .setResponseCode(6)
                .setMessage("An internal error occurred.")
                .build();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseResultJson);
            return BillingResult2.newBuilder()
                .setResponseCode(6)
                .setMessage("Received an invalid purchase data.")
                .build();
        }
    }

    /**
     * Adds purchaseState, productId and developerPayload to the status JSON and keeps every other
     * field. For example, {"status":"successfulPurchase","orderId":"42"} with product_id "p1"
     * becomes JSON carrying orderId "42", purchaseState 1 and productId "p1", with no status.
     * Returns null if either input is empty or purchaseResult does not parse as a JSON object.
     */
    @Nullable
    public static String createPurchaseResultJson(Bundle productData, String purchaseResult) {
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }
        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }
        try {
            JSONObject json = new JSONObject(purchaseResult);
            String status = json.optString(STATUS_KEY);
            json.put(Purchase2.PURCHASE_STATE_KEY, SUCCESSFUL_PURCHASE.equals(status) ?
                Purchase2.PurchaseStateValue.PURCHASED : Purchase2.PurchaseStateValue.UNSPECIFIED_STATE);
            json.put(Purchase2.PRODUCT_ID_KEY, productData.getString("product_id"));
            json.put(Purchase2.DEVELOPER_PAYLOAD_KEY, productData.getString("developer_payload"));
            // Status is removed only after it has been read, so the output holds only fields named
            // by Purchase2's keys plus whatever else the input carried.
            json.remove(STATUS_KEY);

            return json.toString();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
        }
        return null;
    }
}
