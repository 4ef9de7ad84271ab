/*
 * SESite is the Room entity for the "sites" table, and it is built from server JSON.
 * Deserializer.deserializeArray walks a JSON array and hands each element to the companion parse.
 * It keeps only the sites that parse returns as non-null. parse reads required fields with
 * getString and optional ones through helpers with fallbacks, and it gathers per-day hours into
 * SiteHours. Once a site is built, its instance methods format a postal address and measure its
 * distance from a device location.
 */
package com.ixlatix.storagesmartentry.database.entities

import android.content.Context
import android.location.Location
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getOptionalBoolean
import com.ixlatix.storagesmartentry.extensions.getOptionalDouble
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.models.SiteHours
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = SESite.TABLE_NAME)
class SESite(
        @PrimaryKey var uuid: String,
        var city: String,
        var closeTime: String,
        var companyUUID: String,
        var country: String,
        var lastSyncDate: String?,
        var latitude: Double,
        var longitude: Double,
        var mainUrl: String,
        var moveOutFeatureEnabled: Boolean = true,
        var installerAccountsEnabled: Boolean = false,
        var name: String,
        var openTime: String,
        var paymentUrl: String,
        var phone: String,
        var postalCode: String,
        var pms: String,
        var state: String,
        var streetAddress: String,
        var suite: String,
        var syncId: String,
        var siteHours: List<SiteHours> = emptyList(),
        var timeZone: String,
        var eulaUrl: String? = null, /// eula = json value
        @SerializedName("notifications_on")
        var notificationsEnabledString: String,
        var actualLatitude: Double? = null,
        var actualLongitude: Double? = null,
        var actualRadius: Double? = null,
        var allowManagerShares: Boolean = false,
        var networkSSID: String? = null,
        var networkPassphrase: String? = null,
        var preferredDateFormat: String = "MMM d, yyyy",
        var supportPhoneNumber: String? = null
) {
    /**
     * The stored string is what counts here. Only the exact text "true" reads as on, so "True",
     * "1" or an empty string all read as off. The setter writes back "true" or "false".
     */
    var notificationsOn
        get() = notificationsEnabledString == "true"
        set(isOn) {
            notificationsEnabledString = isOn.toString()
        }

    class Deserializer : ResponseDeserializable<SESite> {
        fun deserializeArray(content: String): Array<SESite> {
            debugLog("SESITE", "DESERIALIZING SITES ARRAY")
            val list: ArrayList<SESite> = arrayListOf()

                // A site missing a field that parse reads inside its try gives null and is skipped.
                // Any other failure stops the loop, and the sites parsed before it are still
                // returned. A malformed array yields an empty result, not an exception.
                try {
                    val outerArray: JSONArray = JSONArray(content)
                    val outerArrayLength = outerArray.length()
                    for (i in 0 until outerArrayLength) {
                            // parse throws rather than returning null when "latitude" or
                            // "longitude" is missing, because it reads both outside its try. A
                            // non-object element makes this cast throw. Both cases are among the
                            // failures that end the loop.
                            val site = parse(outerArray.get(i) as JSONObject)
                            if (site != null) {
                                list.add(site)
                            }
                    }
                } catch (e: Exception) {
                    debugLog("SESITE", "GOT EXCEPTION: ${e.message}")
                    debugLog(TAG, "SITE EXCEPTION: ${e.message}$e" )
                }

            // The result holds the sites in array order and can be empty.
            return list.toTypedArray()
        }
    }

    companion object {
        val TAG = "JsonLoader"
        const val TABLE_NAME = "sites"

        /**
         * The raw text is turned into a JSONObject, then handed to the object overload, which does
         * all the field handling.
         */
        private fun parse(context: Context, content: String): SESite? {
            return try {
                parse(JSONObject(content))
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }

        fun parse(jsonObject: JSONObject): SESite? {
            // org.json's getString turns a numeric value into its text, so latitude may arrive
            // either as a JSON number or as a string.
            debugLog("SESITE", "LATITUDE AS STRING: ${jsonObject.getString("latitude")}")

            val lat = jsonObject.getString("latitude")
            val long = jsonObject.getString("longitude")

            // Text that is not a number falls back to 0.0. For example, "" gives 0.0. A site left
            // at (0.0, 0.0) is then treated by distanceFromLocation as having no position.
            val latDouble = lat.toDoubleOrNull() ?: 0.0
            val longDouble = long.toDoubleOrNull() ?: 0.0

            // The actual coordinates and radius are optional and stay nullable, separate from the
            // required latitude and longitude above.
            val actualLat = getOptionalDouble(
                    json = jsonObject,
                    name = "actualLatitude"
            )
            val actualLong = getOptionalDouble(
                    json = jsonObject,
                    name = "actualLongitude"
            )
            val actualRadius = getOptionalDouble(
                    json = jsonObject,
                    name = "actualRadius"
            )

            return try {

                val hoursList = arrayListOf<SiteHours>()

                // A missing "hours" object, or a day without openTime or closeTime, raises
                // JSONException, which is caught here. Days added before the failure are kept, and
                // the site still parses, possibly with no hours.
                try {
                    val hours = jsonObject.getJSONObject("hours")
                    val days = hours.keys()
                    while (days.hasNext()) {
                        val dayString: String = days.next()
                        // Each day key must map to an object that has both openTime and closeTime.
                        val openTime = hours.getJSONObject(dayString).getString("openTime")
                        val closeTime = hours.getJSONObject(dayString).getString("closeTime")
                        val siteHours = SiteHours(dayString, openTime, closeTime)
                        hoursList.add(siteHours)
                    }
                } catch (je: JSONException) {
                    debugLog(TAG, "NO HOURS PRESENT: $je")
                }

                // The flag arrives as text. An absent value becomes "", and only "true" gives
                // true.
                val allowManagerSharesString = getOptionalString(
                        json = jsonObject,
                        name = "allowManagerShares"
                ) ?: ""
                val allowManagerShares = allowManagerSharesString == "true"

                // Any required getString key that is absent throws JSONException, which the outer
                // catch turns into null. Some JSON names differ from the properties: "eula" fills
                // eulaUrl and "sitePreferredDateFormat" fills preferredDateFormat. The optional
                // fields fall back to the same defaults as the constructor.
                SESite(
                        uuid = jsonObject.getString("uuid"),
                        city = jsonObject.getString("city"),
                        closeTime = jsonObject.getString("closeTime"),
                        companyUUID = jsonObject.getString("companyUUID"),
                        country = jsonObject.getString("country"),
                        lastSyncDate = getOptionalString(jsonObject, "lastSyncDate"),
                        latitude = latDouble,
                        longitude = longDouble,
                        mainUrl = jsonObject.getString("mainUrl"),
                        moveOutFeatureEnabled = getOptionalBoolean(
                                jsonObject, "moveOutFeatureEnabled"
                        ) ?: true,
                        installerAccountsEnabled = getOptionalBoolean(
                                jsonObject, "installerAccountsEnabled"
                        ) ?: false,
                        name = jsonObject.getString("name"),
                        openTime = jsonObject.getString("openTime"),
                        paymentUrl = jsonObject.getString("paymentUrl"),
                        phone = jsonObject.getString("phone"),
                        postalCode = jsonObject.getString("postalCode"),
                        pms = jsonObject.getString("pms"),
                        state = jsonObject.getString("state"),
                        streetAddress = jsonObject.getString("streetAddress"),
                        suite = jsonObject.getString("suite"),
                        syncId = jsonObject.getString("syncId"),
                        siteHours = hoursList,
                        timeZone = jsonObject.getString("timeZone"),
                        eulaUrl = getOptionalString(jsonObject, "eula"),
                        notificationsEnabledString = jsonObject.getString("notifications_on"),
                        actualLatitude = actualLat,
                        actualLongitude = actualLong,
                        actualRadius = actualRadius,
                        allowManagerShares = allowManagerShares,
                        networkSSID = getOptionalString(jsonObject, "networkSSID"),
                        networkPassphrase = getOptionalString(jsonObject, "networkPassphrase"),
                        preferredDateFormat = getOptionalString(jsonObject, "sitePreferredDateFormat") ?: "MMM d, yyyy",
                        supportPhoneNumber = getOptionalString(jsonObject, "supportPhoneNumber")
                )
            } catch (e: JSONException) {
                // Returning null lets deserializeArray skip this site and carry on with the rest.
                debugLog(TAG, "ERROR PARSING SESITE: $e")
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Parts are joined with ", ", except that the postal code follows a single space. For example,
     * "12 Main St", suite "B", "Springfield", "IL", "62701" gives "12 Main St, B, Springfield, IL
     * 62701". A suite of "", "none" or " " is left out.
     */
    fun fullAddress(): String {
        var fullAddress = streetAddress
        if (suite != "" && suite != "none" && suite != " ") {
            fullAddress += ", $suite"
        }
        if (city != "") {
            fullAddress += ", $city"
        }
        if (state != "") {
            fullAddress += ", $state"
        }
        if (postalCode != "") {
            fullAddress += " $postalCode"
        }
        return fullAddress
    }

    /**
     * The result is the distance in metres, truncated to an Int, and only when it is at most
     * maxDistance; otherwise it is null. For example, 1500.7 m with a maxDistance of 2000 gives
     * 1500, while a maxDistance of 1000 gives null.
     */
    fun distanceFromLocation(location: Location, maxDistance: Int): Int? {
        return try {
            // One non-zero coordinate is enough to measure. Only a site at exactly (0.0, 0.0) is
            // skipped.
            if (longitude != 0.0 || latitude != 0.0) {
                val result = FloatArray(1)
                // distanceBetween writes the distance in metres into result[0], which is why the
                // array has one slot.
                Location.distanceBetween(
                        latitude,
                        longitude,
                        location.latitude,
                        location.longitude,
                        result
                )

                (result.first().toInt()).takeIf { it <= maxDistance }
            } else null
        } catch (exception: Exception) {
            // Any failure while measuring is reported the same way as being out of range, by
            // returning null.
            null
        }
    }

}
