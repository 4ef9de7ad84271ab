/*
 * Holds a country name, code and dial code. Android components can pass it as a Parcelable, and it
 * can be read from JSON with Gson. writeToParcel and CREATOR must write and read the three strings
 * in the same order. Deserializer parses one object or an array and, on malformed JSON, logs the
 * error and returns null.
 */
package com.ixlatix.storagesmartentry.models

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

data class CountryCode(
    val name: String,
    val code: String,
    val dial_code: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CountryCode> {
            // Reads the strings back in the order writeToParcel wrote them; !! throws if any of
            // them was written as null.
            override fun createFromParcel(parcel: Parcel) = CountryCode(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<CountryCode>(size)
        }
        val TAG = "JsonLoader"
    }

    class Deserializer() : ResponseDeserializable<CountryCode> {
        override fun deserialize(content: String): CountryCode? {
            return try {
                Gson().fromJson(content, CountryCode::class.java)
            } catch (exception: JsonSyntaxException) {
                Log.e(TAG, "Exception", exception)
                null
            }
        }

        /**
         * Parses a top-level JSON array; only JsonSyntaxException is caught, and other exceptions
         * propagate.
         */
        fun deserializeArray(content: String): Array<CountryCode>? {
            return try {
                Gson().fromJson(
                    content,
                    Array<CountryCode>::class.java
                )
            } catch (exception: JsonSyntaxException) {
                Log.e(TAG, "Exception", exception)
                null
            }
        }
    }
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(name)
        writeString(code)
        writeString(dial_code)
    }
}
