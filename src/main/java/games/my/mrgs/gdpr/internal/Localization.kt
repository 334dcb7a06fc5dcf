/*
 * Holds the localized consent-page strings, read once in init from a JSON object; any missing key
 * becomes an empty string through optString. The class is Parcelable because only the JSON text is
 * written. The parcel constructor parses that text again and sends it through the primary
 * constructor, so every field is rebuilt by the same init code.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class Localization(private val json: JSONObject) : Parcelable {
    val language: String
    val header: String
    val updatedHeader: String
    val text: String
    val updateText: String
    val updateCheckBox: String
    val advertisingText: String
    val advertisingCheckBox: String
    val submitButton: String
    val continueButton: String
    val publisherUpdateText: String

    /**
     * A null string in the parcel throws IllegalStateException, and malformed JSON throws
     * JSONException from the JSONObject constructor.
     */
    constructor(parcel: Parcel) : this(
            JSONObject(parcel.readString() ?: throw IllegalStateException("Required value was null.")))

    init {
        // Lowercased so that HtmlPageBuilder can compare it with "ko" without regard to case.
        language = json.optString("language").lowercase()
        header = json.optString("gdpr_header")
        updatedHeader = json.optString("gdpr_update_header")
        text = json.optString("gdpr_text")
        updateText = json.optString("gdpr_update_text")
        updateCheckBox = json.optString("gdpr_update_check_box")
        advertisingText = json.optString("gdpr_advertising_text")
        advertisingCheckBox = json.optString("gdpr_advertising_check_box")
        submitButton = json.optString("gdpr_submit_button")
        continueButton = json.optString("gdpr_continue_button")
        publisherUpdateText = json.optString("gdpr_publisher_update_text")
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the raw JSON is written. A new field therefore needs only a key read in init to
        // survive parceling.
        parcel.writeString(json.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the Parcelable factory by the name CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Localization> {
        override fun createFromParcel(parcel: Parcel): Localization {
            return Localization(parcel)
        }

        override fun newArray(size: Int): Array<Localization?> {
            return arrayOfNulls(size)
        }
    }
}
