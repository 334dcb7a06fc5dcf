/*
 * Holds one language's set of COPPA dialog texts, read from a JSON object. Each text field is
 * taken from its own key when the object is built. The whole source JSON is kept, and it alone is
 * written to a Parcel. Reading it back rebuilds every field the same way.
 */
package games.my.mrgs.coppa.internal.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo
import org.json.JSONObject

/** @suppress */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class Localization(private val json: JSONObject) : Parcelable {

    /**
     * A null string fails checkNotNull with IllegalStateException, and malformed text makes the
     * JSONObject constructor throw JSONException.
     */
    constructor(parcel: Parcel) : this(JSONObject(checkNotNull(parcel.readString())))

    /**
     * Lowercased so that a value such as "EN" is stored as "en".
     */
    val language: String = json.optString("language", "").lowercase()
    /**
     * optString with a "" default gives an empty string for every missing key, so none of these
     * fields is ever null.
     */
    private val description: String = json.optString("description", "")
    val birthdayTitle: String = json.optString("birthday_title", "")
    val birthdayBody: String = json.optString("birthday_body", "")
    val birthdayBtnPositive: String = json.optString("birthday_btn_positive", "")
    val birthdayBtnNegative: String = json.optString("birthday_btn_negative", "")
    val checkTitle: String = json.optString("check_title", "")
    val checkBody: String = json.optString("check_body", "")
    val checkChangeEmail: String = json.optString("check_change_email", "")
    val checkSendEmailAgain: String = json.optString("check_send_email_again", "")
    val checkBtn: String = json.optString("check_btn", "")
    val emailTitle: String = json.optString("email_title", "")
    val emailBody: String = json.optString("email_body", "")
    val emailInputHint: String = json.optString("email_input_hint", "")
    val emailBtnSubmit: String = json.optString("email_btn_submit", "")
    val emailBtnBack: String = json.optString("email_btn_back", "")
    val restrictTitle: String = json.optString("restrict_title", "")
    val restrictBody: String = json.optString("restrict_body", "")
    val restrictBtnBack: String = json.optString("restrict_btn_back", "")

    /**
     * Only the JSON string is written, matching the single readString in the Parcel constructor;
     * the fields are derived again on reading.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(json.toString())
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR exposes it as a static field of that name, which Parcelable
     * unmarshalling requires.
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
