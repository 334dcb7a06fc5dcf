/*
 * Rebuilds BooleanParcelable objects from a Parcel and allocates null-filled arrays of them for
 * Android parceling.
 */
package com.braviria.internal

import android.os.Parcel
import android.os.Parcelable

internal class ParcelCreator : Parcelable.Creator<BooleanParcelable> {
    override fun createFromParcel(parcel: Parcel) = BooleanParcelable(parcel)

    override fun newArray(size: Int) = arrayOfNulls<BooleanParcelable>(size)
}
