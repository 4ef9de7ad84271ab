package com.ixlatix.storagesmartentry.ui.units

import android.view.View
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.views.ClientUnitCell

/**
 * Sets a lock row's buttons for the unit it belongs to. All buttons hide in picker mode. On a
 * rented unit an employee keeps Unlock only when the tenant shares it with managers, the unit is
 * their own, or they are an installer at a site that allows installer accounts.
 */
internal class BindDataSiteCallback(private val cell: ClientUnitCell, private val activity: UnitLocksActivity) : (SESite) -> Unit {

    override fun invoke(site: SESite) {
        val permissions = PermissionHelper(activity)
        val canUnlock = permissions.isClient() || activity.rentalState != RentalState.Rented.ordinal ||
                (activity.sharedWithManager && permissions.has(PermissionHelper.Permission.OpenManagerShares)) ||
                activity.unitUserUUID == SharedPreferencesHelper(activity).userUUID ||
                (site.installerAccountsEnabled && permissions.has(PermissionHelper.Permission.InstallerAccount))
        activity.runOnUiThread {
            cell.button.visibility = if (canUnlock && !activity.hideButtons) View.VISIBLE else View.GONE
            if (activity.hideButtons) cell.locateButton.visibility = View.GONE
        }
    }
}
