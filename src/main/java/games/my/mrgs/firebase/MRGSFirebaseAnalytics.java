package games.my.mrgs.firebase;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.firebase.internal.FirebaseAnalyticsImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

/**
 * Public facade. getInstance() always returns the single FirebaseAnalyticsImpl.
 */
public abstract class MRGSFirebaseAnalytics {

    private static volatile MRGSFirebaseAnalytics instance;

    /**
     * Shared log prefix used by the subclass's log lines.
     */
    protected static String TAG = "MRGSFirebaseAnalytics";

    @NonNull
    public static MRGSFirebaseAnalytics getInstance() {
        if (instance != null) {
            return instance;
        }

        // Checked again under the lock so that concurrent first calls create only one instance.
        // volatile makes the result visible to unlocked reads.
        synchronized (MRGSFirebaseAnalytics.class) {
            instance = instance != null ? instance : new FirebaseAnalyticsImpl();
        }

        return instance;
    }

    public abstract void sendEvent(String eventName, Map<String, Object> params);

    public abstract void sendEvent(String eventName, Bundle params);

    /**
     * Sets a user property on the current Firebase Analytics service session.
     */
    public abstract void setUserProperty(String name, String value);

    /**
     * The id is delivered to the consumer asynchronously, not returned.
     */
    public abstract void getAppInstanceId(@NonNull Consumer<String> consumer);

    /**
     * Set whether analytics collection is enabled for this app on this device.
     *
     * @param enable true to enable analytics collection, false to disable analytics collection.
     */
    public abstract void setAnalyticsCollectionEnabled(boolean enable);

    /**
     *  Sets consent for Firebase services.
     */
    public abstract void setConsent(@NonNull Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent);
}
