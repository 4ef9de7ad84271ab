/*
 * Translates server keys for user types and permissions into enum names, and answers access
 * questions from what login stored in SharedPreferencesHelper. Permissions are kept as a list of
 * enum-name strings, so each check compares a constant's name against that list. Two preference
 * switches change the answers: demo mode makes the user count as a client, and simulated installer
 * mode grants InstallerAccount while turning off support-user status. Every check reads the
 * preferences afresh, so results follow the latest stored values without recreating the helper.
 */
package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import com.ixlatix.storagesmartentry.extensions.debugLog

class PermissionHelper(val context : Context) {
    companion object {
        /**
         * Unknown keys are logged and return UNHANDLED. That value names no UserType, so a lookup
         * by name finds nothing.
         */
        fun userTypeName(forServerKey : String) : String {
            return when (forServerKey) {
                "site_manager" -> UserType.SiteManager.name
                "company_manager" -> UserType.CompanyManager.name
                "technician" -> UserType.Technician.name
                "employee" -> UserType.Employee.name
                "client" -> UserType.Client.name
                else -> {debugLog(TAG, "Unhandled user type $forServerKey");  "UNHANDLED"}
            }
        }

        /**
         * Most enum names are the key in camel case, but not all: remote_open maps to
         * ForceHoldOpen. Any key not listed returns UNHANDLED.
         */
        fun permissionName(forServerKey : String) : String {
            return when (forServerKey) {
                "business_hours" -> PermissionHelper.Permission.BusinessHours.name
                "gate_access" -> PermissionHelper.Permission.GateAccess.name
                "view_site_locks" -> PermissionHelper.Permission.ViewSiteLocks.name
                "manage_users" -> PermissionHelper.Permission.ManageUsers.name
                "view_users" -> PermissionHelper.Permission.ViewUsers.name
                "manage_locks" -> PermissionHelper.Permission.ManageLocks.name
                "manage_locks_mac" -> PermissionHelper.Permission.ManageLocksMac.name
                "manage_fobs" -> PermissionHelper.Permission.ManageFobs.name
                "view_user_activity" -> PermissionHelper.Permission.ViewUserActivity.name
                "all_hours" -> PermissionHelper.Permission.AllHours.name
                "manage_employees" -> PermissionHelper.Permission.ManageEmployees.name
                "manage_site_managers" -> PermissionHelper.Permission.ManageSiteManagers.name
                "manage_permissions" -> PermissionHelper.Permission.ManagePermissions.name
                "view_locks" -> PermissionHelper.Permission.ViewLocks.name
                "search_all_sites" -> PermissionHelper.Permission.SearchAllSites.name
                "manage_units" -> PermissionHelper.Permission.ManageUnits.name
                "delete_units" -> PermissionHelper.Permission.DeleteUnits.name
                "delete_locks" -> PermissionHelper.Permission.DeleteLocks.name
                "view_rental_chart" -> PermissionHelper.Permission.ViewRentalChart.name
                "open_manager_shares" -> PermissionHelper.Permission.OpenManagerShares.name
                "manage_gateways" -> PermissionHelper.Permission.ManageGateways.name
                "support_view_gateways" -> PermissionHelper.Permission.SupportViewGateways.name
                "access_beta_firmware" -> PermissionHelper.Permission.AccessBetaFirmware.name
                "receive_site_notifications" -> PermissionHelper.Permission.ReceiveSiteNotifications.name
                "support_view_all_companies" -> PermissionHelper.Permission.SupportViewAllCompanies.name
                "sync_sites" -> PermissionHelper.Permission.SyncSites.name
                "view_installer_tools" -> PermissionHelper.Permission.ViewInstallerTools.name
                "fob_remove_user" -> PermissionHelper.Permission.FobRemoveUser.name
                "installer_account" -> PermissionHelper.Permission.InstallerAccount.name
                "support_get_access_codes" -> PermissionHelper.Permission.SupportGetAccessCodes.name
                "support_manage_locks_mac" -> PermissionHelper.Permission.SupportManageLocksMac.name
                "permission_edit_hubspot_tickets" -> PermissionHelper.Permission.EditHubspotTickets.name
                "permission_view_hubspot_tickets" -> PermissionHelper.Permission.ViewHubspotTickets.name
                "support_manual_audit_fix" -> PermissionHelper.Permission.SupportManualAuditFix.name
                "live_chat" -> PermissionHelper.Permission.LiveChat.name
                "access_emergency_unlock" -> PermissionHelper.Permission.AccessEmergencyUnlock.name
                "access_override_unlock" -> PermissionHelper.Permission.AccessOverrideUnlock.name
                "view_notes" -> PermissionHelper.Permission.ViewNotes.name
                "manage_notes" -> PermissionHelper.Permission.ManageNotes.name
                "view_site_maps" -> PermissionHelper.Permission.ViewSiteMaps.name
                "manage_access_codes" -> PermissionHelper.Permission.ManageAccessCodes.name
                "view_unit_install_checklist" -> PermissionHelper.Permission.ViewUnitInstallChecklist.name
                "view_zones" -> PermissionHelper.Permission.ViewZones.name
                "manage_service_users" -> PermissionHelper.Permission.ManageServiceUsers.name
                "remote_open" -> PermissionHelper.Permission.ForceHoldOpen.name
                else -> "UNHANDLED"
            }
        }

        val TAG: String = PermissionHelper::class.java.simpleName
    }

    enum class UserType {
        Client,
        Employee,
        SiteManager,
        CompanyManager,
        Technician
    }

    /**
     * Constant names are what gets stored and compared. Renaming one makes permissions stored
     * under the old name stop matching until login writes the list again.
     */
    enum class Permission {
        BusinessHours,
        GateAccess,
        ViewSiteLocks,
        ManageUsers,
        ViewUsers,
        ManageLocks,
        ManageLocksMac,
        ManageFobs,
        ViewUserActivity,
        AllHours,
        ManageEmployees,
        ManageSiteManagers,
        ManagePermissions,
        ViewLocks,
        SearchAllSites,
        ManageUnits,
        DeleteUnits,
        DeleteLocks,
        ViewRentalChart,

        OpenManagerShares,

        ManageGateways,

        SupportViewGateways,
        AccessBetaFirmware,
        ReceiveSiteNotifications,
        SupportViewAllCompanies,
        SyncSites,
        ViewInstallerTools,
        FobRemoveUser,

        InstallerAccount,

        SupportGetAccessCodes,
        SupportManageLocksMac,
        EditHubspotTickets,
        ViewHubspotTickets,
        SupportManualAuditFix,
        LiveChat,
        AccessOverrideUnlock,
        AccessEmergencyUnlock,

        ViewNotes,
        ManageNotes,
        ViewSiteMaps,
        ManageAccessCodes,
        ViewUnitInstallChecklist,

        ViewZones,

        ManageServiceUsers,
        ForceHoldOpen,
    }

    /**
     * Demo mode takes priority over the stored type, so a demo session is always treated as a
     * client.
     */
    fun isClient() : Boolean {
        if (SharedPreferencesHelper(context).demoMode) return true
        return (SharedPreferencesHelper(context).userType == UserType.Client)
    }

    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the isClient()
     * function, which would otherwise have the same signature.
     */
    val isClient: Boolean
        @JvmName("isClientProperty") get() = isClient()

    /**
     * Simulated installer mode forces false. Otherwise, any one of the four support permissions is
     * enough.
     */
    fun isSupportUser() : Boolean {
        val shouldKeepProdConfig = SharedPreferencesHelper(context).simulatedInstallerMode
        if(shouldKeepProdConfig) return false

        return (has(Permission.SupportViewGateways) || has(Permission.SupportManualAuditFix) || has(Permission.SupportGetAccessCodes) || has(Permission.SupportManageLocksMac))
    }

    /**
     * Requires both the InstallerAccount permission, which simulated installer mode also grants,
     * and the NewInstallerView feature flag.
     */
    fun installerModeEnabled(): Boolean {
        return has(Permission.InstallerAccount) && FeatureFlagHelper(context).has(FeatureFlagHelper.Feature.NewInstallerView)
    }

    fun getUserType() : PermissionHelper.UserType? {
        return SharedPreferencesHelper(context).userType
    }

    fun has(permission : Permission) : Boolean {
        // The simulated installer override applies only to InstallerAccount; every other
        // permission comes from the stored list.
        if(permission == Permission.InstallerAccount && SharedPreferencesHelper(context).simulatedInstallerMode) {
            return true
        }
        return SharedPreferencesHelper(context).permissions.contains(permission.name)
    }

    /**
     * Takes a server key such as view_locks, maps it to its enum name and checks the stored list.
     * Unlike the enum overload, it skips the simulated installer override.
     */
    fun has(permission : String) : Boolean {
        val name = permissionName(permission)
        return SharedPreferencesHelper(context).permissions.contains(name)
    }

    /**
     * Stops at the first granted permission; an empty list returns false.
     */
    fun hasOneOf(permissions : List<Permission> ) : Boolean {
        permissions.forEach {
            if (has(it)) return true
        }
        return false
    }

    /**
     * Stops at the first missing permission; an empty list returns true.
     */
    fun has(permissions : List<Permission> ) : Boolean {
        permissions.forEach {
            if (!has(it)) {
                return false
            }
        }

        return true
    }

    /**
     * Only installer accounts get site selection, and not when the lowercased email contains
     * either of two fixed substrings. For example, an installer whose email contains neither gets
     * true, while a non-installer always gets false.
     */
    fun shouldShowInstallerSiteSelection() : Boolean {
        if (has(Permission.InstallerAccount)) {
            val email = SharedPreferencesHelper(context).userEmail.lowercase()
            val isNoke = (email.contains("noke") || email.contains("janus"))

            if (isNoke) {
                return false
            }
            return true
        }
        return false
    }
}
