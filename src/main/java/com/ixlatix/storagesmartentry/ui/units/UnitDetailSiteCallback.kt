/*
 * Appends a checkout row to the unit detail rows only when the stored user UUID equals the unit's
 * userUUID and the given site has moveOutFeatureEnabled. If either check fails, rows stays
 * unchanged.
 */
package com.ixlatix.storagesmartentry.ui.units

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.DetailObject

internal class UnitDetailSiteCallback(private val activity : UnitDetailActivity): (SESite) -> Unit {

    override fun invoke(site: SESite) {
        val ownerUUID = activity.unit.userUUID
        val userId = SharedPreferencesHelper(activity).userUUID
        if (ownerUUID == userId) {
            if (site.moveOutFeatureEnabled) {
                activity.rows.add(DetailObject(activity.getString(R.string.checkout), false, ""))
            }
        }
    }

}
