package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import android.graphics.Color
import android.view.View
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapStatusType

/** A unit row as employees see it. */
class ManagerUnitViewModel(private val unit: SEUnitandDevices, private val context: Context) {

    /** The site map's rental-state colour. */
    val iconBackgroundColor: Int
        get() = Color.parseColor(unit.fillColor(SiteMapStatusType.RentalState, context))

    val detail: String
        get() = unit.unit.rentalState.name

    val size: String
        get() = unit.unit.size

    val price: String
        get() = unit.unit.price

    /** Shown when the unit's lock cannot be reached through its gateway. */
    val offlineString: String
        get() = if (unit.getFirstDevice(context)?.gwDelinquent == 1) context.getString(R.string.lock_offline) else ""

    val syncVisibility: Int
        get() = if (unit.devices.any { it.device.needsSync() }) View.VISIBLE else View.GONE
}
