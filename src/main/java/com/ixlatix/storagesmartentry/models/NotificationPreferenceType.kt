/*
 * Lists the notification categories and the string each one is keyed by in JSON, with a lookup
 * from that string back to the constant and a localized display name for each. fromRawValue
 * searches allValues, not the enum's built-in values, so that list has to be kept complete by
 * hand.
 */
package com.ixlatix.storagesmartentry.models

import android.content.Context
import com.ixlatix.storagesmartentry.R

enum class NotificationPreferenceType(val rawValue: String) {
    EntryNotifications("entryNotifications"),
    ManualNotifications("manualNotifications"),
    MotionNotifications("motionNotifications"),
    OtherNotifications("otherNotifications"),
    RepoNotifications("repoNotifications"),
    UnitNotifications("unitNotifications"),
    GatewayOfflineNotifications("gatewayOffline"),
    UnitOfflineNotifications("unitOffline"),
    LowBatteryNotifications("lowBattery"),
    TemperatureNotifications("temperature"),
    TargetedNotifications("targettedNotifications");

    /**
     * Exhaustive when over this, so adding a constant forces a new display branch here before the
     * code compiles.
     */
    fun displayValue(context: Context): String? {
        return when (this) {
            MotionNotifications -> context.getString(R.string.motion_notifications)
            EntryNotifications -> context.getString(R.string.entry_notifications)
            UnitNotifications -> context.getString(R.string.unit_notifications)
            RepoNotifications -> context.getString(R.string.repo_notifications)
            ManualNotifications -> context.getString(R.string.manual_notifications)
            UnitOfflineNotifications -> context.getString(R.string.unit_offline_notifications)
            GatewayOfflineNotifications -> context.getString(R.string.gateway_offline_notifications)
            LowBatteryNotifications -> context.getString(R.string.low_battery_notifications)
            OtherNotifications -> context.getString(R.string.other_notifications)
            TemperatureNotifications -> context.getString(R.string.temperature_notifications)
            TargetedNotifications -> context.getString(R.string.targeted_notifications)
        }
    }

    companion object {
        /**
         * The custom getter builds a new list on every read, in declaration order; a constant left
         * out of it can never be returned by fromRawValue.
         */
        private val allValues: List<NotificationPreferenceType>
            get() = listOf(
                EntryNotifications,
                ManualNotifications,
                MotionNotifications,
                OtherNotifications,
                RepoNotifications,
                UnitNotifications,
                GatewayOfflineNotifications,
                UnitOfflineNotifications,
                LowBatteryNotifications,
                TemperatureNotifications,
                TargetedNotifications
            )

        fun fromRawValue(rawValue: String): NotificationPreferenceType? {
            // Exact, case-sensitive match on rawValue: "lowBattery" gives LowBatteryNotifications,
            // while "LowBattery" gives null. The raw values are all distinct, so at most one
            // constant matches.
            return allValues.firstOrNull { it.rawValue == rawValue }
        }
    }
}
