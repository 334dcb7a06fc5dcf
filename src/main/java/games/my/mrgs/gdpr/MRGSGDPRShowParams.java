package games.my.mrgs.gdpr;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Options for {@link MRGSGDPR#showAgreement(android.app.Activity, MRGSGDPRShowParams)}
 */
public final class MRGSGDPRShowParams {
    /**
     * Default asset file names used by each agreement screen until a setter replaces them.
     */
    public static final String DEFAULT_FILE_AGREEMENT_INITIAL = "mrgsgdpr.html";
    public static final String DEFAULT_FILE_AGREEMENT_INITIAL_ADVERTISING = "mrgsgdpr_advertising.html";
    public static final String DEFAULT_FILE_AGREEMENT_UPDATE = "mrgsgdpr_update.html";
    public static final String DEFAULT_FILE_AGREEMENT_UPDATE_ADVERTISING = "mrgsgdpr_update_advertising.html";
    public static final String DEFAULT_FILE_PUBLISHER_UPDATE = "mrgsgdpr_publisher_update.html";
    public static final String DEFAULT_PIPA_FILE_AGREEMENT_INITIAL_ADVERTISING = "mrgspipa_advertising.html";


    /**
     * Bounces back whether the general agreement from the Landing or for Advertising will be shown initially.
     */
    private boolean withAdvertising = false;

    /**
     * Opaque white in ARGB.
     */
    private int backgroundColor = 0xffffffff;

    @Nullable
    private String initialAgreementFile = DEFAULT_FILE_AGREEMENT_INITIAL;
    @Nullable
    private String updateAgreementFile = DEFAULT_FILE_AGREEMENT_UPDATE;
    @Nullable
    private String publisherUpdateFile = DEFAULT_FILE_PUBLISHER_UPDATE;
    @Nullable
    private String pipaInitialAgreementFile = DEFAULT_PIPA_FILE_AGREEMENT_INITIAL_ADVERTISING;

    /**
     * If enable, open an external link will be open in WebView, else - in browser
     */
    private boolean isExternalLinksInWebViewAllowed = false;

    private boolean isCCPAFlowEnabled = false;

    @Nullable
    private MRGSGDPRLocalization localization = null;

    public MRGSGDPRShowParams() { }

    /**
     * Field-by-field copy used by copy(); the localization is shared, not duplicated.
     */
    MRGSGDPRShowParams(@NonNull MRGSGDPRShowParams params) {
        this.initialAgreementFile = params.initialAgreementFile;
        this.updateAgreementFile = params.updateAgreementFile;
        this.publisherUpdateFile = params.publisherUpdateFile;
        this.pipaInitialAgreementFile = params.pipaInitialAgreementFile;
        this.withAdvertising = params.withAdvertising;
        this.backgroundColor = params.backgroundColor;
        this.isExternalLinksInWebViewAllowed = params.isExternalLinksInWebViewAllowed;
        this.isCCPAFlowEnabled = params.isCCPAFlowEnabled;
        this.localization = params.localization;
    }

    /**
     * Gets the custom agreement file of String type.
     * @return The custom agreement file
     */
    @Nullable
    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    /**
     * Sets the agreement file of String type.
     * Set null or empty string to use SDK agreement.
     * @param initialAgreementFile The agreement file
     */
    public void setInitialAgreementFile(@Nullable String initialAgreementFile) {
        this.initialAgreementFile = initialAgreementFile;
    }

    /**
     * Gets the update agreement file of String type.
     * @return The update agreement file
     */
    @Nullable
    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    /**
     * Sets the update agreement file of String type.
     * Set null or empty string to use SDK agreement.
     * @param updateAgreementFile The update agreement file
     */
    public void setUpdateAgreementFile(@Nullable String updateAgreementFile) {
        this.updateAgreementFile = updateAgreementFile;
    }

    /**
     * Gets the publisher update file of String type.
     * @return The publisher update file
     */
    @Nullable
    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPipaInitialAgreementFile(@Nullable String pipaInitialAgreementFile) {
        this.pipaInitialAgreementFile = pipaInitialAgreementFile;
    }

    /**
     * Gets the agreement file of String type required by PIPA rules.
     * @return The agreement file required by PIPA rules.
     */
    @Nullable
    public String getPipaInitialAgreementFile() {
        return pipaInitialAgreementFile;
    }

    /**
     * Sets the publisher update file of String type.
     * Set null or empty string to use SDK agreement.
     * @param publisherUpdateFile The publisher update file.
     */
    public void setPublisherUpdateFile(@Nullable String publisherUpdateFile) {
        this.publisherUpdateFile = publisherUpdateFile;
    }

    /**
     * Is needed AppLovin popup agreement for showing ADS or initial agreement from initial data
     * @return True is needed AppLovin popup, false otherwise
     */
    public boolean withAdvertising() {
        return withAdvertising;
    }

    /**
     * Specific agreement will be shown: AppLovin popup or initial agreement
     * @param need True - AppLovin popup; False - initial agreement; Default value is false
     */
    public void withAdvertising(boolean need) {
        this.withAdvertising = need;
    }

    /**
     * Return color of background. /!\ If is for TEST only
     * @return Integer representation of color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Scales the parameters of a background with a preset #ffffff color. For test only
     * @param r red
     * @param g green
     * @param b blue
     */
    public void setBackgroundColor(int r, int g, int b) {
        // Color.rgb always sets full alpha.
        backgroundColor = Color.rgb(r, g, b);
    }

    /**
     * Set background. For test only!
     * @param r red
     * @param g green
     * @param b blue
     */
    public void setBackgroundColor(float r, float g, float b) {
        setBackgroundColor(r, g, b, 1.0f);
    }

    /**
     * Set background. For test only!
     * @param r red
     * @param g green
     * @param b blue
     * @param a alpha
     */
    public void setBackgroundColor(float r, float g, float b, float a) {
        // Packs ARGB with each 0..1 channel scaled to 0..255 and rounded by the added 0.5, so 0.5
        // gives 128 and 1.0 gives 255; values outside 0..1 spill into the neighbouring channel
        // bits.
        backgroundColor = ((int) ((r * 0xff) + 0.5f) << 16) |
                ((int) ((a * 0xff) + 0.5f) << 24) |
                ((int) ((g * 0xff) + 0.5f) << 8) |
                ((int) ((b * 0xff) + 0.5f));
    }

    /**
     * If agreement's support is needed, external link will be open in WebView
     * @return true - if WebView is used, else browser
     */
    public boolean isExternalLinksInWebViewAllowed() {
        return isExternalLinksInWebViewAllowed;
    }

    /**
     * Set the way how the external links will be show. <br/>
     * If false, system browser will we launched.
     * @param want used web view or not
     */
    public void setUseWebViewForExternalLinks(boolean want) {
        isExternalLinksInWebViewAllowed = want;
    }

    /**
     * Enable COPPA flow. USe only as a test
     * @param coppaEnabled is enabled or not
     */
    public void setAutomaticCOPPAFlowEnabled(boolean coppaEnabled) {
        // Stored in the field named for CCPA, though this setter and its getter talk of COPPA.
        isCCPAFlowEnabled = coppaEnabled;
    }

    /**
     * Is COPPA flow enabled or not
     * @return true if enabled
     */
    public boolean isAutomaticCOPPAFlowEnabled() {
        return isCCPAFlowEnabled;
    }

    /**
     * Get used localization for showing.
     * If NULL is returned, then localization set by default will be used.
     * @return current localization or null
     */
    @Nullable
    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    /**
     * Set used localization for showing. For test only
     * @param localization object with localization or null to use default localization
     */
    public void setLocalization(@Nullable MRGSGDPRLocalization localization) {
        this.localization = localization;
    }
    /**
     * Returns an independent parameter set, so later setter calls on either copy leave the other
     * unchanged.
     */
    @NonNull
    public MRGSGDPRShowParams copy() {
        return new MRGSGDPRShowParams(this);
    }
    @Override
    @NonNull
    public String toString() {
        return "MRGSGDPRShowParams{" +
                "initialAgreementFile='" + initialAgreementFile + '\'' +
                ", updateAgreementFile='" + updateAgreementFile + '\'' +
                ", publisherUpdateFile='" + publisherUpdateFile + '\'' +
                ", papInitialAgreementFile='" + pipaInitialAgreementFile + '\'' +
                ", withAdvertising=" + withAdvertising +
                ", backgroundColor=" + backgroundColor +
                ", isExternalLinksInWebViewAllowed=" + isExternalLinksInWebViewAllowed +
                ", isCCPAFlowEnabled=" + isCCPAFlowEnabled +
                ", localization=" + localization +
                '}';
    }
}
