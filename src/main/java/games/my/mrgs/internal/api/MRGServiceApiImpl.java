/*
 * Turns SDK data into JSON POST requests for the MRGS host and hands them to TransferManager
 * instead of sending them itself. Each URL comes from the MRGSHost for the stored appId. Metrics
 * and generic events go to the front of the queue with addRequestFirst, while config and both
 * purchase reports go through addRequestToBuffer; every request except config is marked
 * persistent. Failures while building JSON are logged or printed and the affected request is
 * skipped, so none of these methods lets a JSONException reach its caller.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGServiceApiImpl implements MRGServiceApi {

    final String appId;
    final MRGSHost host;

    public MRGServiceApiImpl(@NonNull String appId, @NonNull MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config(final boolean trackingEnabled) {
        // The payload is built only inside the callback that delivers the device id, so the
        // request is queued whenever that callback runs, not before config returns; any exception
        // there is logged and the request is dropped.
        MRGSDevice.getInstance().getOpenUDID(id -> {
            try {
                JSONObject data = new JSONObject();
                data.put("deviceId", id);
                // The tracking flag is sent as 1 or 0, not as a JSON boolean.
                data.put("mobTrackingEnabled", trackingEnabled ? 1 : 0);
                data.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
                data.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
                data.put("libVersion", "6.25.0:11419");
                // putOpt leaves the userId key out when there is no current user instead of
                // writing null.
                data.putOpt("userId", MRGSUsers.getInstance().getCurrentUserId());

                HttpRequest.Builder builder = new HttpRequest.Builder()
                        .url(host.getConfig(appId))
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, data.toString()));

                TransferManager.addRequestToBuffer(builder.build());
            } catch (Exception e) {
                MRGSLog.error("MRGServiceApi#config, exception: " + e);
            }
        });
    }

    @Override
    public void metrics(@NonNull List<MetricEvent> events) {
        JSONArray eventsJson = new JSONArray();
        // Each event that fails to convert is logged and skipped, so one bad event does not block
        // the others.
        for (MetricEvent event : events) {
            try {
                eventsJson.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + e);
            }
        }

        // If the list was empty or every event failed, nothing is queued and only an error is
        // logged.
        if (eventsJson.length() > 0) {
            TransferManager.addRequestFirst(
                    new HttpRequest.Builder()
                            .url(host.getMetrics(appId))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, eventsJson.toString()))
                            .persistent(true)
                            .build()
            );
        } else {
            MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }
    }

    @Override
    public void events(@NonNull String resource, @NonNull List<JSONObject> source) {
        JSONArray eventsJson = new JSONArray();
        for (JSONObject jsonObject : source) {
            // Null entries are dropped; the remaining objects keep their original order.
            if (jsonObject != null)
                eventsJson.put(jsonObject);
        }

        if (eventsJson.length() > 0) {
            TransferManager.addRequestFirst(
                    new HttpRequest.Builder()
                            .url(host.makeEndpoint(appId, resource))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, eventsJson.toString()))
                            .persistent(true)
                            .build()
            );
        } else {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
        }
    }

    @Override
    public void customPurchaseEvent(@NonNull MRGSRevenue source, @NonNull String userId,
                                    @NonNull String deviceId, @NonNull String country,
                                    @Nullable String idfa, @Nullable String idfv,
                                    @Nullable String appFlyerId) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The appsflyerId key is written only for a non-empty id; idfa and idfv below follow
            // the same rule, while deviceId and country are always written.
            if (MRGSStringUtils.isNotEmpty(appFlyerId))
                jsonObject.put("appsflyerId", appFlyerId);

            JSONArray jsonArray = new JSONArray();
            // Each product id becomes its own object, so products a and b give
            // [{"sku":"a"},{"sku":"b"}].
            for (String product : source.products) {
                jsonArray.put(new JSONObject().put("sku", product));
            }
            jsonObject.put("productParams", jsonArray);

            JSONObject deviceJson = new JSONObject();
            deviceJson.put("deviceId", deviceId);
            deviceJson.put("country", country);
            if (MRGSStringUtils.isNotEmpty(idfa)) {
                deviceJson.put("idfa", idfa);
            }
            if (MRGSStringUtils.isNotEmpty(idfv)) {
                deviceJson.put("idfv", idfv);
            }
            jsonObject.put("device", deviceJson);

            JSONObject receiptJson = new JSONObject();
            receiptJson.put("signature", source.signature);
            receiptJson.put("data", source.receipt);
            // The receipt object is stored as a serialized string, not a nested object, so the
            // signature and data arrive JSON-encoded inside a string value.
            jsonObject.put("transactionReceipt", receiptJson.toString());

            jsonObject.put("createTime", source.timestamp);
            // A revenue record reported through this path is always marked as a one-time purchase.
            jsonObject.put("isSubscription", false);
            jsonObject.put("developerPayload", source.developerPayload);

            JSONObject userJson = new JSONObject();
            userJson.put("userId", userId);
            jsonObject.put("user", userJson);

            TransferManager.addRequestToBuffer(
                    new HttpRequest.Builder()
                            .url(host.paymentsGoogle(appId))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonObject.toString()))
                            .persistent(true)
                            .build()
            );
        } catch (JSONException e) {
            // Any JSON failure prints the stack trace and queues nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void historyPurchaseEvent(@NonNull InAppHistoryPurchase historyRecord,
                                     @NonNull String userId, @NonNull String deviceId,
                                     @NonNull String country, @Nullable String idfa,
                                     @Nullable String idfv, @Nullable String appFlyerId) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (MRGSStringUtils.isNotEmpty(appFlyerId))
                jsonObject.put("appsflyerId", appFlyerId);

            JSONArray products = new JSONArray();
            for (String product : historyRecord.getProductIds()) {
                products.put(new JSONObject().put("sku", product));
            }
            jsonObject.put("productParams", products);

            JSONObject deviceJson = new JSONObject();
            deviceJson.put("deviceId", deviceId);
            deviceJson.put("country", country);
            if (MRGSStringUtils.isNotEmpty(idfa)) {
                deviceJson.put("idfa", idfa);
            }
            if (MRGSStringUtils.isNotEmpty(idfv)) {
                deviceJson.put("idfv", idfv);
            }
            jsonObject.put("device", deviceJson);

            JSONObject receiptJson = new JSONObject();
            receiptJson.put("signature", historyRecord.getSignature());
            receiptJson.put("data", historyRecord.getOriginalJson());
            jsonObject.put("transactionReceipt", receiptJson.toString());

            // Only the purchase type string "subs" marks a subscription; any other type is sent as
            // false.
            boolean isSubscription = historyRecord.getPurchaseType().equals("subs");
            jsonObject.put("isSubscription", isSubscription);
            jsonObject.put("developerPayload", historyRecord.getDeveloperPayload());

            JSONObject userJson = new JSONObject();
            userJson.put("userId", userId);
            jsonObject.put("user", userJson);
            // The purchase time is divided by 1000 before sending; for an integral value such as
            // 2500 the result truncates to 2, while customPurchaseEvent sends its timestamp
            // unchanged.
            jsonObject.put("createTime", historyRecord.getPurchaseTime() / 1000);

            // Both purchase paths post to the same Google payments endpoint and buffer the request
            // as persistent.
            TransferManager.addRequestToBuffer(
                    new HttpRequest.Builder()
                            .url(host.paymentsGoogle(appId))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonObject.toString()))
                            .persistent(true)
                            .build()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
