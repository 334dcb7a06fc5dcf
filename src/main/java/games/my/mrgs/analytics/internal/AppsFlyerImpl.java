/*
 * Connects the app's analytics layer to the AppsFlyer SDK. It configures the SDK in init, starts
 * it at most once, and adds device and user identifiers to each event it logs. It can hold back
 * the SDK start until a consent decision is stored or a timer expires. It can queue events and the
 * session log until a customer user id arrives. Conversion and deep-link results are cached so
 * that listeners registered later still receive them. Consent decisions are stored and applied on
 * the next start, and the first decision is reported once as a "mrgs_dma_start" event.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.ConsentStatus;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AppsFlyerImpl extends MRGSAppsFlyer implements DeepLinkListener {

    /**
     * Session milestones in seconds, matching the session time that trackTotalSession logs after
     * dividing by 60 to get minutes.
     */
    private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
    private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    /**
     * Context stored by init and used later for event logging, the AppsFlyer id, the TCF string
     * and starts triggered by consent.
     */
    private Context context = null;
    /**
     * Read only inside init, so setCollectOaid takes effect only when called before init.
     */
    private boolean needCollectOaid = false;

    /**
     * Last conversion and attribution results or errors, kept so setConversionListener can replay
     * them to a listener that registers late.
     */
    private Optional<String> conversionData = Optional.empty();
    private Optional<String> appOpenAttribution = Optional.empty();
    private Optional<String> conversionDataError = Optional.empty();
    private Optional<String> appOpenAttributionError = Optional.empty();
    private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();

    /**
     * Non-null only while the delayed consent fallback is queued; start() does nothing while it is
     * set.
     */
    @Nullable
    private volatile Runnable runningTCFTimer = null;
    @Nullable
    private volatile Consumer<Context> pendingLogSession = null;

    /**
     * Set only when the timer expires, and reported as "startedByTimer" in the TCF analytics.
     */
    private volatile boolean startedByTimerEnd = false;
    /**
     * True from init (no user id, waiting enabled) until the id is applied with session logging;
     * while true, sendEvent queues events instead of logging them.
     */
    private volatile boolean isStillWaitForCustomerUserId = false;
    /**
     * Set when a consent decision is stored while no earlier one existed, so TCF analytics are
     * sent once after start.
     */
    private volatile boolean needToSendTCFAnalyticsAfterStart = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The compareAndSet in startAppsflyer uses this flag to let only one caller start the SDK.
     */
    private final AtomicBoolean isAppsflyerStarted = new AtomicBoolean(false);
    /**
     * Synchronized because sendEvent callers add to it while resendMissedEvents copies and clears
     * it on a background thread.
     */
    private final List<Pair<String, Map<String, Object>>> missedEvents = Collections.synchronizedList(new ArrayList<>());
    private final AppsFlyerKt kt = new AppsFlyerKt();

    // Deep link related fields
    private DeepLinkResult ownDeepLinkResult;

    /**
     * Receives the SDK's conversion callbacks. Each callback converts maps to a JSON string or
     * keeps the error text, caches it in a field, and forwards it only if a listener is already
     * set.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            // The SDK map is copied into an MRGSMap only to serialize it with asJsonString.
            MRGSMap mrgsMap = new MRGSMap();
            mrgsMap.putAll(conversionData);
            AppsFlyerImpl.this.conversionData = Optional.ofNullable(mrgsMap.asJsonString());
            if (conversionListener.isPresent() && AppsFlyerImpl.this.conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(AppsFlyerImpl.this.conversionData.get());
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            AppsFlyerImpl.this.conversionDataError = Optional.ofNullable(errorMessage);
            if (conversionListener.isPresent() && AppsFlyerImpl.this.conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(AppsFlyerImpl.this.conversionDataError.get());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            MRGSMap mrgsMap = new MRGSMap();
            mrgsMap.putAll(conversionData);
            AppsFlyerImpl.this.appOpenAttribution = Optional.ofNullable(mrgsMap.asJsonString());
            if (conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(AppsFlyerImpl.this.appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            AppsFlyerImpl.this.appOpenAttributionError = Optional.ofNullable(errorMessage);
            if (conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(AppsFlyerImpl.this.appOpenAttributionError.get());
            }
        }
    };
    /**
     * Stores the TCF type and manual consent across launches; hasTctCache tells whether any
     * decision was stored before.
     */
    private final Storage storage = new Storage(MRGService.getAppContext());

    private MRGSAppsFlyerParams appsFlyerParams;

    /**
     * Configures the SDK but does not start it; start() or a consent decision does that later, so
     * this must run first.
     */
    void init(@NonNull Context context, @NonNull MRGSAppsFlyerParams params, boolean anonymizeUser) {
        this.context = context;
        this.appsFlyerParams = params;
        debug("init");
        AppsFlyerLib.getInstance().setHost("", "appsflyersdk.com");
        String devKey = params.getDevKey();
        // Runs before any session tracking so a fresh install gets session-time events enabled.
        checkSendSessionTimeEnabled();
        AppsFlyerLib.getInstance().anonymizeUser(anonymizeUser);
        // The proxy is passed here so conversion results are cached from the very first callback.
        AppsFlyerLib.getInstance().init(devKey, conversionListenerProxy, context.getApplicationContext());
        MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).initialized();
        if (params.isDebuggable()) {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG);
        }

        AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);
        String appInvite = params.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(appInvite)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + appInvite);
            AppsFlyerLib.getInstance().setAppInviteOneLink(appInvite);
        }
        // Customer user id has three outcomes: the device id, the current user id, or waiting mode
        // when no user exists yet and waiting is enabled.
        if (isMRGSUserIdEnabled) {
            if (! params.shouldUseDeviceIdAsUserId()) {
                String userId = MRGSUsers.getInstance().getCurrentUserId();
                if (userId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(userId);
                } else if (params.getWaitForCustomerUserIdEnabled()) {
                    MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
                    // Puts the SDK in waiting mode and makes sendEvent queue events until
                    // setCustomerUserId releases them.
                    isStillWaitForCustomerUserId = true;
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                }
            } else {
                // The device id arrives through a callback, so the customer id may be set after
                // init has returned.
                MRGSDevice.getInstance().getOpenUDID(deviceId -> {
                    AppsFlyerLib.getInstance().setCustomerUserId(deviceId);
                    MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + deviceId);
                });
            }
        }
        // Subscribes this object so deep-link results are cached for a listener that is set later.
        if (params.isUnifiedDeepLinkingEnabled()) {
            setDeepLinkListener(this);
        }
        // waitForTCF is in seconds; the timer only runs when no consent is stored, otherwise start
        // proceeds and applies the stored consent.
        if (params.getWaitForTCF() > 0) {
            if (!storage.hasTctCache()) {
                startTCFTimer(params.getWaitForTCF());
            }
        }
        // The listener is attached before initialize so no status change is missed.
        kt.setOnConsentCollectionChangedListener(this::onConsentCollectionChanged);
        kt.initialize(context, params);
    }

    @VisibleForTesting
    boolean isEnable() {
        // The only enable switch is whether init has stored params.
        final boolean enable = appsFlyerParams != null;
        return enable;
    }

    private void debug(String message) {
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, message);
        }
    }

    boolean isForwardMetricsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
    }

    /**
     * While the TCF timer is pending this is skipped; the timer's end or a consent decision starts
     * the SDK instead.
     */
    void start(@NonNull Activity context) {
        if (isEnable() && runningTCFTimer == null) {
            startAppsflyer(context);
        }
    }

    private void onConsentCollectionChanged(@NonNull ConsentStatus status) {
        MRGSLog.d(TAG + "#onConsentCollectionChanged: " + status);
        // FINISHED uses the CMP's automatic TCF data, NOT_TCF_COUNTRY sets a non-GDPR consent, and
        // TIMEOUT falls back to a GDPR consent with no permissions.
        if (status == ConsentStatus.FINISHED) {
            onCMPConsentCollectionFinished();
        } else if (status == ConsentStatus.NOT_TCF_COUNTRY) {
            setConsentData(AppsFlyerConsent.forNonGDPRUser());
        } else if (status == ConsentStatus.TIMEOUT) {
            // A stored decision from an earlier launch wins over the timeout fallback.
            if (! storage.hasTctCache()) {
                setConsentData(AppsFlyerConsent.forGDPRUser(false, false));
            }
        } else {
            MRGSLog.warning(TAG + " onConsentCollectionChanged unknown status: " + status);
        }
    }

    private void startAppsflyer(@NonNull Context context) {
        // Start, the pending session and the TCF analytics happen at most once, even if start()
        // and a consent path both call this.
        if (isEnable() && isAppsflyerStarted.compareAndSet(false, true)) {
            // Stored consent is applied before the SDK starts so its first session already carries
            // it.
            if (appsFlyerParams.getWaitForTCF() > 0) {
                setConsentFromCacheIfExist();
            }

            // Consent paths pass the context from init, so the current Activity is used instead
            // when one exists.
            if (! (context instanceof Activity)) {
                Activity currentActivity = MRGService.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    context = currentActivity;
                }
            }
            MRGSLog.d(TAG + " AppsFlyer is started: " + context);
            AppsFlyerLib.getInstance().start(context);
            MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).start();
            // The field is read into a local and cleared before the call so the handler can run
            // only once.
            Consumer<Context> pendingSession = this.pendingLogSession;
            if (pendingSession != null) {
                this.pendingLogSession = null;
                pendingSession.accept(context);
            }
            // Sent only after the first consent decision has been stored, and only from this
            // single successful start.
            if (needToSendTCFAnalyticsAfterStart) {
                sendTCFAnalytics();
            }
        }
    }

    @NonNull
    @Override
    public String getAppsFlyerId() {
        if (isEnable()) {
            // Never returns null: a missing UID, or a disabled state, gives an empty string.
            String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            return uid != null ? uid : "";
        }
        MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
        return "";
    }

    @NonNull
    @Override
    public String getCustomerUserId() {
        String result = null;
        if (isEnable()) {
            // Reads the customer user id from the SDK's property store.
            result = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        }
        return result != null ? result : "";
    }

    @Override
    public void setConversionListener(@NonNull MRGSAppsFlyer.MRGSAppsFlyerConversionListener listener) {
        // Cached results are delivered immediately, so the listener still receives callbacks that
        // fired before it registered.
        conversionListener = Optional.of(listener);
        sendConvertionDataIfNeeded(listener);
    }

    /**
     * Replays the cached values in a fixed order: success, failure, open attribution, attribution
     * failure. A listener can get both success and failure if both were cached.
     */
    private void sendConvertionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
        if (listener != null) {
            if (conversionData.isPresent()) {
                listener.onConversionDataSuccess(conversionData.get());
            }
            if (conversionDataError.isPresent()) {
                listener.onConversionDataFail(conversionDataError.get());
            }
            if (appOpenAttribution.isPresent()) {
                listener.onAppOpenAttribution(appOpenAttribution.get());
            }
            if (appOpenAttributionError.isPresent()) {
                listener.onAttributionFailure(appOpenAttributionError.get());
            }
        }
    }

    void sendPurchase(@NonNull String productId, @NonNull String transactionId, @NonNull String currency, int count, double price) {
        if (isEnable()) {
            debug("sendPurchase: " + price + " " + currency);
            // TreeMap keeps the keys sorted.
            Map<String, Object> eventValue = new TreeMap<>();
            eventValue.put("af_content_id", productId);
            eventValue.put("af_order_id", transactionId);
            eventValue.put("af_currency", currency);
            eventValue.put("af_quantity", count);
            eventValue.put("af_revenue", price);
            // The currency code is set on the SDK before the purchase event is logged.
            AppsFlyerLib.getInstance().setCurrencyCode(currency);
            sendEvent("af_purchase", eventValue);
        }
    }
    @Override
    public void sendEvent(@NonNull String eventName, String stringParams) {
        if (isEnable()) {
            // The JSON text is parsed into a map and passed to the map overload unchanged.
            Map<String, Object> mrgsParams = (Map) MRGSJson.mapWithString(stringParams);
            sendEvent(eventName, mrgsParams);
        }
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map eventValue) {
        // Events are dropped before init, queued while waiting for a customer id, and otherwise
        // enriched and logged.
        if (! isEnable()) {
            debug("sendEvent skipped, cause: AF isn't initialized yet - " + eventName + " = " + eventValue);
        } else if (isStillWaitForCustomerUserId) {
            MRGSLog.d(TAG + "#sendEvent postponed, cause waitForCustomerUserId mode is active.");
            MRGSLog.d(TAG + "#sendEvent cache event - " + eventName + " = " + eventValue);
            // The raw map is queued; enrichment happens when it is resent.
            missedEvents.add(new Pair<String, Map<String, Object>>(eventName,eventValue));
        } else {
            debug("sendEvent " + eventName + " = " + eventValue);
            sendEnrichedEvent(eventName, eventValue);
        }
    }

    private void resendMissedEvents() {
        if (missedEvents.isEmpty()) {
            MRGSLog.d(TAG + "#resendMissedEvents skipped, cause: no missed events.");
            return;
        }
        // Move to worker thread
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSLog.d(TAG + "#resendMissedEvents, missed events (count): " + missedEvents.size());
            // Iterates over a copy so sendEvent is not called while iterating the shared list. The
            // waiting flag is already false, so each event goes through sendEnrichedEvent.
            List<Pair<String, Map<String, Object>>> currentState = new ArrayList<>(missedEvents);
            for (Pair<String, Map<String, Object>> missedEvent : currentState) {
                sendEvent(missedEvent.first, missedEvent.second);
            }
            missedEvents.clear();
        });
    }

    @Override
    public void setDeepLinkListener(DeepLinkListener listener) {
        // The new listener is subscribed, then receives any cached result exactly once.
        AppsFlyerLib.getInstance().subscribeForDeepLink(listener);
        // Deliver a previously cached deep link result to the new listener
        if (null != ownDeepLinkResult) {
            listener.onDeepLinking(ownDeepLinkResult);
            ownDeepLinkResult = null;
        }
    }

    private void sendEnrichedEvent(@NonNull String eventName, @Nullable Map<String, Object> eventValue) {
        // Logs asynchronously after the device id resolves. The caller's map is copied, with null
        // giving an empty map, so {"level":5} becomes {"level":5, "sender":"client",
        // "mrgs_device_id":…}, plus "mrgs_user_id" when the current user id is not empty.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            Map<String, Object> agility = eventValue != null ? new HashMap<String, Object>(eventValue) : new HashMap<String, Object>();
            agility.put("sender", "client");
            agility.put("mrgs_device_id", deviceId);
            String userId = MRGSUsers.getInstance().getCurrentUserId();
            if (MRGSStringUtils.isNotEmpty(userId)) {
                agility.put("mrgs_user_id", userId);
            }
            AppsFlyerLib.getInstance().logEvent(context, eventName, agility);
        });
    }

    /**
     * Has an effect only in user-id mode without the device-id option. Outside waiting mode it
     * just sets the id; in waiting mode it also logs the held session and releases queued events.
     */
    public void setCustomerUserId(@NonNull String userId) {
        MRGSLog.function();
        if (isMRGSUserIdEnabled && ! appsFlyerParams.shouldUseDeviceIdAsUserId()) {
            if (! isStillWaitForCustomerUserId) {
                MRGSLog.d(TAG + "#setCustomerUserId: " + userId);
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
            } else {
                // Clearing the flag first makes the resent events, and any later ones, go straight
                // to the SDK.
                Consumer<Context> postponedLogSessionHandler = (ctx) -> {
                    isStillWaitForCustomerUserId = false;
                    MRGSLog.d(TAG + "#setCustomerIdAndLogSession: " + userId);
                    AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userId, ctx);
                    resendMissedEvents();
                };
                // If the SDK is already running the handler runs now with the application context;
                // otherwise it is parked until startAppsflyer.
                if (isAppsflyerStarted.get()) {
                    postponedLogSessionHandler.accept(MRGService.getAppContext());
                } else {
                    // will be called later
                    MRGSLog.d(TAG + "#setCustomerIdAndLogSession - 'postponed' and will be called later");
                    // A later call replaces an earlier parked handler, so only the last id is
                    // applied.
                    pendingLogSession = postponedLogSessionHandler;
                }
            }
        }
    }

    void setCollectOaid(boolean collectOaid) {
        needCollectOaid = collectOaid;
    }

    private void checkSendSessionTimeEnabled() {
        // Enables sending only when both stored values are zero. Otherwise the stored flag is left
        // as it is, and it reads false when it was never set.
        boolean neverSentBefore = loadTotalSessionTime() == 0 && getLastReportedTime() == 0;
        if (neverSentBefore) {
           setSendSessionTimeEnabled();
        }
    }

    /**
     * Each milestone event fires once, at the first check where the total has reached it and the
     * last reported total had not.
     */
    @MainThread
    void trackTotalSession() {
        if (! isEnable()) {
            MRGSLog.d("MRGSAppsFlyer track total session skipped, case: MRGSAnalytics wasn't initialised.");
            return;
        }
        if (! isSendSessionTimeEnabled()) {
            MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
            return;
        }
        long totalSessionTime = ((MRGSApplicationImpl) MRGSApplication.getInstance()).getTotalSessionTime();
        MRGSLog.d(
                String.format(
                        Locale.ENGLISH,
                        "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                        totalSessionTime / 60,
                        getLastReportedTime() / 60
                )
        );

        // Example: last reported 600 s and total now 3700 s send the 30min and 60min events but
        // not the 10min one; 3700 is then stored.
        if (totalSessionTime >= TEN_MINUTES && getLastReportedTime() < TEN_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_10min", (Map) null);
        }

        if (totalSessionTime >= THIRTY_MINUTES && getLastReportedTime() < THIRTY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_30min", (Map) null);
        }

        if (totalSessionTime >= ONE_HOURS && getLastReportedTime() < ONE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_60min", (Map) null);
        }

        if (totalSessionTime >= NINETY_MINUTES && getLastReportedTime() < NINETY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_90min", (Map) null);
        }

        if (totalSessionTime >= THREE_HOURS && getLastReportedTime() < THREE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_180min", (Map) null);
        }

        // Stored even when no milestone fired, so the next call compares against this total.
        setLastReportedTime(totalSessionTime);
    }


    private long loadTotalSessionTime() {
        // Zero when nothing was stored; used only by checkSendSessionTimeEnabled.
        return MRGS.getUserDefaults("allSessionKey", 0);
    }

    private long getLastReportedTime() {
        return MRGS.getUserDefaults("mrgs.analytics.last_reported_total_session_time", 0L);
    }

    private void setLastReportedTime(long time) {
        MRGS.setUserDefaults("mrgs.analytics.last_reported_total_session_time", time);
    }

    /**
     * Kept in its own preferences file, apart from the user defaults that hold the session times.
     */
    private void setSendSessionTimeEnabled() {
        MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences")
                .edit()
                .putBoolean("allow_send_session_time_to_user", true)
                .apply();
    }

    private boolean isSendSessionTimeEnabled() {
        return MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences")
                .getBoolean("allow_send_session_time_to_user", false);
    }

    @Override
    public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
        // Only the most recent result is kept; a second result overwrites one that has not been
        // delivered.
        ownDeepLinkResult = deepLinkResult;
        MRGSLog.vp("DeepLink set own result");
    }

    @Override
    public void onCMPConsentCollectionFinished() {
        MRGSLog.d(TAG + " Setting automatic TCF");
        // Only the first stored decision triggers TCF analytics after start.
        if (!storage.hasTctCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }
        // Stored before the enable check, so a decision made before init is still applied at start
        // from the cache.
        storage.write(TCFType.AUTOMATIC);
        if (! isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }

        // Starts the SDK now only if it is held back by the timer; otherwise start() or an earlier
        // start covers it.
        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + " Start AppsFlyer from automatic TCF");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    @Override
    public void setConsentData(@NonNull AppsFlyerConsent consent) {
        Preconditions.checkNotNull(consent, "AppsFlyerConsent cannot be null.");
        MRGSLog.d(TAG + " consent was set: " + consent);
        if (!storage.hasTctCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }
        // Overwrites any previously stored type and consent.
        storage.write(TCFType.MANUAL, consent);
        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }

        // The timer's own runnable reaches here with runningTCFTimer still set, so it stops the
        // timer and starts the SDK.
        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + "Start apps flyer from set consent");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    /**
     * Does nothing when no decision is stored. AUTOMATIC turns on TCF data collection; MANUAL
     * applies the stored consent.
     */
    private void setConsentFromCacheIfExist() {
        TCFType tcfType = storage.readTCFType();
        if (tcfType == null) return;

        if (tcfType == TCFType.AUTOMATIC) {
            MRGSLog.d(TAG + " Set automatic TCF consent from cache");
            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        } else if (tcfType == TCFType.MANUAL) {
            AppsFlyerConsent consent = storage.readConsent();
            if (consent == null) {
                MRGSLog.d(TAG + " Cached consent is null, set consent as nonGDPR");
                // A missing stored consent falls back to a non-GDPR consent.
                consent = new AppsFlyerConsent(false);
            }
            MRGSLog.d(TAG + " Set manual TCF consent: " + consent);
            AppsFlyerLib.getInstance().setConsentData(consent);
        }
    }

    private void startTCFTimer(long seconds) {
        MRGSLog.d(TAG + " TCF timer started");
        stopTCFTimer();
        // On expiry the fixed consent (true, false, false) goes through setConsentData, which
        // stores it and starts the SDK.
        Runnable timer = runningTCFTimer = () -> {
            MRGSLog.d(TAG + " TCF timer ended");
            startedByTimerEnd = true;
            setConsentData(new AppsFlyerConsent(true, false, false));
        };
        // Seconds become milliseconds (5 gives 5000), and the runnable runs on the main thread.
        handler.postDelayed(timer, seconds * 1000);
    }

    private void stopTCFTimer() {
        // Copies the volatile field once so the check and the removal use the same runnable.
        Runnable runningTCFTimer = this.runningTCFTimer;
        if (runningTCFTimer != null) {
            handler.removeCallbacks(runningTCFTimer);
            this.runningTCFTimer = null;
            MRGSLog.d(TAG + " TCF timer stopped");
        }
    }

    private void sendTCFAnalytics() {
        // Only applies when start was held back for TCF; nothing is sent when no type is stored.
        if (appsFlyerParams.getWaitForTCF() > 0) {
            TCFType tcfType = storage.readTCFType();
            if (tcfType == null) return;

            Map<String, Object> map = new HashMap<>();
            if (startedByTimerEnd) {
                map.put("startedByTimer", "true");
                map.put("waitForTCF", appsFlyerParams.getWaitForTCF());
            }

            if (tcfType == TCFType.AUTOMATIC) {
                // The automatic type reports the raw TCF string, while the manual type reports the
                // three consent flags.
                map.put("tcfString", MRGS.getTCFString(context));
            } else if (tcfType == TCFType.MANUAL) {
                AppsFlyerConsent consent = storage.readConsent();
                if (consent == null) {
                    consent = new AppsFlyerConsent(false);
                }
                Boolean dataUsage = consent.getHasConsentForDataUsage();
                Boolean adsPersonalization = consent.getHasConsentForAdsPersonalization();

                map.put("isUserSubjectToGDPR", consent.isUserSubjectToGDPR());
                // Consents left unset are reported as false.
                map.put("dataUsage", dataUsage != null ? dataUsage : false);
                map.put("adsPersonalization", adsPersonalization != null ? adsPersonalization : false);
            }

            // The same map goes to the internal Tracker and to AppsFlyer; the latter is queued if
            // customer-id waiting is still active.
            Tracker.getInstance().trackEvent("mrgs_dma_start", map);
            sendEvent("mrgs_dma_start", map);
        }
    }
}
