package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Localization model description for GDPR Agreement
 * @see MRGSGDPR
 */
public class MRGSGDPRLocalization {
    /**
     * Keys read from the backing JSON; each getter returns an empty string when its key is absent.
     */
    public static final String J_LANGUAGE = "language";
    public static final String J_GDPR_HEADER = "gdpr_header";
    public static final String J_GDPR_TEXT = "gdpr_text";
    public static final String J_GDPR_ADVERTISING_TEXT = "gdpr_advertising_text";
    public static final String J_GDPR_ADVERTISING_CHECK_BOX = "gdpr_advertising_check_box";
    public static final String J_GDPR_CONTINUE_BUTTON = "gdpr_continue_button";
    public static final String J_GDPR_SUBMIT_BUTTON = "gdpr_submit_button";
    public static final String J_GDPR_UPDATE_HEADER = "gdpr_update_header";
    public static final String J_GDPR_UPDATE_TEXT = "gdpr_update_text";
    public static final String J_GDPR_UPDATE_CHECK_BOX = "gdpr_update_check_box";
    public static final String J_GDPR_PUBLISHER_UPDATE_TEXT = "gdpr_publisher_update_text";
    /**
     * The whole JSON is kept as given and every getter reads from it on demand, so keys beyond
     * those listed are kept too.
     */
    private final JSONObject originalJson;

    /**
     * @param json Json that contains all data needed to make an {@link MRGSGDPRLocalization} instance
     */
    public MRGSGDPRLocalization(@NonNull JSONObject json) {
        // Fails at construction on null rather than at the first getter.
        this.originalJson = Preconditions.checkNotNull(json, "Json cannot be null");
    }

    /**
     * @param json Json that contains all data needed to make an {@link MRGSGDPRLocalization} instance
     * @throws JSONException if it has unsupported format
     */
    public MRGSGDPRLocalization(@NonNull String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * @param entries Json with text body.
     */
    public MRGSGDPRLocalization(@NonNull Map<String, String> entries) {
       // Each map entry becomes one string field of the backing JSON.
       this(new JSONObject(entries));
    }

    /**
     * @return name of language
     */
    @NonNull
    public String getLanguage() {
        // Lower-cased so language codes compare the same whatever case the source used; gives an
        // empty string when the key is missing.
        return originalJson.optString(J_LANGUAGE).toLowerCase();
    }

    /**
     * @return header text for initial agreement
     */
    @NonNull
    public String getHeader() {
        return originalJson.optString(J_GDPR_HEADER);
    }

    /**
     * @return header text for updated agreement
     */
    @NonNull
    public String getUpdatedHeader() {
        return originalJson.optString(J_GDPR_UPDATE_HEADER);
    }

    /**
     * @return text of initial agreement
     */
    @NonNull
    public String getText() {
        return originalJson.optString(J_GDPR_TEXT);
    }

    /**
     * @return text of updated agreement
     */
    @NonNull
    public String getUpdateText() {
        return originalJson.optString(J_GDPR_UPDATE_TEXT);
    }

    /**
     * @return text for checkbox which mean user agreed with new rules
     */
    @NonNull
    public String getUpdateCheckBox() {
        return originalJson.optString(J_GDPR_UPDATE_CHECK_BOX);
    }

    /**
     * @return text in pop up for ask permission to show Ad by AppLovin
     */
    @NonNull
    public String getAdvertisingText() {
        return originalJson.optString(J_GDPR_ADVERTISING_TEXT);
    }

    /**
     * @return text for checkbox which mean user agreed with show ads
     */
    @NonNull
    public String getAdvertisingCheckBox() {
        return originalJson.optString(J_GDPR_ADVERTISING_CHECK_BOX);
    }

    /**
     * @return title for button witch will save changed and shown agreement
     */
    @NonNull
    public String getSubmitButton() {
        return originalJson.optString(J_GDPR_SUBMIT_BUTTON);
    }
    /**
     * @return title for button witch will just shown agreement
     */
    @NonNull
    public String getContinueButton() {
        return originalJson.optString(J_GDPR_CONTINUE_BUTTON);
    }

    /**
     * @return text for custom template from Publisher
     */
    @NonNull
    public String getPublisherUpdateText() {
        return originalJson.optString(J_GDPR_PUBLISHER_UPDATE_TEXT);
    }

    /**
     * Returns the backing object itself, so changes made to it show through every getter.
     */
    @NonNull
    public JSONObject toJson(){
        return originalJson;
    }
}
