// Stand-in for Firebase's FirebaseAnalytics: keeps the events, user properties, consent and collection switch it is handed; it has no app instance id.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    public enum ConsentType {
        AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    private static FirebaseAnalytics instance;
    private static String testAppInstanceId;

    private final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<>());
    private final Map<ConsentType, ConsentStatus> consent = Collections.synchronizedMap(new EnumMap<>(ConsentType.class));
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Tests only: the id that the next getAppInstanceId gives. */
    public static void setAppInstanceId(String id) {
        testAppInstanceId = id;
    }

    /** Kept only while collection is on, as Analytics does. */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            // Any name is kept here, while Analytics drops events whose names break its naming
            // rules.
            events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public Task<String> getAppInstanceId() {
        if (testAppInstanceId == null) {
            return Tasks.forException(new IllegalStateException("No app instance id: Firebase Analytics is a stand-in here"));
        }
        return Tasks.forResult(testAppInstanceId);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Held only in memory here; Analytics keeps this setting across app restarts.
        collectionEnabled = enabled;
    }

    // What a run shows: what Analytics was handed.

    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    public Map<ConsentType, ConsentStatus> getConsent() {
        return new HashMap<>(consent);
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Tests only: forgets the events kept so far. */
    public void clearLogged() {
        events.clear();
    }
}
