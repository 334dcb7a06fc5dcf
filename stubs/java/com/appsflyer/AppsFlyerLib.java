// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps what it is handed (settings, ids, events, consent) and invents no attribution or ids.
package com.appsflyer;

import android.content.Context;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private static String testUid;

    private String devKey;
    private String host;
    private boolean anonymized;
    private boolean debugLog;
    private AFLogger.LogLevel logLevel;
    private boolean collectOaid;
    private String appInviteOneLink;
    private boolean waitingForCustomerUserId;
    private boolean tcfDataCollection;
    private AppsFlyerConsent consent;
    private String currencyCode;
    private String uninstallToken;
    private Map<String, Object> additionalData = Collections.emptyMap();
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private int sessions;
    private final List<Map.Entry<String, Map<String, Object>>> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Map.Entry<AFAdRevenueData, Map<String, Object>>> adRevenues = Collections.synchronizedList(new ArrayList<>());

    /** Tests only: the id that the next reads get. */
    public static void setAppsFlyerUID(String uid) {
        testUid = uid;
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public String getAppsFlyerUID(Context context) {
        // Always gives null until setAppsFlyerUID is called, and the context is ignored; the SDK
        // instead makes an id for the install and keeps returning it.
        return testUid;
    }

    /** In the SDK's "AppsFlyer VERSION" form, naming this stand-in as the version. */
    public String getSdkVersion() {
        // A fixed string, where the SDK returns the text of its own version.
        return "AppsFlyer stand-in";
    }

    public void setHost(String hostPrefixName, String hostName) {
        host = hostPrefixName + hostName;
    }

    public void anonymizeUser(boolean shouldAnonymize) {
        anonymized = shouldAnonymize;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void setDebugLog(boolean shouldEnable) {
        debugLog = shouldEnable;
    }

    public void setLogLevel(AFLogger.LogLevel level) {
        logLevel = level;
    }

    public void setCollectOaid(boolean isCollect) {
        collectOaid = isCollect;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        appInviteOneLink = oneLinkId;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitingForCustomerUserId = wait;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, id);
    }

    /** Sets the id, ends the wait for it, and counts the session the wait held back. */
    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        if (waitingForCustomerUserId) {
            waitingForCustomerUserId = false;
            sessions++;
        }
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /** A session starts, unless it waits for the customer user id. */
    public void start(Context context) {
        // Only counts the session, where the SDK also reports the launch to its servers. Their
        // attribution answer reaches the conversion listener, which in this stub happens only
        // through deliverConversionData.
        if (!waitingForCustomerUserId) {
            sessions++;
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Keeps a copy of the event in memory and sends nothing, where the SDK sends the event to
        // its servers.
        events.add(new AbstractMap.SimpleEntry<>(eventName, eventValues == null ? new HashMap<>() : new HashMap<>(eventValues)));
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public void enableTCFDataCollection(boolean shouldCollect) {
        tcfDataCollection = shouldCollect;
    }

    public void setConsentData(AppsFlyerConsent consentData) {
        consent = consentData;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public void setAdditionalData(Map<String, ?> customData) {
        additionalData = customData == null ? Collections.emptyMap() : new HashMap<>(customData);
    }

    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        // Kept in memory only, like the events above; nothing is sent.
        adRevenues.add(new AbstractMap.SimpleEntry<>(adRevenueData, additionalParameters == null ? new HashMap<>() : new HashMap<>(additionalParameters)));
    }

    // What a run shows: what the SDK was handed.

    public String getDevKey() {
        return devKey;
    }

    public String getHost() {
        return host;
    }

    public int getSessionCount() {
        return sessions;
    }

    public boolean isTCFDataCollectionEnabled() {
        return tcfDataCollection;
    }

    public AppsFlyerConsent getConsentData() {
        return consent;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getUninstallToken() {
        return uninstallToken;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public List<Map.Entry<String, Map<String, Object>>> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public List<Map.Entry<AFAdRevenueData, Map<String, Object>>> getLoggedAdRevenues() {
        synchronized (adRevenues) {
            return new ArrayList<>(adRevenues);
        }
    }

    /** Tests only: the attribution answer that AppsFlyer's servers would give. */
    public void deliverConversionData(Map<String, Object> conversionData) {
        conversionListener.onConversionDataSuccess(conversionData);
    }

    /** Tests only: the deep link answer that AppsFlyer's servers would give. */
    public void deliverDeepLink(DeepLinkResult result) {
        deepLinkListener.onDeepLinking(result);
    }

    private volatile boolean sharingFilteredForAllPartners;

    /** Keeps that no partner may get the data (CCPA "do not sell"). */
    public void setSharingFilterForAllPartners() {
        sharingFilteredForAllPartners = true;
    }

    public boolean isSharingFilteredForAllPartners() {
        return sharingFilteredForAllPartners;
    }

    /** Tests only: forgets the events and ad revenue kept so far. */
    public void clearLogged() {
        events.clear();
        adRevenues.clear();
    }
}
