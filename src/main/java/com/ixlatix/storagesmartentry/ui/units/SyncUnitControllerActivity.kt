/*
 * Syncs one stored device, passed as the parcelable "device" extra, through the shared
 * NokeDeviceController. Each time the screen resumes, it makes itself the controller's delegate
 * and error delegate and starts scanning. The Sync button hands the device to clickSync. When the
 * controller reports an unlock whose MAC matches this device, the instructions show the
 * sync-complete text and the user's locks are requested from the server again. Error callbacks map
 * onto this activity's dialog helpers, and the other discovery and connection events are ignored.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.locationAccessRequiredDialog
import com.ixlatix.storagesmartentry.models.SEError

/** Syncs a unit controller (extra "device") over Bluetooth with the setup the server holds for it. */
class SyncUnitControllerActivity : AppCompatActivity(), NokeDeviceController.DeviceControllerDelegate,
    NokeDeviceController.DeviceErrorDelegate {

    private lateinit var device: PersistedNokeDevice
    private lateinit var instructions: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_unit_controller)
        // The screen cannot work without a device, so a missing extra throws here.
        device = intent.getParcelableExtra("device")!!
        instructions = findViewById(R.id.instructions_tv)
        findViewById<TextView>(R.id.sync_button).setOnClickListener {
            NokeDeviceController.getInstance(this).clickSync(device, this)
        }
    }

    override fun onResume() {
        super.onResume()
        val controller = NokeDeviceController.getInstance(this)
        // getInstance returns one shared controller, so whichever screen resumed last receives its
        // callbacks.
        controller.delegate = this
        controller.setErrorDelegate(this)
        controller.startScanning()
    }

    /** The controller answered the sync commands: the server's sync flag is read back. */
    override fun didUnlock(noke: NokeDevice) {
        // Unlock reports from other locks in range are ignored.
        if (noke.mac != device.mac) return
        instructions.setText(R.string.sync_complete)
        ApiClient(this).getLocksByUser()
    }

    override fun didDiscover(noke: NokeDevice, type: DeviceType) {}
    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {}
    override fun didConnect(noke: NokeDevice) {}
    override fun didDisconnect(noke: NokeDevice) {}
    override fun didDismissError() {}
    override fun showBluetoothErrorDialog(mac: String) = checkLockNoBluetooth(mac)
    override fun showErrorDialog(message: String) = basicDialog(getString(R.string.error), message)
    override fun showErrorDialog(error: SEError) = errorDialog(error)
    override fun locationAccessNotGranted() = locationAccessRequiredDialog()
}
