/*
 * Implements the library's service singleton. A static entry point checks its arguments and hands
 * off to a one-shot synchronized initializer. That initializer stores the application context,
 * saves settings, sets up identifiers and modules, starts both transfer managers, sends any
 * install source, subscribes to lifecycle events and requests a remote config update. After that,
 * lifecycle callbacks drive sessions, store and transfer manager pause and resume, and module
 * start and stop. Network results arrive through uploadFinished and uploadFailed, which fan out to
 * delegates keyed by action name and, for server data and promo banners, post to a main-thread
 * handler that calls the server data delegate.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.IntegrationCheckResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.store.StoreManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The static methods get this object through MRGService.getInstance() and cast it to this type, so
 * that factory must return an instance of this class.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGServiceImpl extends MRGService
        implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener
{

    /**
     * Holds the application context. It is set either by setAppContext or by serviceInternal and
     * stays null until one of them runs; checkReferrer returns false while it is null.
     */
    private Context context = null;

    private final MRGSHostImpl mHost = new MRGSHostImpl();
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();
    /**
     * Guarded by locking the list itself, not this object. Callers iterate over a copy so a
     * listener can register or unregister during a callback.
     */
    private final List<OnActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Maps an action name, such as "config" for the remote config, to the delegates told about
     * responses to or failures of requests with that action. It is changed only under this
     * object's lock.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> transferManagerDelegates = new HashMap<>();
    /**
     * Created in initHandler on the main looper, so it is null until serviceInternal reaches that
     * step.
     */
    private Handler handler = null;
    private ServerTimeManager serverTimeManager;
    /**
     * Set at the very start of serviceInternal to block repeat calls. isInitialized turns true
     * only after the whole initialization sequence has run.
     */
    private boolean initCalled = false;
    private boolean isInitialized = false;
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String utmSource = null;
    /**
     * Starts true and is flipped once by compareAndSet in the first start task that finds an
     * existing registration. Only that first start in the process reports metric value 3.
     */
    private final AtomicBoolean isCleanStart = new AtomicBoolean(true);

    private StoreManager storeManager;
    @Nullable
    private MRGSLogger logger;

    @Nullable
    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;

    /**
     * Stores a context without running initialization. An Application is kept as it is, and any
     * other Context is replaced by its application context so no Activity is held. A null argument
     * only logs an error.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

        if (context instanceof Application) {
            service.context = context;
        } else {
            service.context = context.getApplicationContext();
        }
    }

    /**
     * Reads the app options from the XML config in assets, using the given id and secret. It then
     * calls the options-based overload with an empty module list and throws
     * IllegalArgumentException when the config can't be read.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret, @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        MRGSSettings settings = MRGSSettings.getDefault();
        if (!settings.readXmlConfig(context, appId, appSecret)) {
            throw new IllegalArgumentException("Couldn't read MRGService.xml config! \n" +
                    "Make sure you put your xml config in root assets folder or use " +
                    "MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate); " +
                    "to initialise MRGService through code. \nLearn more: " +
                    "https://mrgs.my.games/Doc/ru/install/android/#2-");
        }

        service(context, settings.getOptions(), Collections.<MRGSModuleParams>emptyList(), delegate);
    }

    /**
     * Main initialization entry point.
     *
     * @param context              application context
     * @param options              all necessary data to init
     * @param sdkSettings          feature sdks initialization data
     * @param serverDataDelegate if not null - ServerData module will be enabled.
     *                             Callback will be called in UI thread.
     */
    public static synchronized void service(@NonNull Context context,
            @NonNull MRGServiceParams options,
            @Nullable List<MRGSModuleParams> sdkSettings,
            @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate)
    {
        // Arguments are checked before the instance is fetched, so a null argument throws here
        // instead of reaching serviceInternal.
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(options, "MRGServiceParams cannot be null");

        ((MRGServiceImpl) MRGService.getInstance()).serviceInternal(context, options, sdkSettings, serverDataDelegate);
    }

    /**
     * internal
     */
    @Override
    public void setHost(@Nullable String host) {
        mHost.setHost(host);
    }

    /**
     * Internal MRGService initialization method.
     */
    private synchronized void serviceInternal(@NonNull Context context, @NonNull MRGServiceParams options, @Nullable List<MRGSModuleParams> sdkSettings, @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        // The guard runs inside a synchronized method, so concurrent callers get at most one full
        // run. Later calls only log a warning and report the repeat to the integration check.
        if (initCalled) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
            return;
        }
        initCalled = true;

        SelfDiagnostics.core.onCoreInitializationCalled();

        long time = System.currentTimeMillis();
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().setApplicationId(context.getPackageName());

        MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();
        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.25.0", 11419));

        // Only the application context is kept in the field, whatever Context the caller passed.
        this.context = context.getApplicationContext();
        this.serverDataDelegate = serverDataDelegate;
        logger = MRGSFileLogger.newInstance(context);
        storeManager = new StoreManager(context);
        serverTimeManager = ServerTimeManager.getInstance(context);

        // The file logger is installed before settings, identifiers and modules are set up.
        MRGSLogImpl.getInstance().setLogger(logger);

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.setAppId(options.getAppId());
        application.setAppSecret(options.getAppSecret());

        MRGSSettings settings = MRGSSettings.getDefault();
        // The settings receive options.copy() while updateOptions reads the caller's object. Both
        // happen before the identifiers and modules are configured.
        settings.setOptions(options.copy());
        settings.setExtSdkOptions(sdkSettings);
        settings.saveSettings(this.context);

        updateOptions(options);

        final MRGSPlatform platform = options.getPlatform();
        final boolean userAnonymizationEnabled = options.isUserAnonymizationEnabled();
        // The anonymization flag goes to the device utilities and to the advertising, vendor and
        // OpenUDID identifier sources before any module starts.
        DeviceUtils.isAnonymizationEnabled = userAnonymizationEnabled;

        AdvertisingIdClientWrapper.init(platform, userAnonymizationEnabled);
        VendorIdClientWrapper.init(platform, userAnonymizationEnabled);
        OpenUDID.getInstance().setPlatform(platform);
        OpenUDID.getInstance().setAnonymizationEnabled(userAnonymizationEnabled);

        Map extSdkOptions = settings.getExtSdkOptions();
        Map<String, JSONObject> xmlSdkOptions = settings.getXmlParams();

        // Modules receive the stored options plus module params from code and from the XML. This
        // happens before the handler exists and before either transfer manager runs.
        moduleManager.initModules(this, settings.getOptions(), extSdkOptions, xmlSdkOptions);

        initHandler();

        MRGSCrashReports.subscribe(Thread.currentThread());

        MRGSLog.d("initialization MRGService!");

        // Throws a RuntimeException if the dependencies package reports a different version. At
        // that point initCalled is already true and isInitialized is still false.
        checkMRGServiceDependencies();
        // Both transfer managers receive this instance. MRGSTransferManager's responses come back
        // through uploadFinished and uploadFailed below.
        MRGSTransferManager.run(logger, this);
        TransferManager.run(this);

        // Must follow updateOptions, because trackSource reads the utmSource field that
        // updateOptions fills.
        trackSource(context);

        // The server data module is enabled only when a delegate was given, since results are
        // handed only to that delegate.
        if (serverDataDelegate != null) {
            MRGSServerData.getInstance().enable();
        }

        subscribeOnLifecycle();

        // The remote config is told whether a tracking bridge exists and listens through
        // onConfigUpdated. It is registered under the "config" action so it sees matching
        // responses, and only then asks for an update.
        final RemoteConfigImpl config = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        config.setMobTrackingEnabled(getMobTrackingBridge() != null);
        config.addOnUpdateConfigListener(this);
        registerTransferManagerDelegate("config", config);
        config.updateConfig();

        // Set only after every step above has succeeded, so checkIntegration reports failure until
        // then.
        isInitialized = true;
        MRGSIntegrationCheck.getInstance().mrgsInitialized();
        SelfDiagnostics.core.onCoreInitializationFinished();

        // Without the billing module, automatic payment tracking uses its own billing wrapper.
        if (settings.getOptions().isAutomaticPaymentTracking() && !moduleManager.doesModuleExists(MRGSModules.BILLING.moduleName)) {
            InAppPurchaseTracker.getInstance().initializeBillingWrapper(context);
        }

        MRGSLog.d("[TIMING] MRGS.service() took " + (System.currentTimeMillis() - time) + " ms");
    }



    /**
     * Copies the option flags into the fields the getters return. When debuggable, the reflection
     * helpers are set to throw instead of swallowing errors.
     */
    private void updateOptions(@NonNull MRGServiceParams options) {
        MRGSLog.function();

        isDebuggable = options.isDebuggable();
        isCrashReportEnabled = options.isCrashReportEnabled();
        isTestDevice = options.isTestDevice();
        utmSource = options.getUtmSource();

        MRGSReflection.THROW_EXCEPTIONS = isDebuggable;
    }

    /**
     * Builds the main-thread handler that delivers server results. The callback switches on
     * msg.arg1: 1000 carries server data and 1001 promo banners, each as an MRGSMap in msg.obj,
     * passed to the matching delegate method. Any other code or object type returns false and
     * leaves the message unhandled.
     */
    private void initHandler() {
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == 1000) {
                    if (msg.obj instanceof MRGSMap) {
                        MRGSMap serverData = (MRGSMap) msg.obj;
                        serverDataDelegate.loadServerDataDidFinished(serverData);
                        return true;
                    }
                } else if (msg.arg1 == 1001) {
                    if (msg.obj instanceof MRGSMap) {
                        MRGSMap promoBanners = (MRGSMap) msg.obj;
                        serverDataDelegate.loadPromoBannersDidFinished(promoBanners);
                        return true;
                    }
                }
                return false;
            }
        };

        // Using the main looper is what makes the delegate callbacks run on the UI thread.
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    private void checkMRGServiceDependencies() {
        if (!MRGSDependenciesChecker.hasSameVersion("6.25.0")) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    /**
     * Sends the install source at most until the server confirms it. MRGSIsSourceSent is set only
     * in uploadFinished, after an OK Tracking response whose request carried VENDOR, so each
     * initialization before that tries again. The source comes from the utm option or, failing
     * that, from a vendor app's string resource named after this app's package.
     */
    private void trackSource(Context context) {
        boolean isSourceSent = MRGS.getUserDefaults("MRGSIsSourceSent", false);
        if (!isSourceSent) {
            String source = null;
            // Starts as the vendor package for createPackageContext and is then replaced by this
            // app's package to name the resource. The not-found log therefore shows the vendor
            // package, because only createPackageContext throws NameNotFoundException.
            String packageName = "com.my.games.vendorapp";

            // check utm source from MRGServiceParams
            if (MRGSStringUtils.isNotEmpty(utmSource)) {
                source = utmSource;
            } else { // check pre-built apk support
                try {
                    Context externalContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
                    packageName = context.getPackageName();

                    // getIdentifier returns 0 when no such resource exists, so only positive ids
                    // are read.
                    int vendorResID = externalContext.getResources().getIdentifier(packageName, "string", externalContext.getPackageName());
                    if (vendorResID > 0) {
                        source = externalContext.getResources().getString(vendorResID);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    MRGSLog.d(String.format("Could not find source app %s", packageName));
                }
            }

            // The request layout is as follows: GET holds the action, POST holds the tracking
            // payload, and SENDING_PARAMS asks for an immediate send and marks the request VENDOR.
            // uploadFinished reads VENDOR back from the request data.
            if (source != null && source.length() > 0) {
                MRGSMap transfer = new MRGSMap();
                MRGSMap sendData = new MRGSMap();
                sendData.put("action", "Tracking");
                transfer.put("GET", sendData);

                MRGSMap trackingData = new MRGSMap();
                trackingData.put("utm_source", source);
                MRGSMap post = new MRGSMap();
                post.put("tracking", trackingData);
                transfer.put("POST", post);

                MRGSMap sendSet = new MRGSMap();
                sendSet.put("SEND_NOW", true);
                sendSet.addObject("VENDOR", true);
                transfer.put("SENDING_PARAMS", sendSet);

                MRGSTransferManager.addToSendingBuffer(transfer);

                // The source is saved locally and broadcast right away, before any server
                // confirmation.
                MRGS.setUserDefaults("MRGSUtmSource", source);

                MRGSBroadcastReceiver.onVendorReceive(context, source);
            }
        }
    }

    /**
     * Installs one listener on the watcher that forwards each of the four lifecycle events to the
     * private handlers below.
     */
    private void subscribeOnLifecycle() {
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        LifecycleWatcher watcher = LifecycleWatcher.getInstance();
        watcher.setOnLifecycleListener(new LifecycleWatcher.OnLifecycleListener() {
            @Override
            public void onApplicationStarted(@NonNull Activity activity) {
                MRGServiceImpl.this.onApplicationStarted(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                MRGServiceImpl.this.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                MRGServiceImpl.this.onActivityPaused(activity);
            }

            @Override
            public void onApplicationStopped(@NonNull Activity activity) {
                MRGServiceImpl.this.onApplicationStopped(activity);
            }
        });
    }

    /**
     * Order on start: store manager, then both transfer managers resume, then the session starts,
     * then the modules are notified. Registration runs last, in the background.
     */
    private void onApplicationStarted(@NonNull Activity activity) {
        MRGSLog.d("App is starting");
        SelfDiagnostics.core.onAppStartCalled();
        MRGSLog.d("MRGService#onApplicationStarted called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStartCalled();

        long time = System.currentTimeMillis();

        storeManager.onAppStarted();

        MRGSTransferManager.onResume();
        TransferManager.onResume();

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.startSession();

        moduleManager.onAppStart(activity);

        // Registration runs off the calling thread, and its result picks the metric. A new setup
        // reports 1. The first start in this process of an existing setup reports 3 and flips
        // isCleanStart. Any later start reports 2, so a cold launch followed by a second start
        // gives 3 then 2.
        ThreadUtils.invokeInBackground(() -> {
            final boolean isNewSetup = application.registerApplication();
            if (isNewSetup) {
                MRGSMetrics.addMetric(-1, 1, 0, 1);
            } else if (isCleanStart.compareAndSet(true, false)) {
                MRGSMetrics.addMetric(-1, 1, 0, 3);
            } else {
                MRGSMetrics.addMetric(-1, 1, 0, 2);
            }
        });

        MRGSLog.d("[TIMING] MRGService#onApplicationStarted took " + (System.currentTimeMillis() - time) + "ms");
    }

    /**
     * Per-activity resume; it maps to the modules' onStart, not onAppStart.
     */
    private void onActivityResumed(@NonNull Activity activity) {
        SelfDiagnostics.core.onActivityResumeCalled();
        MRGSLog.d("MRGService#onActivityResumed called: " + activity.getClass().getName());

        long time = System.currentTimeMillis();
        moduleManager.onStart(activity);
        MRGSLog.d("[TIMING] MRGService#onActivityResumed took " + (System.currentTimeMillis() - time) + "ms");
    }

    private void onActivityPaused(@NonNull Activity activity) {
        MRGSLog.d("MRGService#onActivityPaused called: " + activity.getClass().getName());

        long time = System.currentTimeMillis();
        // Purchases are tracked before the modules are stopped for this activity.
        InAppPurchaseTracker.getInstance().trackPurchasesIfAvailable(activity);
        moduleManager.onStop(activity);
        MRGSLog.d("[TIMING] MRGService#onActivityPaused took " + (System.currentTimeMillis() - time) + "ms");
    }

    /**
     * Roughly reverses onApplicationStarted. It records memory use, ends the session, notifies the
     * modules, pauses both transfer managers and finally stops the store manager.
     */
    private void onApplicationStopped(@NonNull Activity activity) {
        MRGSLog.d("App is closing");
        MRGSLog.d("MRGService#onApplicationStopped called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStopCalled();

        long time = System.currentTimeMillis();

        ((DeviceImpl) MRGSDevice.getInstance()).updateHwMemoryUse();

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.endSession();

        moduleManager.onAppStop(activity);

        MRGSTransferManager.onPause();
        TransferManager.onPause();

        storeManager.onAppStopped();

        MRGSLog.d("[TIMING] MRGService#onApplicationStopped took " + (System.currentTimeMillis() - time) + "ms");
    }

    //--------------------------
    //
    //     Getters
    //
    //--------------------------

    public Context getContext() {
        return context;
    }

    @NonNull
    public MRGSHost getHost() {
        return mHost;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    @Override
    public int getServerTime() {
        // Returns 0 before serviceInternal has created the manager; otherwise the long server time
        // is cast to int.
        return serverTimeManager != null ? (int) serverTimeManager.getServerTime() : 0;
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return LifecycleWatcher.getInstance().getCurrentActivity();
    }

    @Override
    public boolean isAppActive() {
        return LifecycleWatcher.getInstance().isApplicationActive();
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    @Override
    public void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> consumer) {
        // When not initialized, a given consumer still gets a FAILED result instead of no
        // callback.
        if (!isInitialized) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (consumer != null) {
                consumer.accept(IntegrationCheckResult.newInstance(
                        MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised"));
            }
            return;
        }

        MRGServiceParams options = MRGSSettings.getDefault().getOptions();
        MRGSIntegrationCheck.getInstance().checkIntegration(options, moduleManager, consumer);
    }

    //---------------------------------------
    //    MRGSTransferManagerDelegate
    //---------------------------------------

    public synchronized void registerTransferManagerDelegate(String delegateKey, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        // Creates a list for a new key and skips a delegate already present. The put back is a
        // no-op for an existing key because the same list object is stored.
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(delegateKey);
        if (delegates == null) delegates = new LinkedList<>();
        if (!delegates.contains(delegate)) delegates.add(delegate);
        transferManagerDelegates.put(delegateKey, delegates);
    }

    /**
     * Removing the last delegate leaves an empty list under the key, which the call helpers then
     * iterate as zero delegates.
     */
    public synchronized void unregisterTransferManagerDelegate(String delegateKey, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(delegateKey);
        if (delegates == null) return;
        delegates.remove(delegate);
    }

    /**
     * Parses the raw response string; if it doesn't parse or has no action, nothing else happens.
     * When isTest is present, "1" turns debuggable on for the rest of the process and enables log
     * sending; any other value disables sending but leaves debuggable unchanged.
     */
    @Override
    public void uploadFinished(String loadData, MRGSMap data) {
        MRGSLog.function();
        MRGSLog.d("loadData = " + loadData);

        MRGSMap map = MRGSJson.mapWithString(loadData);
        if (map == null || map.valueForKey("action") == null) return;

        String isTest = "";
        if (map.containsKey("isTest")) {
            isTest = (String) map.get("isTest");
            isDebuggable = isDebuggable || "1".equals(isTest);
            if (logger != null) {
                logger.setSendingEnabled("1".equals(isTest));
            }
        }

        String action = map.valueForKey("action").toString();
        // Delegates for the action run before server time, tracking flags and error handling. They
        // therefore also see responses that carry errorText.
        callUploadFinishedOnDelegates(loadData, data, action);

        // Any response with currentTime updates the server time, whatever its action.
        if (map.containsKey("currentTime")) {
            long time = Long.parseLong(map.valueForKey("currentTime").toString());
            serverTimeManager.setServerTime(time);
        }

        // A Tracking response of OK clears the referral params and marks the referrer as checked.
        // The source-sent flag is set only if the original request carried VENDOR, as
        // trackSource's requests do and checkReferrer's don't.
        if (action.equals("Tracking") && map.containsKey("response") && map.get("response").equals("OK")) {
            MRGSBroadcastReceiver.removeReferralParams();
            MRGS.setUserDefaults("MRGSIsRefferChecked", true);
            Object vendorObj = data.getFromPath("SENDING_PARAMS", "VENDOR");
            boolean isVendor = vendorObj != null && (boolean) vendorObj;
            if (isVendor) MRGS.setUserDefaults("MRGSIsSourceSent", true);
        }

        // A response carrying errorText stops here, after logging, so no server data or banner
        // message is posted.
        Object errorText = map.valueForKey("errorText");
        if (errorText != null) {
            String errorStr = errorText.toString();
            MRGSLog.d("action = " + action);
            MRGSLog.d("errorText = " + errorStr);
            return;
        }

        // For ServerData, a response map with a client entry is posted as message 1000. A missing
        // response or client posts nothing, and a missing delegate only logs.
        if (action.equals("ServerData")) {
            Object responseObj = map.valueForKey("response");
            if (responseObj == null) return;
            MRGSMap response = (MRGSMap) responseObj;
            Object clientObj = response.valueForKey("client");
            MRGSMap client = null;
            if (serverDataDelegate != null) {
                if (clientObj != null) {
                    client = (MRGSMap) clientObj;
                    Message msg = new Message();
                    msg.arg1 = 1000;
                    msg.obj = client;
                    handler.sendMessage(msg);
                }
            } else {
                MRGSLog.error("_loadDelegate is null");
            }
        } else if (action.equals("PromoBanners")) {
            if (serverDataDelegate != null) {
                Object responseObj = map.valueForKey("response");
                if (responseObj == null) return;
                MRGSMap response = (MRGSMap) responseObj;
                Object clientObj = response.valueForKey("client");
                MRGSMap client = null;
                if (clientObj != null) {
                    client = (MRGSMap) clientObj;
                    Message msg = new Message();
                    msg.arg1 = 1001;
                    msg.obj = client;
                    handler.sendMessage(msg);
                }
            } else {
                MRGSLog.error("_loadDelegate is null");
            }
        }
    }

    /**
     * Iterates over a copy so a delegate may unregister itself during its callback without a
     * ConcurrentModificationException.
     */
    private void callUploadFinishedOnDelegates(String loadData, MRGSMap data, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : new ArrayList<>(delegates)) {
                delegate.uploadFinished(loadData, data);
            }
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap data, String errorString, MRGSMap deb, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : new ArrayList<>(delegates)) {
                delegate.uploadFailed(data, errorString, deb);
            }
        }
    }

    /**
     * The action is read from data's params, then GET, then action. If any level is missing, no
     * delegate is called after the first error log.
     */
    @Override
    public void uploadFailed(MRGSMap data, String errorString, MRGSMap deb) {
        MRGSLog.error("uploadFailed error = " + errorString);
        if (data == null) return;
        MRGSMap params = (MRGSMap) data.valueForKey("params");
        if (params == null) return;
        MRGSMap getParams = (MRGSMap) params.valueForKey("GET");
        if (getParams == null) return;
        String action = (String) getParams.valueForKey("action");

        MRGSLog.error("action = " + action + " uploadFailed error = " + errorString);

        callUploadFailedOnDelegates(data, errorString, deb, action);
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        // Called by the remote config after each update and passed straight to the modules.
        moduleManager.onConfigUpdated(config);
    }

    public void onActivityResultInternal(Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
                activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));

        // Listeners are called on a copy of the list but while its lock is held, so register and
        // unregister from other threads wait until all callbacks return.
        synchronized (resultListeners) {
            for (OnActivityResultListener listener : new ArrayList<>(resultListeners)) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public void registerResultListener(OnActivityResultListener resultListener) {
        synchronized (resultListeners) {
            // Null listeners and duplicates are ignored, so each listener is called once per
            // result.
            if (resultListener != null && !resultListeners.contains(resultListener)) {
                resultListeners.add(resultListener);
            }
        }
    }

    public void unregisterResultListener(OnActivityResultListener resultListener) {
        synchronized (resultListeners) {
            resultListeners.remove(resultListener);
        }
    }

    //--------------------------------------------
    //
    //    OldApiIntegration
    //
    //--------------------------------------------

    public boolean checkReferrer() {
        if (context != null) {
            Map<String, String> referParams = MRGSBroadcastReceiver.retrieveReferralParams();
            MRGSMap trackingMap = new MRGSMap();
            trackingMap.putAll(referParams);
            int trackingCount = trackingMap.size();
            if (trackingCount > 0) {
                if (trackingMap.containsKey("_mrgs_removed")) {
                    return false;
                } else {
                    MRGSMap transfer = new MRGSMap();

                    MRGSMap sendData = new MRGSMap();
                    sendData.put("action", "Tracking");
                    transfer.put("GET", sendData);

                    MRGSMap post = new MRGSMap();
                    post.put("tracking", trackingMap);
                    transfer.put("POST", post);

                    MRGSMap sendSet = new MRGSMap();
                    sendSet.put("SEND_NOW", true);
                    // No VENDOR flag is set here, so an OK response clears the referral params but
                    // leaves MRGSIsSourceSent untouched.
                    transfer.put("SENDING_PARAMS", sendSet);

                    MRGSTransferManager.addToSendingBuffer(transfer);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the cookies as a map keyed by their index, so {"a","b"} becomes "0"→"a" and "1"→"b".
     * The request is sent immediately and marked SECURE.
     */
    public void mmCookieSendInertanl(final String[] cookieList) {
        MRGSMap cookie = new MRGSMap();
        for (int i = 0; i < cookieList.length; i++) {
            cookie.addObject("" + i, cookieList[i]);
        }
        MRGSMap param = new MRGSMap();
        param.put("GET", new MRGSMap("action", "mmCookieSend"));
        param.put("POST", new MRGSMap("cookie", cookie));
        MRGSMap mapSet = new MRGSMap();
        mapSet.put("SEND_NOW", true);
        mapSet.put("SECURE", true);
        param.put("SENDING_PARAMS", mapSet);
        MRGSTransferManager.addToSendingBuffer(param);
    }

    public void setCustomerUserId(@NonNull String cuid) {
        // Forwarded to the module manager, which passes the id on to its modules.
        moduleManager.onSetCustomerUserId(cuid);
    }

    /**
     * Returns the AppsFlyer id, or null if it is not available.
     */
    @Nullable
    public String getAppsFlyerId() {
        // Passes the stored context, which is null if neither setAppContext nor serviceInternal
        // has run.
        return moduleManager.getAppsFlyerId(context);
    }

    @Nullable
    AppsFlyerProvider getAppsFlyerProvider() {
        return moduleManager.getAppsFlyerProvider();
    }

    @Nullable
    MobTrackingBridge getMobTrackingBridge() {
        return moduleManager.getMobTrackingBridge();
    }

    public void onNotificationClicked(@NonNull MRGSMap notification) {
        // Forwarded to the module manager so modules can react to the clicked notification's data.
        moduleManager.onNotificationClick(notification);
    }
}
