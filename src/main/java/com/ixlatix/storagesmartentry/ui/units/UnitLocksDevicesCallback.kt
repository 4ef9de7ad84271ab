package com.ixlatix.storagesmartentry.ui.units

import androidx.lifecycle.LiveData
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice

/**
 * Receives the unit's device LiveData and feeds it to the screen's DevicesObserver for as long as
 * the screen lives.
 */
internal class UnitLocksDevicesCallback(private val activity: UnitLocksActivity) : (LiveData<List<PersistedNokeDevice>?>?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(devices: LiveData<List<PersistedNokeDevice>?>?) {
        (devices as LiveData<List<PersistedNokeDevice>>?)?.observe(activity, activity.DevicesObserver())
    }
}
