/*
 * Forwards metric events, purchases, user ids, broadcast results and purchase updates to the
 * tracking bridge held by the service instance. Each dispatch method looks the bridge up again on
 * every call and does nothing when it is null, so events sent before a bridge exists are dropped
 * rather than queued, and a bridge set later receives the events that follow.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSMobTrackingDispatcher
{

    @Nullable
    public static MobTrackingBridge getMobTrackingBridge()
    {
        // The cast requires the service instance to be an MRGServiceImpl.
        return ((MRGServiceImpl)MRGService.getInstance()).getMobTrackingBridge();
    }

    public static void dispatchMetricEvent(final int category, final int codeLo, final int codeHi, final int count)
    {
        // Read into a local once so the null check and the call use the same object even if the
        // service's bridge changes in between.
        MobTrackingBridge mobTrackingBridge = getMobTrackingBridge();
        if (mobTrackingBridge != null) {
            mobTrackingBridge.onNewMetricEvent(category, codeLo, codeHi, count);
        }
    }

    public static void dispatchMetricEvent(final String nameGroup, final int codeLo, final int codeHi, final int count)
    {
        MobTrackingBridge mobTrackingBridge = getMobTrackingBridge();
        if (mobTrackingBridge != null) {
            mobTrackingBridge.onNewMetricEvent(nameGroup, codeLo, codeHi, count);
        }
    }

    public static void dispatchPurchase(@NonNull final String productId, @NonNull final String orderId, @NonNull final String productORG) {
        MobTrackingBridge mobTrackingBridge = getMobTrackingBridge();
        if (mobTrackingBridge != null) {
            mobTrackingBridge.onNewMetricPurchase(productId, orderId, productORG);
        }
    }

    public static void dispatchUserId(@Nullable final String userId) {
        MobTrackingBridge mobTrackingBridge = getMobTrackingBridge();
        if (mobTrackingBridge != null) {
            mobTrackingBridge.onNewUserId(userId);
        }
    }

    public static void dispatchBroadcastReceiverResult(final Context context, final Intent intent) {
        MobTrackingBridge mobTrackingBridge = getMobTrackingBridge();
        if (mobTrackingBridge != null) {
            mobTrackingBridge.onBroadcastReceiverResult(context, intent);
        }
    }

    /**
     * Dispatches a purchases update to the active {@link MobTrackingBridge}.
     * @param billingResultResponseCode The billing result response code.
     * @param purchases The updated purchases.
     */
    public static void dispatchPurchaseUpdated(int billingResultResponseCode, List<Object> purchases) {
        MobTrackingBridge mobTrackingBridge = getMobTrackingBridge();
        if (mobTrackingBridge != null) {

            mobTrackingBridge.onPurchaseUpdated(billingResultResponseCode, purchases);
        }
    }
}
