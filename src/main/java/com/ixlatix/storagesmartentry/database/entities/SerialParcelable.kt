package com.ixlatix.storagesmartentry.database.entities

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** Parcelable through Java serialization, for entities passed as Intent extras. */
abstract class SerialParcelable : Parcelable, Serializable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Parcelable> {
            override fun createFromParcel(source: Parcel) = source.readSerializable() as Parcelable

            override fun newArray(size: Int) = arrayOfNulls<Parcelable>(size)
        }
    }
}
