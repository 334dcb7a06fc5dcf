/*
 * Carries the settings for showing the consent page in a Parcelable form, including an optional
 * nested Localization. writeToParcel and the parcel constructor must keep the same field order,
 * because the values are read back by position. Moving one write without moving its read shifts
 * every value after it.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ShowOptions(
    val projectId: String,
    val fileName: String,
    val publisher: String,
    val backgroundColor: Int,
    val isExternalLinksInWebViewAllowed: Boolean,
    val host: String?,
    val localization: Localization?,
) : Parcelable {

    /**
     * The first three strings must be present, or an IllegalStateException is thrown. host and
     * localization may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readParcelable<Localization>(Localization::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectId)
        parcel.writeString(fileName)
        parcel.writeString(publisher)
        parcel.writeInt(backgroundColor)
        parcel.writeByte(if (isExternalLinksInWebViewAllowed) 1 else 0)
        parcel.writeString(host)
        // localization is written last, after host, to match the read order.
        parcel.writeParcelable(localization, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "ShowOptions(projectId='$projectId', fileName='$fileName', publisher='$publisher', host='$host', backgroundColor=$backgroundColor, isExternalLinksInWebViewAllowed=$isExternalLinksInWebViewAllowed, localization=$localization)"
    }

    companion object CREATOR : Parcelable.Creator<ShowOptions> {
        override fun createFromParcel(parcel: Parcel): ShowOptions {
            return ShowOptions(parcel)
        }

        override fun newArray(size: Int): Array<ShowOptions?> {
            return arrayOfNulls(size)
        }
    }
}
