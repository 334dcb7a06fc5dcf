/*
 * Holds the short status and error texts for the COPPA screens. The companion has built-in English
 * and Korean sets, and fromLanguage picks one of them. The class is parceled field by field, so
 * the write order and the read order must stay the same.
 */
package games.my.mrgs.coppa.internal.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo

/** @suppress */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class UiLocalization(
    val error: String,
    val timeout: String,
    val invalidEmail: String,
    val emailSendError: String,
    val emailCheckError: String,
    val allEmailsExpired: String,
    val cooldownExceeded: String,
    val minutes: String,
    val oneMinute: String,
    val lessThanMinute: String,
    val loading: String,
    val sending: String,
    val checking: String,
) : Parcelable {

    /**
     * Reads the 13 strings in the order writeToParcel writes them. A null string makes
     * requireNotNull throw IllegalArgumentException.
     */
    constructor(parcel: Parcel) : this(
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
    )

    /**
     * This order must match the Parcel constructor's argument order. Swapping two lines here would
     * swap those texts after the object is restored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(error)
        parcel.writeString(timeout)
        parcel.writeString(invalidEmail)
        parcel.writeString(emailSendError)
        parcel.writeString(emailCheckError)
        parcel.writeString(allEmailsExpired)
        parcel.writeString(cooldownExceeded)
        parcel.writeString(minutes)
        parcel.writeString(oneMinute)
        parcel.writeString(lessThanMinute)
        parcel.writeString(loading)
        parcel.writeString(sending)
        parcel.writeString(checking)
    }

    override fun describeContents(): Int = 0

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<UiLocalization> = object : Parcelable.Creator<UiLocalization> {

            override fun createFromParcel(parcel: Parcel): UiLocalization {
                return UiLocalization(parcel)
            }

            override fun newArray(size: Int): Array<UiLocalization?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Each language's instance is wrapped in lazy. It is built on the first request for that
         * language and reused afterwards.
         */
        private val translations = mapOf(
            "en" to lazy {
                UiLocalization(
                    error = "Error",
                    timeout = "Timeout",
                    invalidEmail = "Invalid email format.",
                    emailSendError = "Failed to send email. Try again later.",
                    emailCheckError = "Failed to check parent/guardian consent. Try again later.",
                    allEmailsExpired = "The approval timeout has expired, you need to re-enter email.",
                    cooldownExceeded = "Request limit exceeded. The next request can be made in",
                    minutes = "minutes",
                    oneMinute = "1 minute",
                    lessThanMinute = "less than a minute",
                    loading = "Loading…",
                    sending = "Sending…",
                    checking = "Checking…",
                )
            },
            "ko" to lazy {
                // Korean set; every text field is filled in, like the English set.
                UiLocalization(
                    error = "오류",
                    timeout = "시간 초과",
                    invalidEmail = "이메일 형식이 잘못되었습니다.",
                    emailSendError = "이메일을 보내지 못했습니다. 나중에 다시 시도하세요.",
                    emailCheckError = "부모/보호자 동의 여부를 확인하지 못했습니다. 나중에 다시 시도하세요.",
                    allEmailsExpired = "승인 제한 시간이 만료되었습니다. 이메일을 다시 입력해야 합니다.",
                    cooldownExceeded = "요청 한도를 초과했습니다. 다음 요청은 나중에 할 수 있습니다. ",
                    minutes = "분",
                    oneMinute = "1 분",
                    lessThanMinute = "일분보다 적게",
                    loading = "로드 중…",
                    sending = "보내기…",
                    checking = "확인…",
                )
            }
        )

        @JvmStatic
        fun fromLanguage(lang: String): UiLocalization {
            // Lookup needs an exact key, so "ko" gets Korean but "KO" or "ko-KR" falls back to
            // English. The !! cannot fail because "en" is always in the map.
            return translations[lang]?.value ?: translations["en"]!!.value
        }
    }
}
