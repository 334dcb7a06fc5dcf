package games.my.mrgs.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Settings for the AppsFlyer module. Only devKey is fixed; every other field is a mutable setting
 * with the default shown below.
 */
public final class MRGSAppsFlyerParams implements MRGSModuleParams {
    @NonNull
    private final String devKey;
    @Nullable
    private String appInviteOneLink;
    private boolean isDebuggable = false;
    private boolean isForwardMetricsEnabled = false;
    /**
     * Payments forwarding and unified deep linking are on by default. The other flags are off and
     * waitForTCF starts at 0.
     */
    private boolean isForwardPaymentsEnabled = true;
    private boolean shouldUseDeviceIdAsUserId = false;
    private boolean waitForCustomerUserIdEnabled = false;
    private boolean unifiedDeepLinkingEnabled = true;
    private int waitForTCF = 0;
    private boolean isUninstallMeasurementEnabled = false;

    /**
     * Copy constructor used by copy(). Any new field must be added here, or copies will silently
     * fall back to its default.
     */
    @VisibleForTesting
    MRGSAppsFlyerParams(@NonNull final MRGSAppsFlyerParams params) {
        this.devKey = params.devKey;
        this.appInviteOneLink = params.appInviteOneLink;
        this.isDebuggable = params.isDebuggable;
        this.isForwardMetricsEnabled = params.isForwardMetricsEnabled;
        this.isForwardPaymentsEnabled = params.isForwardPaymentsEnabled;
        this.shouldUseDeviceIdAsUserId = params.shouldUseDeviceIdAsUserId;
        this.waitForCustomerUserIdEnabled = params.waitForCustomerUserIdEnabled;
        this.unifiedDeepLinkingEnabled = params.unifiedDeepLinkingEnabled;
        this.isUninstallMeasurementEnabled = params.isUninstallMeasurementEnabled;
        this.waitForTCF = params.waitForTCF;
    }

    /**
     * Performs no validation here; public callers should use init, which rejects a null or empty
     * key.
     */
    @VisibleForTesting
    MRGSAppsFlyerParams(@NonNull String devKey) {
        this.devKey = devKey;
    }

    /**
     * Creates default MRGSAppsFlyerParams
     *
     * @param devKey - AppsFlyer dev key
     * @return instance of MRGSAppsFlyerParams class
     */
    @NonNull
    public static MRGSAppsFlyerParams init(@NonNull String devKey) {
        // Fails fast here so a missing dev key is caught at configuration time rather than when
        // the SDK starts.
        Preconditions.checkStringNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");
        return new MRGSAppsFlyerParams(devKey);
    }

    /**
     * Get the AppsFlyer's devKey
     *
     * @return - Example: "YOUR_DEV_KEY"
     */
    @NonNull
    public String getDevKey() {
        return devKey;
    }

    /**
     * Get the AppsFlyer's user's invite link
     *
     * @return AppsFlyer's user's invite link
     */
    @Nullable
    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    /**
     * Set the AppsFlyer's user's invite link
     *
     * @param name AppsFlyer's user's invite link
     */
    public void setAppInviteOneLink(@Nullable String name) {
        this.appInviteOneLink = name;
    }

    /**
     * Get the enabled flag of SDK's verbose output into logs
     *
     * @return true for verbose output
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Enables the verbose output into logs
     *
     * {@link MRGSAppsFlyerParams#isDebuggable()}
     *
     * @param debuggable - debuggable value
     */
    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    /**
     * Get the enabled flag of Forward device's metrics metada thru the EventBus
     *
     * @return true for forwarding metadata
     */
    public boolean isForwardMetricsEnabled() {
        return isForwardMetricsEnabled;
    }

    /**
     * Turn on dispatching of device's metrics metada thru the EventBus
     *
     * {@link MRGSAppsFlyerParams#isForwardMetricsEnabled()}
     *
     * @param forwardMetricsEnabled - eventing value
     */
    public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
        isForwardMetricsEnabled = forwardMetricsEnabled;
    }

    /**
     * Get the enabled flag of Payer's events sending
     *
     * @return true for sending payer's events
     */
    public boolean isForwardPaymentsEnabled() {
        return isForwardPaymentsEnabled;
    }

    /**
     * Send payers's events {@link MRGSAppsFlyerParams#isForwardPaymentsEnabled()}
     *
     * @param forwardPaymentsEnabled - eventing value
     */
    public void setForwardPaymentsEnabled(boolean forwardPaymentsEnabled) {
        isForwardPaymentsEnabled = forwardPaymentsEnabled;
    }

    /**
     * In case CUID(customer user id) is not ready or available use Android id or IDFV as CUID
     *
     * {@link MRGSAppsFlyerParams#shouldUseDeviceIdAsUserId()}
     *
     * @return true for using device's id
     */
    public boolean shouldUseDeviceIdAsUserId() {
        return shouldUseDeviceIdAsUserId;
    }

    /**
     * In case CUID(customer user id) is not ready or available use Android id or IDFV as CUID
     * @param useDeviceIdAsUserId - eventing value
     */
    public void setUseDeviceIdAsUserId(boolean useDeviceIdAsUserId) {
        shouldUseDeviceIdAsUserId = useDeviceIdAsUserId;
    }

    /**
     * Wait for the customer user id to be initialized before sending the first session or
     * eventForAPI to the server
     *
     * @return true for installs will be blocked until idle state will be reached
     */
    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    /**
     * Wait for the customer user id to be initialized before sending the first session or
     * eventForAPI to the server
     *
     * {@link MRGSAppsFlyerParams#getWaitForCustomerUserIdEnabled()}
     *
     * @param waitForCustomerUserIdEnabled - eventing value
     */
    public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserIdEnabled) {
        this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
    }

    /**
     * <b>Important:</b> Unified Linking is required when the OneLink feature uses a configured
     * redirection. Failing to enable unified linking in such scenarios may result
     * unpredictable redirection behavior between UDL and ODL endpoints.
     *
     * @return true for forwarding and handling of UDL data by the AF SDK
     */
    public boolean isUnifiedDeepLinkingEnabled() {
        return this.unifiedDeepLinkingEnabled;
    }

    /**
     * Turns on forwarding and handling of UDL data by the AF SDK
     * {@link MRGSAppsFlyerParams#isUnifiedDeepLinkingEnabled()}
     *
     * @param enabled - setting value
     */
    public void setUnifiedDeepLinkingEnabled(boolean enabled) {
        this.unifiedDeepLinkingEnabled = enabled;
    }

    /**
     * Get the timeout for how long the SDK should wait for a TCF string before initializing the SDK.
     * The value is in milliseconds. Default is 0.
     *
     * @return number of milliseconds
     */
    public int getWaitForTCF() {
        return waitForTCF;
    }

    /**
     * Set the timeout for how long the SDK should wait for a TCF string before initializing the SDK.
     *
     * @param waitForTCF - number of milliseconds
     */
    public void setWaitForTCF(int waitForTCF) {
        // The value is not range-checked, so a negative timeout is stored as given.
        this.waitForTCF = waitForTCF;
    }

    public void setUninstallMeasurementEnabled(boolean uninstallMeasurementEnabled) {
        this.isUninstallMeasurementEnabled = uninstallMeasurementEnabled;
    }

    /**
     * A flag that controls whether uninstall measurement is enabled.
     *
     * @return feature flag
     */
    public boolean isUninstallMeasurementEnabled() {
        return isUninstallMeasurementEnabled;
    }

    @NonNull
    @Override
    public MRGSAppsFlyerParams copy() {
        // Returns an independent copy, so later setter calls on either object do not affect the
        // other.
        return new MRGSAppsFlyerParams(this);
    }

    @NonNull
    @Override
    public String toString() {
        // The dev key is passed through cutCredentials so the full key never appears in logs,
        // while the invite link is printed as is.
        return "MRGSAppsFlyerParams{" +
                "devKey='" + MRGSStringUtils.cutCredentials(devKey) + '\'' +
                ", appInviteOneLink='" + appInviteOneLink + '\'' +
                ", isDebuggable=" + isDebuggable +
                ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                ", useDeviceIdAsUserId=" + shouldUseDeviceIdAsUserId +
                ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                ", unifiedDeepLinkingEnabled=" + unifiedDeepLinkingEnabled +
                ", isUninstallMeasurementEnabled=" + isUninstallMeasurementEnabled +
                ", waitForTCF=" + waitForTCF +
                '}';
    }
}
