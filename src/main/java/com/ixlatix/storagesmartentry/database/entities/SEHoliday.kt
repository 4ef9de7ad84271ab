/*
 * Stores a named holiday as a Room row whose date, start and end values are kept as raw timestamp
 * strings and turned into Date objects only on request. JSON text or objects go through the
 * private companion parse functions, which read the optional date fields and the required name.
 * The nested Deserializer offers a single-object deserialize and two list variants, one from array
 * text and one from a JSONArray. Errors from org.json are not caught by the companion functions,
 * so they reach the caller or the list methods' catch-all.
 */
package com.ixlatix.storagesmartentry.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.JsonSyntaxException
import com.ixlatix.storagesmartentry.extensions.getOptionalString

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = SEHoliday.TABLE_NAME)
data class SEHoliday(
    val name: String,
    val dateString: String?,
    val endTimeString: String?,
    val startTimeString: String?
) {
    /**
     * Declared in the body rather than the constructor, so the data class equals, hashCode and
     * copy ignore it; the value 0 lets Room assign a new key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    @Throws(ParseException::class)
    fun date() : Date? {
        if(dateString == null) return null
        // A new formatter is built on each call, so no SimpleDateFormat state is shared. Text that
        // does not match the pattern throws ParseException, and startTime and endTime below behave
        // the same way.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()).parse(dateString)
    }
    fun startTime() : Date? {
        if(startTimeString == null) return null
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()).parse(startTimeString)
    }
    fun endTime() : Date? {
        if(endTimeString == null) return null
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()).parse(endTimeString)
    }

    companion object {
        const val TABLE_NAME = "seholiday"

        @Throws(JSONException::class)
        private fun parse(content: String) : SEHoliday? {
            return try {
                val jsonObject = JSONObject(content)
                parse(jsonObject)
            } catch (e : JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }

        @Throws(JSONException::class)
        private fun parse(jsonObject : JSONObject): SEHoliday? {
            return try {
                val date = jsonObject.getOptionalString("date")
                val endTime = jsonObject.getOptionalString("endTime")
                val startTime = jsonObject.getOptionalString("startTime")
                // getString throws JSONException when name is absent, and that exception is not
                // caught by the JsonSyntaxException handler below.
                val name = jsonObject.getString("name")
                SEHoliday(
                    name  = name,
                    dateString = date,
                    endTimeString = endTime,
                    startTimeString = startTime
                )
            } catch (e : JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * The Holiday Deserializer used to parse JSON response data into Holiday objects
     */
    class Deserializer : ResponseDeserializable<SEHoliday> {
        @Throws(JSONException::class)
        override fun deserialize(content: String) : SEHoliday? {
            return parse(content)
        }

        fun deserializeList(content: String) : List<SEHoliday>? {
            return try {
                val holidays = mutableListOf<SEHoliday>()
                val json = JSONArray(content)
                (0 until json.length()).forEach {
                    val jsonObject = json.get(it) as JSONObject
                    val item = parse(jsonObject)
                    if(item != null) {
                        holidays += item
                    }
                }
                holidays
            } catch (e : Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Runs the same loop and null handling as the text variant, on an array the caller has
         * already parsed.
         */
        fun deserializeList(jsonArray : JSONArray) : List<SEHoliday>? {
            return try {
                val holidays = mutableListOf<SEHoliday>()
                (0 until jsonArray.length()).forEach {
                    val jsonObject = jsonArray.get(it) as JSONObject
                    val item = parse(jsonObject)
                    if(item != null) {
                        holidays += item
                    }
                }
                holidays
            } catch (e : Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
