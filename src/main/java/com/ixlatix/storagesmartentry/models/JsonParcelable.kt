package com.ixlatix.storagesmartentry.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** A model parcelled as its JSON form; the companion's CREATOR parses it back. */
abstract class JsonParcelable : Parcelable {
    abstract fun toJson(): JSONObject

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toJson().toString())
}

inline fun <reified T> jsonCreator(crossinline parse: (JSONObject) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = parse(JSONObject(source.readString()!!))
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
