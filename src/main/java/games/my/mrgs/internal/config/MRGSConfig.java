/*
 * Parses the remote configuration JSON into immutable settings: product identifiers, GDPR values,
 * billing, tracking and payment switches, and optional nested showcase and ironsource blocks.
 * Every key is read with an opt getter, so a missing or mistyped key never fails the parse and
 * yields a default instead. The full input is also kept as text, so it can be saved and parsed
 * again into the same settings.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class MRGSConfig {

    private final String bundleId;
    private final String externId;
    private final long gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final boolean isNewBillingAvailable;
    private final boolean isAfAdRevenueReportingEnabled;
    private final boolean autotrackingDisabled;
    private final boolean enableSendNotificationsLogs;
    private final boolean isSupportCentrifugeEnabled;
    private final boolean canRestAttemptsOnSubscribe;
    private final boolean canGeneratePayloadToken;
    private final boolean shouldSendPayloadToServer;
    /**
     * Exact text of the input JSON; RemoteConfigStorage writes this string and rebuilds the config
     * from it.
     */
    private final String originalJson;

    @Nullable
    private final ShowcaseConfig showcaseConfig;

    @Nullable
    private final IronSourceConfig ironSourceConfig;

    @Nullable
    private final IronSourceAdapterConfig ironSourceAdapterConfig;

    private MRGSConfig(@NonNull JSONObject jsonObject) {
        bundleId = jsonObject.optString("bundleId");
        externId = jsonObject.optString("externId");
        // Absent GDPR keys fall back to the literal defaults given here rather than to 0.
        gdprDate = jsonObject.optLong("gdprDate", 1591736400L);
        gdprVersion = jsonObject.optInt("gdprVersion", 1591736400);
        // Integer switches like this one are on only for exactly 1; 0, 2 or a missing key all mean
        // off.
        shouldUseLocaleForMyGames = jsonObject.optInt("mygamesLocale") == 1;
        platformNum = jsonObject.optInt("platformNum");
        platformTitle = jsonObject.optString("platformTitle");
        // optBoolean gives false when the key is missing or not a boolean, and it also accepts the
        // strings true and false.
        isTestProject = jsonObject.optBoolean("testProject");
        // 1 - Old Android billing, 2 - New Android billing
        isNewBillingAvailable = jsonObject.optInt("billingVersion", 1) == 2;

        isAfAdRevenueReportingEnabled = jsonObject.optBoolean("afAdRevenueReportingEnabled");

        JSONObject showcaseJson = jsonObject.optJSONObject("showcase");
        // A missing key, or one that does not hold an object, leaves the nested config null, so
        // callers must null-check getShowcaseConfig.
        showcaseConfig = showcaseJson != null ? ShowcaseConfig.from(showcaseJson) : null;

        JSONObject ironSourceJson = jsonObject.optJSONObject("ironsource");
        ironSourceConfig = ironSourceJson != null ? IronSourceConfig.from(ironSourceJson) : null;

        JSONObject ironSourceAdapterJson = jsonObject.optJSONObject("ironsource-adapter");
        ironSourceAdapterConfig = ironSourceAdapterJson != null ? IronSourceAdapterConfig.from(ironSourceAdapterJson) : null;

        // Unlike the switches that test for exactly 1, any nonzero value turns this on, including
        // 2 or -1; the same holds for enableSendNotificationsLogs.
        autotrackingDisabled = jsonObject.optInt("disableAutotracking") != 0;

        enableSendNotificationsLogs = jsonObject.optInt("enableSendNotificationsLogs") != 0;

        isSupportCentrifugeEnabled = jsonObject.optInt("enableSupportCentrifugeTicketsCheck") == 1;

        canRestAttemptsOnSubscribe = jsonObject.optInt("resetAttemptsOnSubscribe") == 1;

        // This switch and shouldSendPayloadToServer default to 1, so they are on when the key is
        // missing and off only for some other number.
        canGeneratePayloadToken = jsonObject.optInt("usePaymentsObfuscatedUserIdForDeveloperPayload", 1) == 1;

        shouldSendPayloadToServer = jsonObject.optInt("shouldSendPayloadToServer", 1) == 1;

        // Taken after all the reads; the string holds the whole object, including keys this class
        // never reads.
        originalJson = jsonObject.toString();
    }

    @NonNull
    static MRGSConfig from(@NonNull JSONObject jsonObject) {
        return new MRGSConfig(jsonObject);
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public boolean isNewBillingAvailable() {
        return isNewBillingAvailable;
    }

    @Nullable
    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return isAfAdRevenueReportingEnabled;
    }

    public boolean isAutoTrackingDisabled() {
        return autotrackingDisabled;
    }

    public boolean isSendNotificationsLogsEnable() {
        return enableSendNotificationsLogs;
    }

    public boolean isSupportCentrifugeEnable() {
        return isSupportCentrifugeEnabled;
    }

    /**
     * Determines whether attempts for querying payments should be reset on subscribe.
     *
     * @return true if should be reset
     */
    public boolean canRestAttemptsOnSubscribe() {
        return canRestAttemptsOnSubscribe;
    }

    public boolean canGeneratePayloadToken() {
        return canGeneratePayloadToken;
    }

    public boolean shouldSendPayloadToServer() {
        return shouldSendPayloadToServer;
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }

    @NonNull
    @Override
    public String toString() {
        // The output embeds the whole original JSON, so it can be long.
        final StringBuilder sb = new StringBuilder("MRGSConfig{");
        sb.append("bundleId='").append(bundleId).append('\'');
        sb.append(", externId='").append(externId).append('\'');
        sb.append(", gdprDate=").append(gdprDate);
        sb.append(", gdprVersion=").append(gdprVersion);
        sb.append(", shouldUseLocaleForMyGames=").append(shouldUseLocaleForMyGames);
        sb.append(", platformNum=").append(platformNum);
        sb.append(", platformTitle='").append(platformTitle).append('\'');
        sb.append(", isTestProject=").append(isTestProject);
        sb.append(", afAdRevenueReportingEnabled=").append(isAfAdRevenueReportingEnabled);
        sb.append(", originalJson='").append(originalJson).append('\'');
        sb.append(", showcaseConfig=").append(showcaseConfig);
        sb.append(", ironSourceConfig=").append(ironSourceConfig);
        sb.append(", ironSourceAdapterConfig=").append(ironSourceAdapterConfig);
        sb.append(", autotrackingDisabled=").append(autotrackingDisabled);
        sb.append(", enableSendNotificationsLogs=").append(enableSendNotificationsLogs);
        sb.append(", isSupportCentrifugeEnabled=").append(isSupportCentrifugeEnabled);
        sb.append(", canResetAttemptsOnSubscribe=").append(canRestAttemptsOnSubscribe);
        sb.append('}');
        return sb.toString();
    }
}
