/*
 * Sets up billing when the service initialises. It registers itself to receive "BankCheckReceipt"
 * upload results, installs the MyGames implementation into its proxy, and chooses which billing
 * backs the shared MRGSBilling wrapper. Server answers arrive through uploadFinished and
 * uploadFailed. These parse the answer and hand success or failure to that same wrapper through
 * requestSuccess and requestFail. onStart forwards each activity start to the wrapper, and
 * integration-check requests get a flag marking use of the bank.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Module provide simple way to interact with billings<br>
 * process payments through mrgs Bank and inform listeners about all purchase events.
 *
 * @see MRGSBillingDelegate
 */
final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, OnIntegrationInterceptor {
    /**
     * Sent as a post parameter with the value 1 on every integration-check request.
     */
    private static final String IS_USING_MRGS_BANK_KEY = "is_using_mrgs_bank";
    private static final String TAG = "MRGSBilling";
    /**
     * Compared with the billing version recorded at first run, but only when no remote config is
     * available.
     */
    private static final int BILLING_VERSION_NEW = 2;

    MRGSBillingModule() {}

    /**
     * The cast holds because MRGSMyGamesBilling.getInstance only ever creates a
     * BillingDelegateProxy.
     */
    private void registerMyGamesListener() {
        BillingDelegateProxy billing = (BillingDelegateProxy) MRGSMyGamesBilling.getInstance();
        billing.setBilling(new MyGamesBillingImpl());
    }

    /**
     * Combined by getVersionString into "6.25.0:11419".
     */
    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> initParams,
                        @NonNull Map<String, JSONObject> remoteModuleConfig) {

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        // Marks billing as enabled in the core diagnostic info.
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class)
                .billingEnabled();

        // Assumes the service passed in is an MRGServiceImpl; any other implementation throws
        // ClassCastException here.
        final MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        // Routes upload results for the "BankCheckReceipt" action to uploadFinished and
        // uploadFailed below.
        serviceImpl.registerTransferManagerDelegate("BankCheckReceipt", this);

        registerMyGamesListener();

        // The cast relies on MRGSBilling.getInstance always creating a BillingWrapper.
        final BillingWrapper instance = (BillingWrapper) MRGSBilling.getInstance();

        // Any non-empty substitution other than "my-games" leaves the wrapper untouched and also
        // skips the default setup.
        if (MRGSStringUtils.isNotEmpty(params.getBillingSubstitution())) {
            if (params.getBillingSubstitution().equals("my-games")) {
                MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");

                instance.setBase(MRGSMyGamesBilling.getInstance());
            }
        } else {
            // Keeps a base chosen earlier, so a repeated init does not replace or reconnect it.
            if (!instance.isInitialised()) {
                MRGSLog.d("MRGSBilling: use default billing behaviour.");

                final Context context = serviceImpl.getContext();
                final MRGSSamsungBillingParams samsungBillingParams = SamsungBillingParamsFactory.resolveParams(initParams, remoteModuleConfig);
                final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
                // Remote config takes priority when present. Without it, the first-run version
                // must equal 2: with no config and version 1 the result is false.
                final boolean newBillingAvailable = config != null
                                ? config.isNewBillingAvailable()
                                : params.getBillingVersionAtFirstRun() == BILLING_VERSION_NEW;

                instance.setBase(BillingFactory.createBilling(context, params, samsungBillingParams, newBillingAvailable));
                // Connection is started only on the default path; the my-games branch does not
                // call startConnection.
                instance.startConnection();

            } else {
                MRGSLog.d("MRGSBilling: already have an initialized billing: " + instance.getBillingName());
            }
        }

        // Returns true on every branch, including when no billing was set.
        return true;
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        request.addPostParam(IS_USING_MRGS_BANK_KEY, 1);
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        // ignore
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        final BillingWrapper instance = (BillingWrapper)MRGSBilling.getInstance();
        instance.onStart();
    }

    /**
     * Reads the action from sendingParams, then params, then GET. Any missing level ends the
     * method with only a log. For example, action "BankCheckReceipt" with error "timeout" becomes
     * "[NetProblem] BankCheckReceipt - timeout", and a null error becomes "... - unknown". This is
     * reported as pending with a null sq.
     */
    @Override
    public void uploadFailed(MRGSMap sendingParams, String errorText, MRGSMap result) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorText);

        if (sendingParams != null) {
            final MRGSMap params = (MRGSMap) sendingParams.valueForKey("params");
            if (params != null) {
                final MRGSMap getParams = (MRGSMap) (params.valueForKey("GET"));
                if (getParams != null) {
                    final String action = (String) getParams.valueForKey("action");
                    MRGSPayLog.log("uploadFailed", action + " - " + errorText);

                    final String text;
                    if (errorText != null) {
                        text = "[NetProblem] " + action + " - " + errorText;
                    } else {
                        text = "[NetProblem] " + action + " - unknown";
                    }

                    final BillingWrapper instance = (BillingWrapper) MRGSBilling.getInstance();
                    instance.requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, text, null, result);
                }
            }
        }
    }

    @Override
    public void uploadFinished(String responceData, MRGSMap sendingParams) {
        MRGSLog.d("MRGSBillingModule uploadFinished");

        // Answers that fail to parse, or that lack an "action" key, are dropped without notifying
        // the wrapper.
        final MRGSMap result = MRGSJson.mapWithString(responceData);
        if (result == null) {
            return;
        }
        if (result.valueForKey("action") == null) {
            return;
        }

        boolean isDemo = false;
        // When PAYMENT_STAT_ONLY is true, the answer is not passed to the wrapper at all.
        final Object obj_isDemo = sendingParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
        if (obj_isDemo != null) {
            isDemo = (boolean) obj_isDemo;
        }

        if (!isDemo) {
            final Object errorObj = result.valueForKey("errorText");
            final Object sqObj = result.valueForKey("sq");

            // sq falls back to an empty string so both failure paths always receive a non-null
            // value.
            final String sq = sqObj != null ? sqObj.toString() : "";

            final BillingWrapper instance = (BillingWrapper) MRGSBilling.getInstance();

            // A server errorText means the purchase was rejected. It is reported with code 5 and
            // the text prefixed by "[SrvAns]".
            if (errorObj != null) {
                instance.requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid,
                        "[SrvAns]" + errorObj.toString(),
                        sq,
                        sendingParams);
            } else {
                // Otherwise the whole body is parsed again as JSON. A parse error or a
                // ValidationResultV2 construction error becomes code 1, carrying the exception
                // message.
                try {
                    final JSONObject jsonObject = new JSONObject(responceData);
                    final ValidationResultV2 validationResult = new ValidationResultV2(jsonObject, false);
                    instance.requestSuccess(validationResult, sendingParams);
                } catch (Exception e) {
                    instance.requestFail(MRGSBillingError.InnerError, e.getMessage(), sq, sendingParams);
                }
            }
        }
    }
}
