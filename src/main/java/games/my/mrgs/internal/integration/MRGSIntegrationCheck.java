/*
 * Collects integration state in a process-wide singleton and turns it into a text report with a
 * pass or fail status. Other code records events through the one-line flag setters and registers
 * per-module DiagnosticInfo objects through getDiagnosticInfo. checkIntegration returns DISABLED
 * in non-debug builds; otherwise, until a server reply has arrived, it registers a transfer
 * delegate and queues a check request, and the delegate's success or failure callback stores what
 * came back and then builds the report. After a successful reply, later calls build the report
 * straight from stored state. The report joins getIntegrationCheck, getRecommendations, the
 * service params and the module settings.
 */
package games.my.mrgs.internal.integration;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSIntegrationCheck {

    /**
     * Keyed by the class passed to getDiagnosticInfo, so each class has at most one instance; the
     * HashMap's iteration order decides the order of module lines in the report.
     */
    @NonNull
    private final Map<Class<?>, DiagnosticInfo> diagnostics = new HashMap<>();

    /**
     * Within this class these flags start false and are only ever set to true, so the report
     * reflects everything seen since the instance was created.
     */
    private boolean mrgsInitialized;
    private boolean initializationMethodCalledMoreThanOnce;
    private boolean mrgsStartedInitialization;
    private boolean onStartCalled;
    private boolean onStopCalled;
    private boolean userAuthorizationSuccessful;
    private boolean atLeastOneNetworkRequestCompleted;
    private boolean networkRequestCompletedSuccessfully;
    private boolean integrationCheckNetworkRequestCompleted;
    /**
     * Client-side bundle id, compared with the server's bundle_id in getRecommendations; it stays
     * empty until setApplicationId is called.
     */
    private String applicationId = "";
    /**
     * Starts true and only setSomeSdkWasNotInitialized clears it; nothing here sets it back.
     */
    private boolean allExternalSdkInitialized = true;

    /**
     * Cleared to empty on a successful upload and set to the error message on a failure, so it
     * holds the latest outcome; the hasNetworkError check in getIntegrationCheck guards against
     * null.
     */
    @Nullable
    private String networkRequestFailReason = "";
    /**
     * Filled by addProblems and printed only when allExternalSdkInitialized is false.
     */
    private final List<String> initialisationProblems = new ArrayList<>();
    /**
     * Null until a successful reply contains a "response" map; while null, getIntegrationCheck
     * omits the server section and getRecommendations reports the check request as failed.
     */
    @Nullable
    private CheckIntegrationResult integrationResult;

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile MRGSIntegrationCheck instance;

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if (instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }
        return instance;
    }

    @NonNull
    public static <T> T getDiagnosticInfo(@NonNull Class<T> classList) {
        MRGSIntegrationCheck check = getInstance();
        DiagnosticInfo info = check.diagnostics.get(classList);
        // The first lookup takes no lock; the locked second lookup stops two threads from creating
        // and storing separate instances for one class.
        if (info == null) {
            synchronized (MRGSIntegrationCheck.class) {
                info = check.diagnostics.get(classList);
                if (info == null) {
                    info = (DiagnosticInfo) MRGSReflection.createDeclaredInstance(classList.getName()).getOriginalInstance();
                    check.diagnostics.put(classList, info);
                }
            }
        }
        // The unchecked cast matches because the stored instance was created from classList's own
        // name.
        return (T) info;
    }

    public void setApplicationId(@NonNull String applicationId) {
        this.applicationId = applicationId;
    }

    public void mrgsInitialized() {
        mrgsInitialized = true;
    }

    public void mrgsStartedInitialization() {
        mrgsStartedInitialization = true;
    }

    public void initializationMethodCalledMoreThanOnce() {
        initializationMethodCalledMoreThanOnce = true;
    }

    public void onStartCalled() {
        onStartCalled = true;
    }

    public void onStopCalled() {
        onStopCalled = true;
    }

    public void userAuthorizationSuccessful() {
        userAuthorizationSuccessful = true;
    }

    public void atLeastOneNetworkRequestCompleted() {
        atLeastOneNetworkRequestCompleted = true;
    }

    public void setSomeSdkWasNotInitialized() {
        allExternalSdkInitialized = false;
    }

    /**
     * The sdk name and text are joined with ": ", so a null problems value is stored as, for
     * example, "X: null".
     */
    public synchronized void addProblems(@NonNull String sdk, @Nullable String problems) {
        initialisationProblems.add(sdk + ": " + problems);
    }

    public void checkIntegration(@NonNull final MRGServiceParams serviceParams,
                                 @NonNull final MRGSModulesManager modulesManager,
                                 @Nullable final Consumer<MRGSIntegrationCheckResult> callback) {
        // Non-debug builds get a DISABLED result at once; no request is sent, and the message goes
        // to android Log rather than MRGSLog.
        if (!serviceParams.isDebuggable()) {
            final String message = "checkIntegration failed. Please enable debug mode";
            Log.d("MRGService", message);
            if (callback != null) {
                callback.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.DISABLED, message));
            }
            return;
        }

        // Once a successful reply has arrived, the report is rebuilt from cached state without a
        // new request; a failed request leaves this flag false, so the next call sends another
        // request.
        if (integrationCheckNetworkRequestCompleted) {
            final MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams);
            MRGSLog.d(result.getCheckResult());
            if (callback != null) {
                callback.accept(result);
            }
        } else {
            loadIntegrationData(serviceParams, modulesManager, callback);
        }
    }

    /**
     * Registers a delegate under the "checkIntegration" key and then queues the request, so the
     * listener is in place before any reply can come back; each callback unregisters its delegate
     * after use.
     */
    private void loadIntegrationData(@NonNull final MRGServiceParams serviceParams,
                                     @NonNull final MRGSModulesManager modulesManager,
                                     @Nullable final Consumer<MRGSIntegrationCheckResult> callback) {

        final MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String builderId, MRGSMap successData) {
                // State is updated before the report is built, so this same report already shows
                // the successful request.
                networkRequestCompletedSuccessfully = true;
                networkRequestFailReason = "";
                integrationCheckNetworkRequestCompleted = true;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);

                // The builderId argument, not successData, is parsed as JSON; only when it parses
                // and its "response" value is an MRGSMap is the result stored and passed to the
                // modules manager.
                MRGSMap integrationResponse = MRGSJson.mapWithString(builderId);
                // When parsing yields null nothing is logged and integrationResult keeps its
                // earlier value, so with no earlier value the report says the check request failed
                // even though the request succeeded.
                if (integrationResponse != null) {
                    Object responseObject = integrationResponse.get("response");
                    if (responseObject instanceof MRGSMap) {
                        integrationResult = CheckIntegrationResult.fromMap((MRGSMap) responseObject);
                        // Modules receive the server result before the report is built.
                        modulesManager.onIntegrationResult(integrationResult);
                    } else {
                        MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + builderId);
                    }
                }

                final MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }

            @Override
            public void uploadFailed(MRGSMap data, String errorMessage, MRGSMap errorData) {
                // Only the reason is recorded; integrationCheckNetworkRequestCompleted stays
                // false, so a later checkIntegration call retries the request.
                networkRequestFailReason = errorMessage;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);

                final MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }
        };

        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("checkIntegration", delegate);
        requestIntegrationData(serviceParams, modulesManager);
    }

    private void requestIntegrationData(@NonNull MRGServiceParams serviceParams,
                                        @NonNull MRGSModulesManager modulesManager) {
        // The request carries the platform name and the external SDK versions, and the modules
        // manager may add fields through onInterceptRequest before the request is buffered for
        // sending.
        final CheckIntegrationRequest request = CheckIntegrationRequest.createRequest(serviceParams.getPlatform().platformName);
        request.addPostParam("sdks", ExternalSDKVersionsInfo.getInstance().getExternalSdkVersions());
        modulesManager.onInterceptRequest(request);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @NonNull
    private MRGSIntegrationCheckResult getCheckIntegrationResult(@NonNull final MRGServiceParams serviceParams) {
        // Recommendations are built first because the same call also decides the status returned
        // with the report.
        final Pair<MRGSIntegrationCheckResult.Status, String> statusPair = getRecommendations();
        final String integrationCheck = getIntegrationCheck();
        final String recommendations = statusPair.second;
        final String settings = String.valueOf(serviceParams);
        final String externalSdkSettings = getModulesParams();

        final String result = "checkIntegration\n" +
                "---------------------------------------------------------------------------\n" +
                "---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n" +
                "---------------------------------------------------------------------------\n" +
                "MRGS integration check results: \n" + integrationCheck + "\n\n" +
                "---------------------------------------------------------------------------\n" +
                "MRGS integration recommendations:\n" + recommendations +
                "---------------------------------------------------------------------------\n" +
                "\nMRGS settings: \n\t" + settings + "\n\nMRGS external SDK settings: [\n\t" + externalSdkSettings + "\n]\n" +
                "---------------------------------------------------------------------------\n" +
                "---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n" +
                "---------------------------------------------------------------------------\n";
        return IntegrationCheckResult.newInstance(statusPair.first, result);
    }

    /**
     * Builds the factual part of the report: SDK version, app id and the secret shortened by
     * cutCredentials, device info, lifecycle and network flags, server checks when a reply was
     * parsed, then each module's non-empty result line.
     */
    private String getIntegrationCheck() {
        final StringBuilder integrationCheck = new StringBuilder();
        final MRGSApplication application = MRGSApplication.getInstance();
        integrationCheck
                .append("\nMRGService:")
                .append("\n\tversionName: ")
                .append("6.25.0")
                .append("\n\tversionCode: ")
                .append("11419")

                .append("\nBaseSettings:")
                .append("\n\tappID: ")
                .append(application.getAppId())
                .append("\n\tappSecret: ")
                .append(MRGSStringUtils.cutCredentials(application.getAppSecret()))
                .append("\n\tisTestDevice: ")
                .append(DeviceUtils.isTestDevice());
        // The device id line is left out when no advertising id is available.
        if (!MRGSStringUtils.isEmpty(MRGSDevice.getInstance().getAdvertisingId())) {
            integrationCheck
                    .append("\n\tdeviceID: ")
                    .append(MRGSDevice.getInstance().getAdvertisingId());
        }
        integrationCheck
                .append("\n\tbundleId: ")
                .append(applicationId)

                .append("\nInitialisationProcess:")
                .append("\n\tmrgsStartedInitialization: ")
                .append(mrgsStartedInitialization)
                .append("\n\tmrgsInitialized: ")
                .append(mrgsInitialized)
                .append("\n\tinitializationMethodCalledOnlyOnce: ")
                .append(!initializationMethodCalledMoreThanOnce)
                .append("\n\tonStartCalled: ")
                .append(onStartCalled)
                .append("\n\tonStopCalled: ")
                .append(onStopCalled)
                .append("\n\tadvertisingIdentifierCollected: ")
                .append(DeviceUtils.hasAdvertisingId())
                .append("\n\tallExternalSDKStarted: ")
                .append(allExternalSdkInitialized)

                .append("\nNetwork:");
        // A stored failure reason overrides the success flag: after a success followed by a
        // failure with reason "timeout", networkRequestCompletedSuccessfully is still true, but
        // this line prints false.
        final boolean hasNetworkError = networkRequestFailReason != null && networkRequestFailReason.length() > 0;
        integrationCheck.append("\n\tnetworkRequestCompletedSuccessfully: ")
                .append(!hasNetworkError && networkRequestCompletedSuccessfully)
                .append("\n\tatLeastOneNetworkRequestCompleted: ")
                .append(atLeastOneNetworkRequestCompleted)
                .append("\n\tintegrationCheckNetworkRequestCompleted: ")
                .append(integrationCheckNetworkRequestCompleted)

                .append("\nUsers:")
                .append("\n\tuserAuthorizationSuccessful: ")
                .append(userAuthorizationSuccessful);
        // The server section appears only after a reply was parsed; each value inverts the
        // server's flag, so true means that check is fine.
        if (integrationResult != null) {
            integrationCheck.append("\nMRGSServerChecks:")
                    .append("\n\tMRGSAppIdPlatformIsValid: ")
                    .append(integrationResult != null && !integrationResult.isInvalidPlatform())
                    .append("\n\tPaymentsSecretAreUpToDate: ")
                    .append(integrationResult != null && !integrationResult.isEmptyPaymentsSecret())
                    .append("\n\tPaymentsSettingOnWebIsCorrect: ")
                    .append(integrationResult != null && integrationResult.getInvalidPaymentsSettings().length() == 0);
        }
        // Modules that return an empty result, such as CoreDiagnostic, add no line.
        for (DiagnosticInfo resultItem : diagnostics.values()) {
            String moduleStatus = resultItem.getIntegrationResult();
            if (MRGSStringUtils.isNotEmpty(moduleStatus)) {
                integrationCheck.append("\n").append(moduleStatus);
            }
        }
        return integrationCheck.toString();
    }

    @NonNull
    private Pair<MRGSIntegrationCheckResult.Status, String> getRecommendations() {
        final StringBuilder recommendations = new StringBuilder();
        if (!mrgsStartedInitialization) {
            recommendations.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, recommendations.toString());
        }
        if (!mrgsInitialized) {
            recommendations.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, recommendations.toString());
        }

        // A test-device setting is itself counted as a problem, so a test device never gets
        // PASSED.
        if (DeviceUtils.isTestDevice()) {
            recommendations.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
        }

        if (initializationMethodCalledMoreThanOnce) {
            recommendations.append("Initialization method called more than once - you should call init method only once\n");
        }

        // Three network cases: no request completed at all; some requests completed but the check
        // request has not; or the check request completed, where only a failure or a stored error
        // reason adds text.
        if (atLeastOneNetworkRequestCompleted) {
            if (integrationCheckNetworkRequestCompleted) {
                if (!networkRequestCompletedSuccessfully || MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                    recommendations.append("Failed to connect to MRGS server. ");
                    if (MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                        recommendations.append(String.format("Network failure reason: %s. Maybe, did you initialize MRGService " +
                                        "with wrong appId or secret?\n", networkRequestFailReason));
                    } else {
                        recommendations.append("Unknown reason. Please, contact us.\n");
                    }
                }
            } else {
                // Also reached after the check request failed, because uploadFailed leaves
                // integrationCheckNetworkRequestCompleted false.
                recommendations.append("No response-based network requests was completed to MRGS server. Just now we've added a " +
                        "special response-based request to server. Please, call this method later, to see, if networking is correct.\n");
            }
        } else {
            recommendations.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
        }

        if (!userAuthorizationSuccessful) {
            recommendations.append("User was not authorized! You MUST to authorize user by calling" +
                    " MRGSUsers#setUserId(<USER_ID>);.\n");
        }

        // Nothing is inserted between entries, so each module's text must supply its own line
        // break, as CoreDiagnostic's does.
        for (DiagnosticInfo resultItem : diagnostics.values()) {
            recommendations.append(resultItem.getRecommendations());
        }

        // Covers both a request that never succeeded and a reply without a usable response map.
        if (!integrationCheckNetworkRequestCompleted || integrationResult == null) {
            recommendations.append("Check integration request failed. Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
        } else {
            if (integrationResult.isInvalidPlatform()) {
                recommendations.append("MRGS appId is incorrect. Maybe you took it from IOS application. " +
                        "Please get valid appId from https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/install/\n");
            }

            if (integrationResult.isEmptyPaymentsSecret()) {
                recommendations.append("Payments validation key was not added to https://mrgs.my.games. " +
                        "We can't track payments without it. Please add a valid payments validation key in app settings at " +
                        "https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/payments/environment-setting/#android\n");
            }

            if (MRGSStringUtils.isNotEmpty(integrationResult.getInvalidPaymentsSettings())) {
                recommendations.append("Payments settings of application at mrgs.my.games")
                        .append(" are incorrect: ")
                        .append(integrationResult.getInvalidPaymentsSettings())
                        .append("\n");
            }

            // A mismatch is reported only when the server sent a non-empty bundle id: client "a.b"
            // against server "a.c" adds one line, while server "" adds none.
            if (MRGSStringUtils.isNotEmpty(integrationResult.getApplicationId()) && !integrationResult.getApplicationId().equals(applicationId)) {
                recommendations.append(String.format("BundleId doesn't match with MRGS console. Client has %s, but MRGS console has %s.",
                        applicationId, integrationResult.getApplicationId()))
                        .append("\n");
            }
        }

        // SDK problems are listed only when some SDK was marked as not started; problems added
        // while all SDKs started are never shown.
        if (!allExternalSdkInitialized) {
            recommendations.append("Failed to start all external SDKs. " +
                    "Check linking of all external SDKs, which are enabled in MRGS settings.\n");
            if (!initialisationProblems.isEmpty()) {
                recommendations.append("SDKs problems:").append("\n");
                for (String problem : initialisationProblems) {
                    recommendations.append("\t- ").append(problem).append("\n");
                }
            }
        }

        // The status is decided before the success message is appended, so that message never
        // turns PASSED into FAILED.
        final MRGSIntegrationCheckResult.Status status = recommendations.length() == 0
                ? MRGSIntegrationCheckResult.Status.PASSED : MRGSIntegrationCheckResult.Status.FAILED;
        if (recommendations.length() == 0) {
            recommendations.append("All checks have passed correctly.\n");
        }
        return new Pair<>(status, recommendations.toString());
    }

    /**
     * Returns "<empty>" only when no diagnostics are registered; if some exist but none has
     * settings, the result is an empty string.
     */
    private String getModulesParams() {
        final Collection<DiagnosticInfo> infoList = diagnostics.values();
        if (infoList.isEmpty()) {
            return "<empty>";
        }

        StringBuilder sb = new StringBuilder();
        for (DiagnosticInfo info : infoList) {
            if (!info.hasSettings()) {
                continue;
            }
            // The comma and newline-tab go only before the second and later entries, so there is
            // no trailing separator.
            if (sb.length() > 0) {
                sb.append(",");
                sb.append("\n\t");
            }
            sb.append(info.getSettingsInfo());
        }
        return sb.toString();
    }
}
