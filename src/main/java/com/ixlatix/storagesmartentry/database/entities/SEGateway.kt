/*
 * Models a gateway row stored in a Room table and passes it between Android components as a
 * Parcelable. Gateway JSON from a server response enters through Deserializer.deserializeArray,
 * which walks data.gateways and hands each object to parse. parse flattens the nested gatewayStats
 * object into five nullable lock and uptime counters. writeToParcel and CREATOR must write and
 * read the fields in the same sequence, and each nullable Int carries a presence flag in front of
 * its value.
 */
package com.ixlatix.storagesmartentry.database.entities

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.JsonSyntaxException
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getOptionalInt
import com.ixlatix.storagesmartentry.extensions.getOptionalJsonObject
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import org.json.JSONObject

/**
 * The lock and uptime counters are null when the JSON had no gatewayStats object, which is
 * different from 0. diagExpiration has no default, so every constructor call must pass it.
 */
@Entity(tableName = SEGateway.TABLE_NAME)
class SEGateway(
        @PrimaryKey var uuid: String = "",
        var name: String = "",
        var mac: String = "",
        var serial: String = "",
        var online: Boolean = false,
        var comment: String = "",
        var totalLocks: Int? = 0,
        var onlineLocks: Int? = 0,
        var offlineLocks: Int? = 0,
        var dayUptime: Int? = 0,
        var monthUptime: Int? = 0,
        var imageUrl: String? = "",
        var diagExpiration: String?
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write sequence here is the exact sequence createFromParcel reads back; reordering or
     * adding a field on one side only shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid)
        dest.writeString(name)
        dest.writeString(mac)
        dest.writeString(serial)
        dest.writeInt(if (online) 1 else 0)
        dest.writeString(comment)

        // Each nullable Int is written as a flag plus a value: totalLocks = 5 writes 1 then 5,
        // while null writes a single 0, so the reader knows to skip the second read.
        if (totalLocks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(totalLocks!!)
        }

        if (onlineLocks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(onlineLocks!!)
        }

        if (offlineLocks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(offlineLocks!!)
        }

        if (dayUptime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(dayUptime!!)
        }

        if (monthUptime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(monthUptime!!)
        }

        // These two nullable strings go in without a flag because writeString accepts null and
        // readString returns it.
        dest.writeString(imageUrl)
        dest.writeString(diagExpiration)
    }

    companion object {
        const val TABLE_NAME = "gateways"
        /**
         * Tag used by Deserializer's debug log lines.
         */
        val TAG: String = "JsonLoader"

        @JvmField
        val CREATOR: Parcelable.Creator<SEGateway> = object : Parcelable.Creator<SEGateway> {
            // The first four strings and comment are forced non-null with !! because their
            // constructor parameters are non-null. The monthUptime line tests != 0 instead of ==
            // 0, which gives the same result as the other four.
            override fun createFromParcel(source: Parcel): SEGateway {
                return SEGateway(
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readInt() != 0,
                        source.readString()!!,
                        if (source.readInt() == 0) null else source.readInt(),
                        if (source.readInt() == 0) null else source.readInt(),
                        if (source.readInt() == 0) null else source.readInt(),
                        if (source.readInt() == 0) null else source.readInt(),
                        if (source.readInt() != 0) source.readInt() else null,
                        source.readString(),
                        source.readString()
                )
            }

            override fun newArray(size: Int): Array<SEGateway?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * uuid, macAddress, serial and online are read with getString and getBoolean, so they must
         * be present; name and comment fall back to an empty string, and imageURL and
         * diagExpiration stay null when absent.
         */
        fun parse(jsonObject: JSONObject): SEGateway? {
            return try {
                val gatewayStats = jsonObject.getOptionalJsonObject("gatewayStats")
                val totalLocks: Int?
                val onlineLocks: Int?
                val offlineLocks: Int?
                val dayUptime: Int?
                val monthUptime: Int?
                if (gatewayStats == null) {
                    totalLocks = null
                    onlineLocks = null
                    offlineLocks = null
                    dayUptime = null
                    monthUptime = null
                } else {
                    totalLocks = gatewayStats.getOptionalInt("locks") ?: 0
                    onlineLocks = gatewayStats.getOptionalInt("onlineLocks") ?: 0
                    offlineLocks = gatewayStats.getOptionalInt("offlineLocks") ?: 0
                    dayUptime = gatewayStats.getOptionalInt("dayUptime") ?: 0
                    monthUptime = gatewayStats.getOptionalInt("monthUptime") ?: 0
                }
                SEGateway(
                        jsonObject.getString("uuid"),
                        jsonObject.getOptionalString("name") ?: "",
                        jsonObject.getString("macAddress"),
                        jsonObject.getString("serial"),
                        jsonObject.getBoolean("online"),
                        jsonObject.getOptionalString("comment") ?: "",
                        totalLocks,
                        onlineLocks,
                        offlineLocks,
                        dayUptime,
                        monthUptime,
                        jsonObject.getOptionalString("imageURL"),
                        jsonObject.getOptionalString("diagExpiration")
                )
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Wraps raw text in a JSONObject and delegates to the object overload, returning null on
         * the caught exception.
         */
        private fun parse(content: String): SEGateway? {
            try {
                return SEGateway.parse(JSONObject(content))

            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Offers deserializeArray for list responses on top of the ResponseDeserializable interface.
     */
    class Deserializer : ResponseDeserializable<SEGateway> {
        fun deserializeArray(content: String): List<SEGateway>? {
            val gateways = ArrayList<SEGateway>()
            try {
                debugLog(TAG, "Parsing gateways: $content")
                // Expects a body shaped like {"data":{"gateways":[...]}}; a missing data or
                // gateways key throws and reaches the catch below.
                val data = JSONObject(content).getJSONObject("data")
                val array = data.getJSONArray("gateways")
                val count = array.length()
                for (i in 0 until count) {
                    // Each array element is cast to JSONObject, and gateways for which parse
                    // returns null are skipped rather than stored.
                    val gateway = parse(array[i] as JSONObject)
                    if (gateway != null) gateways.add(gateway)
                }
                debugLog(TAG, "TOTAL GATEWAYS: " + gateways.size)
            } catch (e: Exception) {
                // Any exception, including a missing required key in one element or a non-object
                // element, makes the whole call return null instead of a partial list.
                debugLog(ActivityLog.TAG, "Error parsing json")
                Log.e(ActivityLog.TAG, "Exception", e)
                return null
            }
            return gateways

        }
    }
}
