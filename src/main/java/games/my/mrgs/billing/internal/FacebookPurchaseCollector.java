/*
 * Collects the current player's purchases from the Facebook gaming in-app purchase library and
 * passes them to the callback given to collect. The library answers asynchronously in
 * handleResponse. A request error is turned into a Facebook billing error and passed to onFailed.
 * Otherwise the returned JSON array is parsed into Purchase2 objects, and a null array gives an
 * empty list.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class FacebookPurchaseCollector implements Collector<List<Purchase2>> {

    @NonNull
    private final Context context;

    /**
     * Replaced on every collect call. If a second collect starts before the first response
     * arrives, both responses go to the newer callback.
     */
    private Collector.ResultCallback<List<Purchase2>> callback;

    public FacebookPurchaseCollector(@NonNull Context context) {
        this.context = context;
    }

    private void fetchPurchases() {
        InAppPurchaseLibrary.getPurchases(context, this::handleResponse);
    }

    @NonNull
    private List<Purchase2> parsePurchases(@NonNull JSONArray array) {
        List<Purchase2> out = new ArrayList<>();

        // An entry that fails to parse is logged and skipped, so the list can be shorter than the
        // array.
        for (int i = 0; i < array.length(); ++i) {
            try {
                final JSONObject object = array.getJSONObject(i);
                out.add(Purchase2.fromJson(object));
            } catch (Throwable th) {
                MRGSLog.d("MRGSBillingCollector error parse skuDetails: " + th);
            }
        }
        return out;
    }

    @Override
    public void collect(@NonNull Collector.ResultCallback<List<Purchase2>> callback) {
        // The callback has to be set before the fetch starts because handleResponse reads it.
        this.callback = callback;
        fetchPurchases();
    }

    private void handleResponse(GraphResponse response) {
        final FacebookRequestError error = response.getError();

        if (error != null) {
            handleError(error);
        } else {
            deliverResult(response.getJSONArray());
        }
    }

    private void deliverResult(@Nullable JSONArray array) {
        if (array != null) {
            callback.onSuccess(parsePurchases(array));
        } else {
            callback.onSuccess(new ArrayList<>());
        }
    }

    private void handleError(FacebookRequestError error) {
        MRGSLog.d("MRGSBillingCollector error loading transactions. Response message: " + error);
        // The Facebook error code and message carry over unchanged into the billing error.
        callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
    }

}
