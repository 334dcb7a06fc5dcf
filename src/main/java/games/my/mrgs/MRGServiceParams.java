/*
 * Holds the credentials and startup options that MRGService is initialized with. Instances come
 * from three places: init checks the credentials and leaves every option at its field default,
 * from reads a JSONObject using the same keys toJson writes, and copy duplicates every field. The
 * credentials and platform are final, while every other option stays mutable through plain setters
 * with no validation, so a caller sets them after creation and before handing the object over. Two
 * accessor pairs, getSubstitutionBilling/setSubstitutionBilling and
 * getBillingSubstitution/setBillingSubstitution, read and write the same field.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters used for initialization of {@link MRGService}.
 */
public final class MRGServiceParams {

    /**
     * Default value for field {@link #billingVersion}, see {@link #getBillingVersionAtFirstRun}.
     */
    public static final int DEFAULT_BILLING_VERSION = 1;

    /**
     * Every constructor assigns these three, but only init and the JSON constructor check them for
     * emptiness.
     */
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;

    /**
     * These are the defaults an instance from init starts with. The JSON constructor applies the
     * same defaults when a boolean key is absent: clear_notification_tray_enabled and
     * automatic_payment_tracking default to true, and the other flags to false.
     */
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String pushIcon = null;
    private String pushIconLarge = null;
    private boolean deferredPushStart = false;
    private boolean isClearNotificationTrayEnabled = true;
    private boolean isUserAnonymizationEnabled = false;
    /**
     * Neither the JSON constructor nor toJson handles this field. A value set through
     * setBillingVersionAtFirstRun survives copy, but a round trip through toJson and from resets
     * it to DEFAULT_BILLING_VERSION.
     */
    private int billingVersion = DEFAULT_BILLING_VERSION;
    @Nullable
    private String substitutionBilling = null;
    private boolean automaticPaymentTracking = true;
    private String utmSource = null;

    /**
     * Field-by-field copy behind copy(). Every field is taken over, including billingVersion.
     */
    @VisibleForTesting
    MRGServiceParams(@NonNull MRGServiceParams params) {
        this.appId = params.appId;
        this.appSecret = params.appSecret;
        this.platform = params.platform;

        this.isDebuggable = params.isDebuggable;
        this.isTestDevice = params.isTestDevice;
        this.isCrashReportEnabled = params.isCrashReportEnabled;
        this.pushIcon = params.pushIcon;
        this.pushIconLarge = params.pushIconLarge;
        this.deferredPushStart = params.deferredPushStart;
        this.isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled;
        this.substitutionBilling = params.substitutionBilling;
        this.automaticPaymentTracking = params.automaticPaymentTracking;
        this.utmSource = params.utmSource;
        this.isUserAnonymizationEnabled = params.isUserAnonymizationEnabled;
        this.billingVersion = params.billingVersion;
    }

    /**
     * Assigns the credentials without checking them, because init runs the emptiness and null
     * checks before calling here.
     */
    @VisibleForTesting
    MRGServiceParams(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    /**
     * Fails with JSONException when app_id or app_secret is missing or empty, or when
     * MRGSPlatform.from rejects the platform string. These checks run before any optional key is
     * read.
     */
    @VisibleForTesting
    MRGServiceParams(@NonNull JSONObject params) throws JSONException {
        final String appId = params.optString("app_id");
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }
        this.appId = appId;

        final String appSecret = params.optString("app_secret");
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }
        this.appSecret = appSecret;

        // The IllegalArgumentException is rewrapped so that callers of from only have to handle
        // JSONException. A missing platform key reaches MRGSPlatform.from as an empty string.
        try {
            this.platform = MRGSPlatform.from(params.optString("platform"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + params.optString("platform"));
        }

        this.isDebuggable = params.optBoolean("is_debuggable", false);
        this.isTestDevice = params.optBoolean("is_test_device", false);
        this.isCrashReportEnabled = params.optBoolean("is_crash_report_enabled", false);
        // optString returns an empty string rather than null for a missing key. After loading from
        // JSON these string fields are therefore empty rather than null, and toString prints them.
        this.pushIcon = params.optString("push_icon");
        this.pushIconLarge = params.optString("push_icon_large");
        this.deferredPushStart = params.optBoolean("deferred_push_start", false);
        this.isClearNotificationTrayEnabled = params.optBoolean("clear_notification_tray_enabled", true);
        this.substitutionBilling = params.optString("substitution_billing");
        this.automaticPaymentTracking = params.optBoolean("automatic_payment_tracking", true);
        this.utmSource = params.optString("utm_source");
        this.isUserAnonymizationEnabled = params.optBoolean("user_anonymization", false);
    }

    /**
     * Same value as {@link MRGServiceParams#getBillingSubstitution()}.
     */
    @Nullable
    public String getSubstitutionBilling() {
        return substitutionBilling;
    }

    /**
     * Same as {@link MRGServiceParams#setBillingSubstitution(String)}.
     */
    public void setSubstitutionBilling(@Nullable String value) {
        substitutionBilling = value;
    }

    /**
     * Creates {@link MRGServiceParams} with {@code appId} and {@code appSecret} params.
     * Both parameters must not be null or empty.
     *
     * @param appId app id for supported platform.
     * @param appSecret app secret key for supported platform.
     * @param platform Mobile platform of given credentials
     * @return New {@link MRGServiceParams} to initialize service with.
     */
    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        // Validation happens here rather than in the constructor, which tests call directly with
        // unchecked values.
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");
        return new MRGServiceParams(appId, appSecret, platform);
    }

    /**
     * Library-internal entry point to the JSON constructor; any JSONException from a bad source
     * propagates unchanged to the caller.
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static MRGServiceParams from(@NonNull JSONObject source) throws JSONException {
        return new MRGServiceParams(source);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * Whether the app should run on a debug mode.
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Set whether the app should run on a debug mode.
     */
    public void setDebuggable(boolean value) {
        this.isDebuggable = value;
    }

    /**
     * Whether the device should be used as test device.
     */
    public boolean isTestDevice() {
        return isTestDevice;
    }

    /**
     * Set whether the device should be used as test device.
     */
    public void setTestDevice(boolean value) {
        this.isTestDevice = value;
    }

    /**
     * Whether MRGS SDK must send crash reports.
     */
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * Set whether MRGS SDK must send crash reports.
     */
    public void setCrashReportEnabled(boolean value) {
        this.isCrashReportEnabled = value;
    }

    /**
     * Small push icon.
     */
    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    /**
     * Set small push icon.
     */
    public void setPushIcon(@Nullable  String value) {
        this.pushIcon = value;
    }

    /**
     * Large push icon.
     */
    @Nullable
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    /**
     * Set large push icon.
     */
    public void setPushIconLarge(@Nullable String value) {
        this.pushIconLarge = value;
    }

    /**
     * Whether start of push notifications is deferred.
     */
    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    /**
     * Set whether start of push notifications is deferred.
     */
    public void setDeferredPushStart(boolean value) {
        this.deferredPushStart = value;
    }

    /**
     * Whether Clear Notification Tray is enabled.
     */
    public boolean isClearNotificationTrayEnabled() {
        return isClearNotificationTrayEnabled;
    }

    /**
     * Set whether Clear Notification Tray is enabled.
     */
    public void setClearNotificationTrayEnabled(boolean value) {
        this.isClearNotificationTrayEnabled = value;
    }

    @Nullable
    public String getBillingSubstitution() {
        return substitutionBilling;
    }

    public void setBillingSubstitution(@Nullable String value) {
        this.substitutionBilling = value;
    }

    /**
     * Application download source.
     */
    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    /**
     * Application download source.
     */
    public void setUtmSource(@Nullable String value) {
        this.utmSource = value;
    }

    /**
     * Version of billing at first run.
     *
     * @return version of billing at first run.
     */
    public int getBillingVersionAtFirstRun() {
        return billingVersion;
    }

    /**
     * Version of billing at first run.
     *
     * @param version value of the version of billing
     */
    public void setBillingVersionAtFirstRun(int version) {
        this.billingVersion = version;
    }

    /**
     * Enables user data anonymization.
     * Default value is {@code false}.
     */
    public void setUserAnonymizationEnabled(boolean value) {
        this.isUserAnonymizationEnabled = value;
    }

    /**
     * Returns {@code true} if user data anonymization is enabled.
     *
     * @return value of user anonymisation status.
     */
    public boolean isUserAnonymizationEnabled() {
        return isUserAnonymizationEnabled;
    }

    /**
     * Flag of automatic payment transactions tracking.
     *
     * @param enabled value of automatic payment tracking status.
     */
    @Deprecated
    public void setAutomaticPaymentTracking(boolean enabled) {
        automaticPaymentTracking = enabled;
    }

    /**
     * Flag of automatic payment transactions tracking.
     *
     * @return value of automatic payment tracking status.
     */
    public boolean isAutomaticPaymentTracking() {
        return automaticPaymentTracking;
    }

    /**
     * Creates copy of current {@link MRGServiceParams} with populated SDK configuration params.
     *
     * @return new instance of {@link MRGServiceParams}
     */
    @NonNull
    public MRGServiceParams copy() {
        // Returns a separate instance, so later setter calls on either object do not change the
        // other.
        return new MRGServiceParams(this);
    }

    /**
     * Writes the keys the JSON constructor reads. putOpt skips null values, so an unset pushIcon,
     * pushIconLarge, substitutionBilling or utmSource is left out and reads back as an empty
     * string.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        object.putOpt("app_id", appId);
        object.putOpt("app_secret", appSecret);
        // The platform is stored as its platformName string, and the JSON constructor later hands
        // that string to MRGSPlatform.from.
        object.putOpt("platform", platform.platformName);
        object.putOpt("is_debuggable", isDebuggable);
        object.putOpt("is_test_device", isTestDevice);
        object.putOpt("is_crash_report_enabled", isCrashReportEnabled);
        object.putOpt("push_icon", pushIcon);
        object.putOpt("push_icon_large", pushIconLarge);
        object.putOpt("deferred_push_start", deferredPushStart);
        object.putOpt("clear_notification_tray_enabled", isClearNotificationTrayEnabled);
        object.putOpt("substitution_billing", substitutionBilling);
        object.putOpt("automatic_payment_tracking", automaticPaymentTracking);
        object.putOpt("utm_source", utmSource);
        object.putOpt("user_anonymization", isUserAnonymizationEnabled);
        return object;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MRGServiceParams{");
        builder.append("appId='");
        builder.append(appId).append('\'');
        builder.append(", appSecret='");
        // The secret passes through MRGSStringUtils.cutCredentials, while appId is printed in
        // full.
        builder.append(MRGSStringUtils.cutCredentials(appSecret)).append('\'');
        builder.append(", platform=").append(platform);
        builder.append(", isDebuggable=").append(isDebuggable);
        builder.append(", isTestDevice=").append(isTestDevice);
        builder.append(", isCrashReportEnabled=").append(isCrashReportEnabled);
        // Optional strings are printed only when non-null, so an instance built by init omits
        // them. An instance loaded from JSON holds empty strings here and prints them as ''.
        if (pushIcon != null)
            builder.append(", pushIcon='").append(pushIcon).append('\'');
        if (pushIconLarge != null)
            builder.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        if (utmSource != null)
            builder.append(", utmSource='").append(utmSource).append('\'');
        if (substitutionBilling != null)
            builder.append(", substitutionBilling='").append(substitutionBilling).append('\'');
        builder.append(", isClearNotificationTrayEnabled=").append(isClearNotificationTrayEnabled);
        builder.append(", isUserAnonymizationEnabled=").append(isUserAnonymizationEnabled);
        builder.append(", automaticPaymentTracking=").append(automaticPaymentTracking);
        builder.append('\'').append('}');
        return builder.toString();
    }
}
