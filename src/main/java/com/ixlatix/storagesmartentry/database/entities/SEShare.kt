/*
 * Stores a share that links a recipient to a unit as a Room row keyed by its uuid. The nested
 * Deserializer reads the data.shares array of a response body and fills one SEShare per element
 * from its uuid, its nested recipient and unit objects and an optional endDate. demoMode is never
 * set there and stays false.
 */
package com.ixlatix.storagesmartentry.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.ixlatix.storagesmartentry.controllers.JsonLoader
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getOptionalString

import org.json.JSONObject

@Entity(tableName = SEShare.TABLE_NAME)
class SEShare (
    @PrimaryKey var uuid: String = "",
    var recipientUUID: String = "",
    var recipientId: Int = 0,
    var unitUUID: String = "",
    var unitId: Int = 0,
    var demoMode: Boolean = false,
    var endDate: String? = null
) {

    companion object {
        /**
         * The log tag is taken from JsonLoader's class name, not from this class.
         */
        val TAG: String = JsonLoader::class.java.simpleName
        const val TABLE_NAME = "shares"
    }

    /**
     * The Share Deserializer used to parse JSON response data into SEShare objects
     */
    class Deserializer : ResponseDeserializable<SEShare> {

        fun deserializeArray(content: String) : Array<SEShare>? {
            return try {
                val shares = mutableListOf<SEShare>()
                val shareArray = JSONObject(content).getJSONObject("data").getJSONArray("shares")

                debugLog("SHARES", "SHARES ARRAY: ${shareArray.length()}")
                (0 until shareArray.length()).forEach {
                    val share = SEShare()
                    val shareObj = shareArray.get(it) as JSONObject
                    debugLog("SHARES", "SHARE OBJECT: ${shareObj}")
                    // getString, getJSONObject and getInt throw when a key is missing or has the
                    // wrong type. The catch below then returns null for the whole array, so one
                    // malformed share drops every share.
                    share.uuid = shareObj.getString("uuid")

                    val recipient = shareObj.getJSONObject("recipient")
                    share.recipientUUID = recipient.getString("uuid")
                    share.recipientId = recipient.getInt("id")

                    val unit = shareObj.getJSONObject("unit")
                    share.unitUUID = unit.getString("uuid")
                    share.unitId = unit.getInt("id")

                    share.endDate = shareObj.getOptionalString("endDate")

                    shares += share
                }

                return shares.toTypedArray()
            } catch (e: Exception) {
                debugLog(TAG, "Exception: ${e}")
                null
            }
        }


    }
}
