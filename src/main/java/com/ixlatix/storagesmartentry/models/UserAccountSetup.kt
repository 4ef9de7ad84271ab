package com.ixlatix.storagesmartentry.models

import android.content.Context
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.PermissionHelper

/** A step of the account setup checklist; rawValue is the step's name on the server. */
enum class UserAccountSetup(val rawValue: String) {
    SetupNotifications("setup_notifications"),
    DownloadMap("download_map"),
    EnabledOneStep("enabled_one_step"),
    SharedUnit("shared_unit");

    fun displayValue(context: Context): String? = context.getString(when (this) {
        SetupNotifications -> R.string.setup_step_notifications
        DownloadMap -> R.string.setup_step_download_map
        EnabledOneStep -> R.string.setup_step_one_step
        SharedUnit -> R.string.setup_step_share_unit
    })

    companion object {
        fun fromRawValue(rawValue: String): UserAccountSetup? = values().firstOrNull { it.rawValue == rawValue }

        /** Tenants set up unlocking and sharing; staff set up notifications and site maps. */
        fun setupRequirements(context: Context): Iterable<UserAccountSetup> =
            if (PermissionHelper(context).isClient()) listOf(SetupNotifications, EnabledOneStep, SharedUnit)
            else listOf(SetupNotifications, DownloadMap)
    }
}
