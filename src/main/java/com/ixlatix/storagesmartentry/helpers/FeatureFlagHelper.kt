package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import android.util.Log

class FeatureFlagHelper(val context: Context) {

    companion object {
        val TAG: String = "FeatureFlagHelper"

        /**
         * String representation of a featureFlag is associated with the enum below
         */
        fun featureName(forServerKey: String): String {
            return when (forServerKey) {
                "one_step_unlock" -> Feature.OneStepUnlock.name
                "unlock_notification" -> Feature.UnlockNotification.name
                "new_installer_view" -> Feature.NewInstallerView.name
                "wake_on_motion" -> Feature.WakeOnMotion.name
                "temperature_notifications" -> Feature.TemperatureNotifications.name
                "geofence_remote_unlock" -> Feature.GeofenceRemoteUnlock.name
                "ess_app_transition" -> Feature.EssAppTransition.name
                "support_chat" -> Feature.SupportChat.name
                "grace_period" -> Feature.GracePeriod.name
                "employees_share_units" -> Feature.EmployeesShareUnits.name
                "view_hubspot_tickets" -> Feature.ViewHubspotTickets.name
                "site_map_app" -> Feature.SiteMap.name
                "tenant_locate" -> "TenantLocate"
                "bluetooth_location_tracking" -> Feature.BluetoothLocationTracking.name
                "request_unit_access" -> Feature.RequestUnitAccess.name
                "unlock_override" -> Feature.UnlockOverride.name
                "auto_connect_wifi" -> Feature.AutoConnectWifi.name
                "tenant_remote_unlocking" -> Feature.TenantRemoteUnlock.name
                else -> {
                    Log.d(TAG, "Unhandled featureFlag $forServerKey")
                    return "UNHANDLED"
                }
            }
        }
    }

    /**
     * These are the featureFlag values
     */
    enum class Feature {
        /**
         * Stored flags are compared against these names, not the server keys, so renaming an entry
         * without updating featureName breaks lookups. NotificationSettings has no server key
         * mapped to it.
         */
        OneStepUnlock,
        UnlockNotification,
        NotificationSettings,
        WakeOnMotion,
        TemperatureNotifications,
        EssAppTransition,
        SupportChat,
        ViewHubspotTickets,
        NewInstallerView,
        BluetoothLocationTracking,
        RequestUnitAccess,
        UnlockOverride,
        GeofenceRemoteUnlock,
        AutoConnectWifi,
        SiteMap,
        EmployeesShareUnits,
        TenantRemoteUnlock,
        GracePeriod,
    }

    /**
     * Checks if a particular feature is present
     *
     * @param feature the feature we are looking for
     * @return true if we find it, otherwise false
     */
    fun has(feature: Feature): Boolean {
        // In the CustomDev environment GracePeriod always reports true, whatever flags are stored.
        return if (SharedPreferencesHelper(context
            ).getEnvironment() == Environment.CustomDev && feature == Feature.GracePeriod
        ) {
            true
        }
        else {
            SharedPreferencesHelper(context
            ).getFeatureFlags().contains(feature.name)
        }
    }

    /**
     * Checks if a particular server feature is present
     *
     * @param feature String representation of a feature flag
     * @return true if we find it, otherwise false
     */
    fun has(feature: String): Boolean {
        // This overload does not apply the CustomDev GracePeriod override.
        val name = featureName(feature)
        return SharedPreferencesHelper(context).getFeatureFlags().contains(name)
    }
}
