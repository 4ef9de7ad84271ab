/*
 * Scans for every nearby device while the screen is visible and reacts to the first fob it finds.
 * It stops scanning, asks the server for the user that owns the fob's MAC address, and shows that
 * user's name and phone number. A failed lookup shows an error, and scanning restarts once that
 * error is dismissed.
 */
package com.ixlatix.storagesmartentry.ui.fobs

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.extensions.errorDialog

/** Scans for a fob being squeezed and shows its owner (ApiClient.getUser by MAC). */
class FobLookupScannerActivity : AppCompatActivity(), NokeDeviceController.DeviceControllerDelegate {

    private lateinit var resultText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fob_lookup_scanner)
        resultText = findViewById(R.id.result_text)
    }

    /**
     * onStart and onStop are paired: the delegate is set and scanning starts here, and both are
     * undone in onStop, so no callbacks arrive while the screen is hidden.
     */
    override fun onStart() {
        super.onStart()
        NokeDeviceController.getInstance(this).setDelegate(this)
        NokeDeviceController.getInstance(this).startScanningForAllDevices()
    }

    override fun onStop() {
        super.onStop()
        NokeDeviceController.getInstance(this).stopScanning(this)
        NokeDeviceController.getInstance(this).setDelegate(null)
    }

    /**
     * Devices other than fobs are ignored. Scanning stops before the lookup, so only one fob is
     * looked up at a time; after a successful lookup, scanning stays off until the screen starts
     * again.
     */
    override fun didDiscover(noke: NokeDevice, type: DeviceType) {
        if (type != DeviceType.Fob) return
        NokeDeviceController.getInstance(this).stopScanning(this)
        ApiClient(this).getUser(noke.mac) { user, error ->
            if (user != null) {
                resultText.text = getString(R.string.fob_owner) + "\n" + user.optString("firstName") + " " +
                    user.optString("lastName") + "\n" + user.optString("phone")
            } else {
                errorDialog(error) { NokeDeviceController.getInstance(this).startScanningForAllDevices() }
            }
        }
    }

    /**
     * The controller's other callbacks are not needed here.
     */
    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {}
    override fun didConnect(noke: NokeDevice) {}
    override fun didDisconnect(noke: NokeDevice) {}
    override fun didUnlock(noke: NokeDevice) {}
    override fun didDismissError() {}
}
