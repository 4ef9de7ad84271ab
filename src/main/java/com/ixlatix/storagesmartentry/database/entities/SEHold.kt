/*
 * Models a lock hold, a time window linked to a lock by lockUUID, stored in Room and passed as a
 * Parcelable. Start and end times are kept as the raw strings from JSON. They are turned into Date
 * objects through DateFormatHelper on each call to startDate or endDate, so isInFuture and
 * isActive check against the current clock every time they are read. Deserializer.deserializeArray
 * reads data.lockHolds, parses each entry, and keeps only entries whose commandStatus is in its
 * allowed list.
 */
package com.ixlatix.storagesmartentry.database.entities

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.JsonSyntaxException
import com.ixlatix.storagesmartentry.extensions.getOptionalBoolean
import com.ixlatix.storagesmartentry.extensions.getOptionalJsonArray
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

@Entity(tableName = SEHold.TABLE_NAME)
class SEHold(
    @PrimaryKey var uuid: String = "",
    var commandSent: Boolean = false,
    var endTime: String? = "",
    var startTime: String? = "",
    var lockUUID: String = "",
    var commandStatus: String?
) : Parcelable {

    /**
     * A null result here or in endDate makes isInFuture and isActive return false.
     */
    fun startDate(): Date? {
        return DateFormatHelper().date(startTime, true)
    }

    fun endDate(): Date? {
        return DateFormatHelper().date(endTime, true)
    }

    /**
     * Computed on every read rather than stored, so the same hold flips to false once its start
     * time passes.
     */
    val isInFuture: Boolean
        get() {
            val start = startDate()
            return if (start == null) {
                false
            } else
                start > Date()
        }

    /**
     * Both bounds are strict and each comparison takes its own Date(). With a start of 10:00, an
     * end of 12:00 and a current time of 11:00, the result is true; at exactly 10:00 or 12:00 it
     * is false.
     */
    val isActive: Boolean
        get() {
            val start = startDate() ?: return false
            val end = endDate() ?: return false
            return start < Date() && end > Date()
        }

    /**
     * This is a plain string equality test. An endTime naming the same instant in another format,
     * or a null endTime, returns false.
     */
    fun isIndefinite(): Boolean {
        return endTime == "2038-01-01T07:00:00Z"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order must match createFromParcel; the nullable strings need no flag because
     * writeString accepts null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid)
        dest.writeInt(if (commandSent) 1 else 0)
        dest.writeString(endTime)
        dest.writeString(startTime)
        dest.writeString(lockUUID)
        dest.writeString(commandStatus)
    }

    companion object {
        const val TABLE_NAME = "holds"

        @JvmField
        val CREATOR: Parcelable.Creator<SEHold> = object : Parcelable.Creator<SEHold> {
            // uuid and lockUUID are forced non-null with !! because their constructor parameters
            // are non-null.
            override fun createFromParcel(source: Parcel): SEHold {
                return SEHold(
                        source.readString()!!,
                        source.readInt() != 0,
                        source.readString(),
                        source.readString(),
                        source.readString()!!,
                        source.readString()
                )
            }

            override fun newArray(size: Int): Array<SEHold?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * uuid and lockUUID are required through getString. A missing commandSent defaults to
         * false, and the other fields stay null when absent.
         */
        private fun parse(jsonObject: JSONObject): SEHold? {
            return try {
                SEHold(
                    jsonObject.getString("uuid"),
                    jsonObject.getOptionalBoolean("commandSent") ?: false,
                    jsonObject.getOptionalString("endTime"),
                    jsonObject.getOptionalString("startTime"),
                    jsonObject.getString("lockUUID"),
                    jsonObject.getOptionalString("commandStatus")
                )
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }

        private fun parse(content: String): SEHold? {
            try {
                return parse(JSONObject(content))
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            return null
        }
    }

    class Deserializer :
        ResponseDeserializable<SEHold> {

        // Only holds with these command statuses are kept
        private val validHoldTypes = listOf("complete", "pending_response")

        /**
         * Entry point for a single-hold response body.
         */
        override fun deserialize(content: String): SEHold? {
            return parse(content)
        }

        fun deserializeArray(content: String): List<SEHold>? {
            try {

                val holds = ArrayList<SEHold>()

                val data = JSONObject(content).getJSONObject("data")

                // A missing lockHolds key yields an empty list rather than null.
                val lockHolds = data.getOptionalJsonArray("lockHolds") ?: JSONArray()

                for (i in 0 until lockHolds.length()) {
                    val hold = parse(lockHolds[i] as JSONObject)
                    // A hold with commandStatus "failed" or null is dropped, because contains
                    // returns false for any value outside the two allowed strings.
                    if (hold != null && validHoldTypes.contains(hold.commandStatus)) {
                        holds.add(hold)
                    }
                }
                Log.d("HOLDS", "holds count: " + holds.size)
                return holds

            } catch (e: Exception) {
                // Any exception, such as a missing data key or a required field missing in one
                // entry, discards every hold parsed so far and returns null.
                e.printStackTrace()
                return null
            }

        }
    }
}
