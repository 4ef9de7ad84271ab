package com.ixlatix.storagesmartentry.services

import android.app.Activity
import com.ixlatix.storagesmartentry.ui.firmware.UpdateFirmwareActivity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * Runs Nordic's firmware update (DFU) for UpdateFirmwareActivity; its notification leads back there.
 */
class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = UpdateFirmwareActivity::class.java
}
