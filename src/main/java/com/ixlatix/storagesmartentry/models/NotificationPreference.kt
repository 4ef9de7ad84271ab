/*
 * Models one notification category with on/off flags for SMS, email and push, and converts it to
 * and from JSON. toJson writes the same keys that the object parse reads, and type.rawValue maps
 * back through fromRawValue, so parsing the output of toJson gives back the same type and flags.
 * The string parse only wraps the object parse. The object parse returns null whenever the type
 * string is missing or unknown. tooltip maps each type to a localized help text.
 */
package com.ixlatix.storagesmartentry.models

import android.content.Context
import com.google.gson.JsonSyntaxException
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.getOptionalBoolean
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import org.json.JSONException
import org.json.JSONObject

class NotificationPreference(
    var type: NotificationPreferenceType,
    var smsEnabled: Boolean,
    var emailEnabled: Boolean,
    var pushEnabled: Boolean
) {

    /**
     * True when at least one delivery channel is on; all three off means the category is off.
     */
    fun enabled(): Boolean {
        return smsEnabled || emailEnabled || pushEnabled
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // These key names must stay in step with the ones parse reads, or saved preferences will
        // no longer round-trip.
        val jsonObj = JSONObject()
        jsonObj.put("notificationsType", type.rawValue)
        jsonObj.put("notificationsSMS", smsEnabled)
        jsonObj.put("notificationsEmails", emailEnabled)
        jsonObj.put("notificationsPush", pushEnabled)
        return jsonObj
    }

    fun tooltip(context: Context): String {
        // The when is exhaustive over the enum and used as a value, so a new preference type will
        // not compile until it gets a tooltip branch here.
        return when (type) {
            NotificationPreferenceType.EntryNotifications -> context.getString(R.string.entry_notifications_tooltip)
            NotificationPreferenceType.ManualNotifications -> context.getString(R.string.manual_notifications_tooltip)
            NotificationPreferenceType.MotionNotifications -> context.getString(R.string.motion_notifications_tooltip)
            NotificationPreferenceType.OtherNotifications -> context.getString(R.string.other_notifications_tooltip)
            NotificationPreferenceType.RepoNotifications -> context.getString(R.string.repo_notifications_tooltip)
            NotificationPreferenceType.UnitNotifications -> context.getString(R.string.unit_notifications_tooltip)
            NotificationPreferenceType.GatewayOfflineNotifications -> context.getString(R.string.gateway_offline_notifications_tooltip)
            NotificationPreferenceType.UnitOfflineNotifications -> context.getString(R.string.unit_offline_notifications_tooltip)
            NotificationPreferenceType.LowBatteryNotifications -> context.getString(R.string.low_battery_notifications_tooltip)
            NotificationPreferenceType.TemperatureNotifications -> context.getString(R.string.temperature_notifications_tooltip)
            NotificationPreferenceType.TargetedNotifications -> context.getString(R.string.targeted_notifications_tooltip)
        }
    }

    companion object {

        fun parse(jsonObject: JSONObject): NotificationPreference? {
            return try {
                // No raw value is empty, so a missing type key ends in null, as does any
                // unrecognized type; missing channel flags default to false.
                NotificationPreferenceType.fromRawValue(jsonObject.getOptionalString("notificationsType") ?: "")
                        ?.let { type ->
                            NotificationPreference(
                                type,
                                jsonObject.getOptionalBoolean("notificationsSMS") ?: false,
                                jsonObject.getOptionalBoolean("notificationsEmails") ?: false,
                                jsonObject.getOptionalBoolean("notificationsPush") ?: false
                            )
                        }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }

        @Throws(JSONException::class)
        fun parse(content: String): NotificationPreference? {
            return try {
                // Malformed text makes the JSONObject constructor throw JSONException, which is
                // not caught here and reaches the caller as the annotation declares.
                parse(JSONObject(content))
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }
    }
}
