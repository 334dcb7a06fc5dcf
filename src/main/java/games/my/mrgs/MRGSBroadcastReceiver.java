/*
 * Stores the referrer text of install-referrer broadcasts in the SDK's user defaults and forwards
 * every such intent to MRGSMobTrackingDispatcher. onReceive then asks MRGServiceImpl to check the
 * referrer, while onVendorReceive builds its own intent and skips that step. Other code reads the
 * text back as a parameter map and later replaces it with the marker.
 */
package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

/**
 * Receives the install referrer, keeps its parameters until a Tracking request carrying them has
 * reached the server, and hands the broadcast on to mob tracking.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String REFERRAL_PARAMS_KEY = "MRGSReferralParams";
    // Left in place of the parameters once they were sent, so they are not sent again.
    private static final String REMOVED_MARKER = "_mrgs_removed=1";

    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSLog.function();
        // Broadcasts with any other action are ignored.
        if (intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        receive(context, intent);
        ((MRGServiceImpl) MRGService.getInstance()).checkReferrer();
    }

    /**
     * The source of a pre-installed build, which MRGService sends itself, as a referrer.
     */
    public static void onVendorReceive(@NonNull Context context, @NonNull String source) {
        Intent intent = new Intent(ACTION_INSTALL_REFERRER);
        // Uri.encode keeps '&' or '=' in the source from splitting into extra parameters, e.g.
        // "a&b" becomes utm_source=a%26b, which fromHTTP decodes back to "a&b".
        intent.putExtra("referrer", "utm_source=" + Uri.encode(source));
        receive(context, intent);
    }

    private static void receive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        MRGSLog.d("MRGSBroadcastReceiver, referrer: " + referrer);
        // An empty or missing referrer leaves the stored value as it was.
        if (MRGSStringUtils.isNotEmpty(referrer)) {
            MRGS.setUserDefaults(REFERRAL_PARAMS_KEY, referrer);
        }
        // The intent is forwarded even when it carried no referrer.
        MRGSMobTrackingDispatcher.dispatchBroadcastReceiverResult(context, intent);
    }

    @NonNull
    public static Map<String, String> retrieveReferralParams() {
        // With nothing stored, the text is "" and the map is empty.
        return MRGS.fromHTTP(MRGS.getUserDefaults(REFERRAL_PARAMS_KEY, ""));
    }

    public static void removeReferralParams() {
        // The marker parses as {"_mrgs_removed": "1"}, so later reads return that one entry rather
        // than an empty map.
        MRGS.setUserDefaults(REFERRAL_PARAMS_KEY, REMOVED_MARKER);
    }
}
