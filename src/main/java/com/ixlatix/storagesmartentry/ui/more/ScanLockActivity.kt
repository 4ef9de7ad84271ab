/*
 * Drives a scan through the shared device controller while the screen is visible and keeps a
 * sorted list of what the scan reports. onResume registers this activity as the controller's
 * delegate and error delegate and starts scanning; onPause stops the scan. didDiscover filters,
 * deduplicates and re-sorts the list, and the adapter is handed a copy. A tap starts setup for a
 * device not yet added and waits on ADD_DEVICE. Only an OK from that setup is forwarded to this
 * screen's caller before closing.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.locationAccessRequiredDialog
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.units.AddLockActivity
import com.ixlatix.storagesmartentry.ui.units.SetupKeypadActivity

/**
 * The locks and keypads nearby, strongest signal first (mode Scan: all of them, those already added
 * greyed; mode Add: only new ones). A new device opens AddLockActivity, a keypad ("4K") SetupKeypadActivity,
 * with this screen's extras (unitName, deviceCount, deviceToRemove, bulkUpload, fromHome) passed on;
 * what they return (RESULT_OK) is returned to this screen's caller.
 */
class ScanLockActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<NokeDevice>,
    NokeDeviceController.DeviceControllerDelegate, NokeDeviceController.DeviceErrorDelegate {

    enum class ScanType { Scan, Add }

    /**
     * Read from the "mode" extra by enum name. An absent extra means Scan, and a name that matches
     * no constant makes valueOf throw.
     */
    private lateinit var mode: ScanType
    private lateinit var adapter: RecyclerViewAdapter<NokeDevice>
    /**
     * The working list; the adapter is only ever given copies of it.
     */
    private val devices = mutableListOf<NokeDevice>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_lock)
        mode = ScanType.valueOf(intent.getStringExtra("mode") ?: ScanType.Scan.name)
        // Starts from an empty copy; didDiscover supplies the later lists.
        adapter = RecyclerViewAdapter(devices.toList(), this, R.layout.scan_device_cell)
        findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // The controller is a shared instance, so this screen takes over its delegates each time
        // it resumes, for example after returning from a setup screen.
        val controller = NokeDeviceController.getInstance(this)
        controller.delegate = this
        controller.setErrorDelegate(this)
        // Started after the delegates are set, so the first discoveries already reach didDiscover.
        controller.startScanningForAllDevices()
    }

    override fun onPause() {
        super.onPause()
        // Only scanning stops; the delegates stay set.
        NokeDeviceController.getInstance(this).stopScanningForAllDevices()
    }

    override fun didDiscover(noke: NokeDevice, type: DeviceType) {
        // Fobs never appear, and in Add mode devices that are already added are dropped too.
        if (type == DeviceType.Fob || (mode == ScanType.Add && noke.isAdded)) return
        // A device already listed, judged by NokeDevice equality, is not added again, so repeated
        // reports don't duplicate rows.
        if (noke !in devices) devices.add(noke)
        // Re-sorted on every report with the highest rssi first, so -40 is listed above -70.
        devices.sortByDescending { it.rssi }
        adapter.setItems(devices.toList())
    }

    override fun onItemClick(item: NokeDevice, position: Int?) {
        // Added devices appear in Scan mode but do nothing when tapped.
        if (item.isAdded) return
        // Devices advertise "<hardware>-<firmware>" versions
        val hwVersion = item.version.substringBefore('-')
        // Only the part before the first dash is compared, and a version with no dash is taken
        // whole. For example, "4K-1.2" opens keypad setup, while any other prefix opens lock
        // setup.
        val next = if (hwVersion == "4K") {
            Intent(this, SetupKeypadActivity::class.java).putExtra("serial", item.name).putExtra("hwVersion", hwVersion)
        } else {
            // Lock setup receives all of this screen's extras plus "type" set to the hardware
            // part; keypad setup receives only serial and hwVersion.
            Intent(this, AddLockActivity::class.java).putExtras(intent).putExtra("type", hwVersion)
        }
        // A caller waiting for a result gets the device made at once instead of queued.
        startActivityForResult(next.putExtra("mac", item.mac).putExtra("setResult", callingActivity != null), ADD_DEVICE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, a cancel included, keeps this screen open for another pick.
        if (requestCode == ADD_DEVICE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    /**
     * The remaining delegate callbacks need no action here; the error callbacks below show the
     * matching dialogs.
     */
    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {}
    override fun didConnect(noke: NokeDevice) {}
    override fun didDisconnect(noke: NokeDevice) {}
    override fun didUnlock(noke: NokeDevice) {}
    override fun didDismissError() {}
    override fun showBluetoothErrorDialog(mac: String) = checkLockNoBluetooth(mac)
    override fun showErrorDialog(message: String) = basicDialog(getString(R.string.error), message)
    override fun showErrorDialog(error: SEError) = errorDialog(error)
    override fun locationAccessNotGranted() = locationAccessRequiredDialog()

    companion object {
        // Request code for both setup screens, checked in onActivityResult.
        const val ADD_DEVICE = 1
    }
}
