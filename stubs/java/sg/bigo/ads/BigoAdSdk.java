// Stand-in for the Bigo Ads SDK's BigoAdSdk: keeps the consent it is handed per regulation.
package sg.bigo.ads;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BigoAdSdk {
    private static final Map<ConsentOptions, Boolean> consents = new ConcurrentHashMap<>();

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        consents.put(option, consent);
    }

    /** What a run shows: the consent last handed for the regulation, or null. */
    public static Boolean getUserConsent(ConsentOptions option) {
        return consents.get(option);
    }
}
