/*
 * Parcelable base that writes the runtime class name and then the object as Gson JSON. The shared
 * CREATOR reads both strings in that same order, loads the class by name and rebuilds the object
 * from the JSON.
 */
package com.ixlatix.storagesmartentry.database.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** Parcelable as its class name and Gson JSON, for entities passed as Intent extras. */
abstract class GsonParcelable : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(javaClass.name)
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Parcelable> {
            override fun createFromParcel(source: Parcel): Parcelable {
                // A missing class name throws at the !! before any JSON is read.
                val type = Class.forName(source.readString()!!)
                return Gson().fromJson(source.readString(), type) as Parcelable
            }

            override fun newArray(size: Int) = arrayOfNulls<Parcelable>(size)
        }
    }
}
