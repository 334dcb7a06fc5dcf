/*
 * Holds ad prices as pairs of amount and currency code for the whole process. getInstance creates
 * the one instance lazily, and prepare loads a stored average price from the advertising
 * preferences. finAnyPrice answers from the in-memory map, falling back to backupPrice and then to
 * that average in USD. Before prepare runs the average is 0, so the last fallback gives null.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSPriceKeeper {

    /**
     * The field is checked without locking and again under the class lock, so concurrent first
     * calls construct one instance.
     */
    @NonNull
    public static MRGSPriceKeeper getInstance() {
        MRGSPriceKeeper inst = instance;
        if (inst == null) {
            synchronized (MRGSPriceKeeper.class) {
                inst = instance;
                if (inst == null) {
                    inst = new MRGSPriceKeeper();
                    instance = inst;
                }
            }
        }

        return inst;
    }

    private MRGSPriceKeeper() {
    }

    /**
     * Returns the pair for the chosen key, else backupPrice, else the stored average, else null.
     * Example: keys banner and rewarded_video pick rewarded_video, while banner and interstitial
     * pick whichever one HashMap iteration meets first. An empty map, or one holding only a null
     * key, goes straight to the fallbacks.
     */
    @Nullable
    public MRGSPair<Double, String> finAnyPrice() {

        synchronized (prices) {
            if (!prices.isEmpty()) {

                // Prefer a "video" key, otherwise the first non-null key
                String adKey = null;
                Set<String> keys = prices.keySet();
                for (String key : keys) {
                    if (key == null) {
                        continue;
                    }
                    if (adKey == null) {
                        adKey = key;
                    }
                    if (key.contains("video")) {
                        adKey = key;
                        break;
                    }
                }

                if (adKey != null) {
                    MRGSPair<Double, String> price = prices.get(adKey);
                    return (price == null) ? (backupPrice == null ? getAveragePrice() : backupPrice) : price;
                }

                return (backupPrice == null ? getAveragePrice() : backupPrice);
            }

            return (backupPrice == null ? getAveragePrice() : backupPrice);
        }
    }

    public void prepare(@NonNull Context context) {
        preferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        savedAveragePrice = preferences.getFloat(SAVED_AVERAGE_PRICE, 0F);
    }

    @Nullable
    private MRGSPair<Double, String> getAveragePrice() {
        // Only a positive stored value counts; 0, the default when nothing is saved, yields null.
        return savedAveragePrice > 0 ? new MRGSPair<>(savedAveragePrice, "USD") : null;
    }

    // ----

    private static MRGSPriceKeeper instance;

    private final Map<String, MRGSPair<Double, String>> prices = new HashMap<>();
    private MRGSPair<Double, String> backupPrice = null;

    double savedAveragePrice = 0;
    private SharedPreferences preferences;

    private static final String SAVED_AVERAGE_PRICE = "advertising_saved_average_price";
}
