/*
 * Wraps FirebaseAnalytics to forward events, user properties, consent and collection settings, and
 * adds purchase and session-time reporting on top. init must run first, because every logging
 * method reads firebaseAnalytics, which stays null until then. Purchases arrive either as a store
 * receipt JSON or as explicit values, and both paths meet in sendPurchase. sendPurchase logs the
 * validated purchase, price-tier events and cohort events measured from the registration time
 * stored in user defaults. onAppStart reports cumulative session-time milestones once per
 * instance, using a saved last-reported total so a milestone is not repeated while the total keeps
 * growing.
 */
package games.my.mrgs.firebase.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FirebaseAnalyticsImpl extends MRGSFirebaseAnalytics {
    /**
     * Window lengths in seconds, compared with int differences between Unix times; for example,
     * DAY is 86400 and THREE_MONTHS is 7,776,000.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);
    private static final long WEEK = TimeUnit.DAYS.toSeconds(7);
    private static final long TWO_WEEKS = TimeUnit.DAYS.toSeconds(14);
    /**
     * MONTH is four weeks, 28 days or 2,419,200 seconds, which matches the 28D event names rather
     * than a calendar month.
     */
    private static final long MONTH = TimeUnit.DAYS.toSeconds(4 * 7);
    private static final long THREE_MONTHS = TimeUnit.DAYS.toSeconds(90);
    /**
     * Session milestones in seconds: 1800, 3600, 7200 and 10800.
     */
    private static final long HALF_HOUR = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long TWO_HOURS = TimeUnit.HOURS.toSeconds(2);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set on the first onAppStart, so later calls on the same instance skip the session-time
     * report.
     */
    private boolean isEventSessionsSent = false;

    void init(Context context) {
        FirebaseApp.initializeApp(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    void onAppStart() {
        if (!isEventSessionsSent) {
            isEventSessionsSent = true;
            trackTotalSession();
        }
    }

    @Override
    public void sendEvent(String eventName, Map<String, Object> params) {
        MRGSLog.function();
        // Nothing is sent for an empty name or a null map. Only String, Integer, Boolean and Float
        // values are copied and others are dropped, so {"level": 3, "ratio": 0.5d} sends only
        // level, because 0.5d is a Double.
        if (!MRGSStringUtils.isEmpty(eventName) && params != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof String) {
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                }
                if (entry.getValue() instanceof Integer) {
                    bundle.putInt(entry.getKey(), (Integer) entry.getValue());
                }
                if (entry.getValue() instanceof Boolean) {
                    bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                }
                if (entry.getValue() instanceof Float) {
                    bundle.putFloat(entry.getKey(), (Float) entry.getValue());
                }
            }
            sendEvent(eventName, bundle);
        }
    }

    @Override
    public void sendEvent(String eventName, Bundle params) {
        MRGSLog.function();
        if (!MRGSStringUtils.isEmpty(eventName) && params != null) {
            firebaseAnalytics.logEvent(eventName, params);
        }
    }

    @Override
    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }

    @Override
    public void getAppInstanceId(@NonNull Consumer<String> consumer) {
        // The consumer is called once when the task completes: with the id on success, or with an
        // empty string after the failure message is logged.
        firebaseAnalytics.getAppInstanceId().addOnCompleteListener(task -> {
            String value = "";
            if (task.isSuccessful()) {
                value = task.getResult();
            } else {
                MRGSLog.d(task.getException().getMessage());
            }
            consumer.accept(value);
        });
    }

    /**
     * @see FirebaseAnalytics#setConsent(Map)
     */
    @Override
    public void setConsent(@NonNull Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent) {
        MRGSLog.d(TAG + "#setConsent: " + consent);
        firebaseAnalytics.setConsent(consent);
    }

    /**
     * @see FirebaseAnalytics#setAnalyticsCollectionEnabled(boolean)
     */
    @Override
    public void setAnalyticsCollectionEnabled(boolean enable) {
        MRGSLog.d(TAG + "#setAnalyticsCollectionEnabled: " + enable);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    void trackPurchase(@Nullable String receipt, double price, int quantity, boolean isFirstPayment, boolean isFreePayment) {
        // Returns silently when the receipt cannot be parsed into a map or lacks any of productId,
        // price_amount_micros, price_currency_code or type. type is only checked for presence.
        MRGSMap json = MRGSJson.mapWithString(receipt);
        if (json == null) {
            return;
        }
        Object object = json.get("productId");
        Object microValue = json.get("price_amount_micros");
        Object currencyCode = json.get("price_currency_code");
        Object type = json.get("type");
        if (object == null || microValue == null || currencyCode == null || type == null) {
            return;
        }
        // Micros are millionths of the currency unit, so 990000 becomes 0.99. A value that is not
        // numeric makes parseDouble throw NumberFormatException.
        double priceLocal = Double.parseDouble(microValue.toString()) * 0.000001;
        String currencyLocal = currencyCode.toString();
        sendPurchase((String) object, priceLocal, currencyLocal, price, quantity, isFirstPayment, isFreePayment);
    }

    void trackPurchase(@Nullable String productId, double priceLocal, @Nullable String currencyLocal, double price, int quantity, boolean isFirstPayment, boolean isFreePayment) {
        // A null productId or currency drops the purchase without logging anything.
        if (productId != null && currencyLocal != null) {
            sendPurchase(productId, priceLocal, currencyLocal, price, quantity, isFirstPayment, isFreePayment);
        }
    }

    /**
     * Builds one bundle that every event below shares, so cohort events carry the same sku, prices
     * and flags as mrgs_valid_inapp_purchase.
     */
    private void sendPurchase(@NonNull String productId, double priceLocal, @NonNull String currencyLocal, double price, int quantity, boolean isFirstPayment, boolean isFreePayment) {
        MRGSLog.function();
        Bundle bundle = new Bundle();
        bundle.putString("sku", productId);
        bundle.putDouble("price_local", priceLocal);
        bundle.putString("currency_local", currencyLocal);
        bundle.putInt("is_first_payment", isFirstPayment ? 1 : 0);
        bundle.putLong("quantity", (long) quantity);
        // value is quantity times the USD price, or 0 for a free payment; for example, 2 units at
        // 4.99 give 9.98. It is tagged with currency USD whatever currency_local holds.
        bundle.putDouble("value", isFreePayment ? 0 : quantity * price);
        bundle.putString("currency", "USD");
        {
            String format = "MRGSFirebase: Sending event - %s with parameters - %s";
            MRGSLog.d(String.format(format, "mrgs_valid_inapp_purchase", bundle.toString()));
            firebaseAnalytics.logEvent("mrgs_valid_inapp_purchase", bundle);
            // Tier events use the unit price and ignore both quantity and isFreePayment.
            sendValidPurchaseEvent(price);
        }
        // -1 means no stored registration time, in which case no cohort events are sent.
        int registerTime = getRegisterTime();
        if (registerTime >= 0) {
            // The windows are nested, not exclusive. A purchase 3 days after registration falls in
            // the 7D, 14D, 28D and 90D windows and logs all four, plus the Unique variants when
            // isFirstPayment is true.
            if (isFirstDayAfterRegistration(registerTime)) {
                MRGSLog.d("MRGSFirebase Purchases1D");
                firebaseAnalytics.logEvent("Purchases1D", bundle);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases1d");
                    firebaseAnalytics.logEvent("UniquePurchases1d", bundle);
                }
            }
            if (isFirstWeekAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent("Purchases7D", bundle);
                MRGSLog.d("MRGSFirebase Purchases7D");
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases7d");
                    firebaseAnalytics.logEvent("UniquePurchases7d", bundle);
                }
            }
            if (isTwoWeeksAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent("Purchases14D", bundle);
                MRGSLog.d("MRGSFirebase Purchases14D");
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases14d");
                    firebaseAnalytics.logEvent("UniquePurchases14d", bundle);
                }
            }
            if (isFirstMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent("Purchases28D", bundle);
                MRGSLog.d("MRGSFirebase Purchases28D");
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases28d");
                    firebaseAnalytics.logEvent("UniquePurchases28d", bundle);
                }
            }
            if (isThreeMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent("Purchases90D", bundle);
                MRGSLog.d("MRGSFirebase Purchases90D");
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase UniquePurchases90d");
                    firebaseAnalytics.logEvent("UniquePurchases90d", bundle);
                }
            }
        } else {
            MRGSLog.d("MRGSFirebase no register time");
        }
    }

    private void sendValidPurchaseEvent(double price) {
        // The tiers are cumulative and sit just under each dollar mark: 4.99 logs only the
        // 5-dollar event, 12.00 logs the 5 and 10 events, and 120.00 logs all four.
        if (price > 4.8d) {
            firebaseAnalytics.logEvent("mrgs_valid_inapp_5_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_5_dollars_plus");
        }
        if (price > 9.8d) {
            firebaseAnalytics.logEvent("mrgs_valid_inapp_10_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_10_dollars_plus");
        }
        if (price > 49.8d) {
            firebaseAnalytics.logEvent("mrgs_valid_inapp_50_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_50_dollars_plus");
        }
        if (price > 99.8d) {
            firebaseAnalytics.logEvent("mrgs_valid_inapp_100_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_100_dollars_plus");
        }
    }

    int getRegisterTime() {
        // The application info is stored encoded under MRGServiceApplication. -1 is returned when
        // it is absent, does not unpack into a map, or has no applicationRegisterTime.
        MRGSMap appInfo = loadAppInfo(MRGS.getUserDefaults("MRGServiceApplication", null));
        if (appInfo == null) {
            return -1;
        }
        return (Integer) appInfo.get("applicationRegisterTime", Integer.valueOf(-1));
    }

    /**
     * Each window check subtracts registerTime from the current Unix time. A negative difference,
     * such as from a clock set before registration, counts as outside every window. Example:
     * registered at 1000 and now 90000 gives 89000, just over DAY, so only the longer windows
     * match.
     */
    boolean isFirstDayAfterRegistration(int registerTime) {
        int currentTime = MRGS.timeUnix();
        int diff = currentTime - registerTime;
        return diff >= 0 && diff <= DAY;
    }

    boolean isFirstWeekAfterRegistration(int registerTime) {
        int currentTime = MRGS.timeUnix();
        int diff = currentTime - registerTime;
        return diff >= 0 && diff <= WEEK;
    }

    boolean isTwoWeeksAfterRegistration(int registerTime) {
        int currentTime = MRGS.timeUnix();
        int diff = currentTime - registerTime;
        return diff >= 0 && diff <= TWO_WEEKS;
    }

    boolean isFirstMonthAfterRegistration(int registerTime) {
        int currentTime = MRGS.timeUnix();
        int diff = currentTime - registerTime;
        return diff >= 0 && diff <= MONTH;
    }

    boolean isThreeMonthAfterRegistration(int registerTime) {
        int currentTime = MRGS.timeUnix();
        int diff = currentTime - registerTime;
        return diff >= 0 && diff <= THREE_MONTHS;
    }

    private void trackTotalSession() {
        // A milestone fires only when the total has reached it and the last reported total had
        // not. With last 2400 s and now 7800 s, the 60 and 120 minute events are logged, but the
        // 30 minute event is not logged again.
        long totalSessionTime = loadTotalSessionTime();//seconds
        long lastReportedTotalSessionTime = MRGS.getUserDefaults("games.my.mrgs.firebase:last_reported_total_session_time", 0L);
        MRGSLog.vp(String.format(Locale.ENGLISH, "Received cumulative session time - %d min. Last reported - %d min.", totalSessionTime / 60, lastReportedTotalSessionTime / 60));
        if (totalSessionTime >= HALF_HOUR && lastReportedTotalSessionTime < HALF_HOUR) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_30min", null);
        }
        if (totalSessionTime >= ONE_HOURS && lastReportedTotalSessionTime < ONE_HOURS) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_60min",null);
        }
        if (totalSessionTime >= TWO_HOURS && lastReportedTotalSessionTime < TWO_HOURS) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_120min",null);
        }
        if (totalSessionTime >= THREE_HOURS && lastReportedTotalSessionTime < THREE_HOURS) {
            firebaseAnalytics.logEvent("mrgs_cumulative_session_time_180min",null);
        }
        // The current total is saved even when it is lower than the last report, which lets
        // milestones fire again once it climbs back past them.
        MRGS.setUserDefaults("games.my.mrgs.firebase:last_reported_total_session_time", totalSessionTime);
    }

    private MRGSMap loadAppInfo(String key) {
        if (key == null) {
            return null;
        }
        // Base64-decodes the text, then passes it to MRGS.decode with a key from MRGSDefine before
        // unarchiving. Anything that does not unarchive to an MRGSMap gives null.
        byte[] encryptApp = MRGS.decode(Base64.decode(key, Base64.DEFAULT), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object o = MRGSArchive.unarchiveObjectWithData(encryptApp);
        return o instanceof MRGSMap ? (MRGSMap) o : null;
    }

    /**
     * Total session time in seconds
     */
    private long loadTotalSessionTime() {
        // Falls back to 0 when nothing is stored under allSessionKey.
        return MRGS.getUserDefaults("allSessionKey", 0);
    }
}
