/*
 * Turns the server's user JSON into an MRGSUser under the "mygames" provider. parseUser reads the
 * id and the nested profile_fields object, and feeds each field to the AuthUser builder, directly
 * or through the helpers for full name, gender and birthday. Missing fields fall back to empty
 * strings, so a sparse profile still yields a user.
 */
package games.my.mrgs.authentication.mygames.internal.api

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthUser

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

@RestrictTo
internal object ParseUtils {

    fun parseUser(data: JSONObject): MRGSUser {
        // A missing user_id gives "-1", and a missing profile_fields object becomes an empty one,
        // so every lookup below returns its fallback.
        val userId = data.optString("user_id", "-1")
        val profile = data.optJSONObject("profile_fields") ?: JSONObject()

        return AuthUser.builder(userId, "mygames")
            .withNickName(profile.optString("nickname", ""))
            .withFirstName(profile.optString("first_name", ""))
            .withLastName(profile.optString("last_name", ""))
            .withFullName(parseFullName(profile))
            .withGender(parseGender(profile))
            .withBirthDate(parseBirthday(profile))
            .build()
    }

    /**
     * A full name needs both parts non-empty: first "Ann" with last "" gives "", not "Ann".
     */
    private fun parseFullName(profile: JSONObject): String {
        val firstName = profile.optString("first_name", "")
        if (firstName.isNotEmpty()) {
            val lastName = profile.optString("last_name", "")
            if (lastName.isNotEmpty()) {
                return "$firstName $lastName"
            }
        }

        return ""
    }

    private fun parseBirthday(profile: JSONObject): String {
        val birthday = profile.optString("birthday")
        // "0000-00-00" counts as no birthday, and a failed parse is logged and also gives "".
        // Otherwise "1990-05-17" becomes "17.05.1990".
        return if (birthday.isNotEmpty() && birthday != "0000-00-00") {
            try {
                val birthdayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = birthdayFormat.parse(birthday)
                val outBirthdayFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH)
                date?.let { outBirthdayFormat.format(it) } ?: ""
            } catch (ex: Exception) {
                MRGSLog.error("ParseUtils#parseBirthday failed: $ex")
                ""
            }

        } else {
            ""
        }
    }

    private fun parseGender(profile: JSONObject): String {
        // A missing gender reads as "u" ("unknown"). "m" gives "male", and any other value, such
        // as "f" or "x", gives "female".
        val gender = profile.optString("gender", "u")
        return when (gender) {
            "m" -> "male"
            "u" -> "unknown"
            else -> "female"
        }
    }
}
