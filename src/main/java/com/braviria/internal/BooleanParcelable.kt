/*
 * Carries one boolean flag across a Parcel, written as a single byte: 1 for true and 0 for false.
 */
package com.braviria.internal

import android.os.Parcel
import android.os.Parcelable

internal class BooleanParcelable() : Parcelable {

    var enabled: Boolean = false

    constructor(parcel: Parcel) : this() {
        // Any nonzero byte reads back as true, so only 0 gives false.
        enabled = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }
}
