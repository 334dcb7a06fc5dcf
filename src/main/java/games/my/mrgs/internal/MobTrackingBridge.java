package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;

/**
 * Bridge/mediator API interface
 * 
 * Provides API for communication between MRGSAppEventsTracker and
 * modules listening for new App Metric events
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface MobTrackingBridge {

     /**
     * New result from a broadcast receiver
     *
     * @param context context
     * @param intent broadcast intent
     */
    
	void onBroadcastReceiverResult(Context context, Intent intent);

	/**
	 * New event for metric
	 *
	 */
	void onNewMetricEvent(int level, int type, int num, int sum);
	/**
	 * Overload keyed by an event name rather than a numeric type.
	 */
	void onNewMetricEvent(String event, int level, int num, int sum);

    /**
     * New event for metric about a local user's purchase
     *
     */
	void onNewMetricPurchase(@NonNull String currency, @NonNull String productId, @NonNull String price);

	/**
	 * New userID arrived in the app
	 *
	 */
	void onNewUserId(@Nullable String userId);

	/**
	 * Listens for purchase update results
	 *
	 * @param responseCode billing response code
	 * @param purchases updated purchases
	 */
    void onPurchaseUpdated(int responseCode, List<Object> purchases);
}
