/*
 * Runs a firmware update for either a lock passed in the launch intent or a fob taken from
 * ScanFobActivity. For a lock, the stored record is looked up by MAC and watched through LiveData,
 * and the app connects once it shows as Discovered; for a fob, scanning reports it through
 * didDiscover. The controller then calls selectImage, the user picks an image in a dialog, and
 * onItemClick requests its download. firmwareUpdateReady stores the file and scans for firmware
 * devices, and nokeReadyForFirmwareUpdate starts the Nordic DFU service, whose callbacks drive the
 * progress UI. The connectionStarted and updateStarted flags stop repeated connects and stop the
 * UI from being reset once the update is under way.
 */
package com.ixlatix.storagesmartentry.ui.firmware

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.services.DfuService
import com.ixlatix.storagesmartentry.ui.fobs.ScanFobActivity
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import org.json.JSONObject
import java.io.File

class UpdateFirmwareActivity: AppCompatActivity(), NokeDeviceController.FirmwareUpdateDelegate,
    OnRecyclerViewItemClickListener<JSONObject>,
    NokeDeviceController.DeviceControllerDelegate {

    /**
     * Shared by both connectToDevice overloads, so only the first Discovered event for a lock or a
     * fob opens a connection.
     */
    private var connectionStarted = false
    /**
     * Once true, updateUI and didDiscover ignore further state changes, so reconnects during the
     * update cannot overwrite the instructions.
     */
    private var updateStarted = false
    private lateinit var progressTextView: TextView
    private lateinit var instructionTextView: TextView
    private lateinit var progressBar: ProgressBar
    var device: PersistedNokeDevice? = null
    private lateinit var dialog: AlertDialog
    private var macAddress = ""
    private lateinit var actionButton: TextView
    /**
     * Set by selectImage and read by onItemClick. That order holds because the only click source
     * is the dialog that selectImage builds.
     */
    private lateinit var savedNoke: NokeDevice
    private lateinit var savedCommands: ArrayList<String>
    private var firmwareFile: File? = null
    private var adapter: RecyclerViewAdapter<JSONObject>?= null
    private var fob: NokeDevice? = null
    private var fwVersionName: String? = null
    /**
     * Kept as a single instance so that onDestroy unregisters the same object that onCreate
     * registered.
     */
    private val progressListener = ProgressListener()
    companion object {
        val TAG: String = UpdateFirmwareActivity::class.java.simpleName
        // Matched in onRequestPermissionsResult to recognise the answer to
        // requestForegroundServicePermission.
        const val FOREGROUND_SERVICE_REQUEST_CODE = 1001
    }

    override fun onBackPressed() {
        // Leaves the controller in its normal scanning mode before the screen closes.
        // finishActivity does the same.
        NokeDeviceController.getInstance(this).stopScanningForFirmwareDevices()
        NokeDeviceController.getInstance(this).startScanning()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_firmware)
        setViews()
        intent?.let {
            // The "device" extra selects the lock path. Without it, the fob path uses the device
            // held statically by ScanFobActivity.
            if(it.hasExtra("device")){
                device = it.getParcelableExtra("device")
                // Shows the right instruction at once from the parcelled state, before the stored
                // record is loaded.
                device?.let { device -> updateUI(device) }
                device?.mac?.let { mac ->
                    if(isPermissionGranted()) {
                        fetchDevice(mac)
                    }else{
                        requestForegroundServicePermission()
                    }
                }
            }else{
                fob = ScanFobActivity.selectedDevice
                instructionTextView.text = getString(R.string.wake_fob)
                debugLog("FOBFW","GOT FOB FROM COMPANION OBJECT: $fob")
                NokeDeviceController.getInstance(this).delegate = this
                // Fob discoveries arrive through didDiscover because this activity was just set as
                // the controller delegate.
                NokeDeviceController.getInstance(this).startScanning(200)
            }
        }
        // One listener handles every DFU callback. Progress, completion and errors all go to the
        // UI through runOnUiThread. It is unregistered in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener)
    }

    override fun onDestroy() {
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == FOREGROUND_SERVICE_REQUEST_CODE) {
            // On a denial or an empty result nothing is fetched, so the screen keeps showing the
            // instruction set by updateUI.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                device?.let { device ->
                    device.mac?.let { mac ->
                        fetchDevice(mac)
                    }
                }
            }
        }
    }

    private fun setViews() {
        progressTextView = findViewById(R.id.progress_tv)
        progressBar = findViewById(R.id.progress_bar)
        instructionTextView = findViewById(R.id.instructions_tv)
        actionButton = findViewById(R.id.action_button)
        actionButton.background.setColorFilter(getMainColor(this), PorterDuff.Mode.SRC_ATOP)
        actionButton.visibility = View.INVISIBLE
    }

    /**
     * Logs the extras of every broadcast it receives, under the activity tag.
     */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
           intent?.let {
               debugLog(TAG, "${it.extras}")
           }
        }
    }

    private fun setDebugReceiver(){
        val intentFilter = IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG")
        LocalBroadcastManager.getInstance(this).registerReceiver(Receiver(), intentFilter)
    }

    /**
     * Loads the stored record for the MAC. If the lookup returns null, nothing further happens. A
     * found record updates the UI and is then watched by its uuid for later state changes.
     */
    private fun fetchDevice(mac: String) {
        debugLog(TAG, "Fetching Device")
        DatabaseHelper(this).deviceByMac(mac){ device ->
            device?.let {
                updateUI(device)
                device.uuid?.let { uuid ->
                    observeDevice(uuid)
                }
            }
        }
    }

    /**
     * A Disconnected state asks the user to wake the lock, and a Discovered state starts the
     * connection. Other states leave the text unchanged. The view work runs on the UI thread
     * because this is also called from the database callback.
     */
    private fun updateUI(device: PersistedNokeDevice) {
        if(updateStarted){return}
        runOnUiThread {
            if (device.connectionState == ConnectionState.Disconnected) {
                instructionTextView.text = getString(R.string.wake_lock)
            }else if(device.connectionState == ConnectionState.Discovered) {
                connectToDevice(device)
                instructionTextView.text = getString(R.string.downloading_firmware_update)
            }
        }
    }

    /**
     * Keeps the device field pointing at the latest record, so finishActivity reports against the
     * current uuid.
     */
    private inner class DeviceObserver: Observer<PersistedNokeDevice?> {
        override fun onChanged(observedDevice: PersistedNokeDevice?) {
            observedDevice?.let {device ->
                this@UpdateFirmwareActivity.device = device
                updateUI(device)
            }
        }
    }

    /**
     * LiveData.observe must be called on the main thread, so the observer is attached inside
     * runOnUiThread. Binding it to this activity's lifecycle removes it when the activity is
     * destroyed.
     */
    private fun observeDevice(uuid: String) {
        debugLog(TAG, "Observing Device")
        DatabaseHelper(this).observeDeviceWithUUID(uuid){ liveDevice ->
            runOnUiThread {
                liveDevice?.observe(this, DeviceObserver())
            }
        }
    }

    /**
     * Lock variant: it passes the stored record and this activity as the delegate. It registers
     * for the firmware callbacks before connecting so that selectImage and firmwareUpdateReady
     * reach this screen.
     */
    private fun connectToDevice(device: PersistedNokeDevice) {
        if(connectionStarted){return}
        connectionStarted = true
        NokeDeviceController.getInstance(this).firmwareUpdateDelegate = this
        NokeDeviceController.getInstance(this).connectToDevice(
            device,
            this,
            NokeDeviceController.RequestType.FirmwareUpdate)
    }

    fun getFob(): NokeDevice? {
        return fob
    }

    fun setFob(value: NokeDevice?) {
        fob = value
    }

    /**
     * Writes the DFU percentage to both views. For example, 42 sets the bar's progress to 42 and
     * the label to "42%".
     */
    fun updateProgress(progress: Int) {
        runOnUiThread {
            progressBar.progress = progress
            progressTextView.text = "$progress%"
        }
    }

    /**
     * Called after the selected image has been downloaded. Setting updateStarted here freezes the
     * lock or fob UI logic before the device restarts into its firmware-update state. The file is
     * kept for nokeReadyForFirmwareUpdate.
     */
    override fun firmwareUpdateReady(file: File) {
        debugLog("NokeDeviceController", "Firmware update ready, starting scanning for firmware devices")
        updateStarted = true
        instructionTextView.text = getString(R.string.preparing_device)
        firmwareFile = file
        runOnUiThread {
            NokeDeviceController.getInstance(this).startScanningForFirmwareDevices()
        }
    }

    /**
     * Called when the firmware-update scan finds the device. Normal scanning stops first so it
     * does not compete with the DFU connection. If no file was stored, no update starts.
     */
    override fun nokeReadyForFirmwareUpdate(noke: NokeDevice) {
        instructionTextView.text = getString(R.string.updating_firmware)
        NokeDeviceController.getInstance(this).stopScanning(this)
        debugLog("UPDATEFW","NOKE READY")
        firmwareFile?.let { file ->
            runOnUiThread {
                startUpdate(noke, file)
            }
        }
    }

    /**
     * Only progress, completion, abort and error affect the UI. Both aborts and errors lead to
     * updateFailed.
     */
    private inner class ProgressListener: DfuProgressListener {
        override fun onDeviceConnected(deviceAddress: String) {}

        /**
         * Sets the same flag as firmwareUpdateReady, so a DFU started from here also blocks the
         * discovery handlers.
         */
        override fun onDfuProcessStarting(deviceAddress: String) {
            updateStarted = true
        }

        override fun onDfuProcessStarted(deviceAddress: String) {}

        override fun onEnablingDfuMode(deviceAddress: String) {}

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            updateProgress(percent)
        }

        override fun onFirmwareValidating(deviceAddress: String) {}

        override fun onDeviceDisconnecting(deviceAddress: String?) {}

        override fun onDeviceDisconnected(deviceAddress: String) {}

        override fun onDfuCompleted(deviceAddress: String) {
            updateFinished()
        }

        override fun onDfuAborted(deviceAddress: String) {
            updateFailed()
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            updateFailed()
            debugLog(TAG, "Error: $error $message $errorType $deviceAddress")
        }

        override fun onDeviceConnecting(deviceAddress: String) {}
    }

    /**
     * The file name, path and length are logged before the transfer starts.
     */
    private fun startUpdate(noke: NokeDevice, file: File) {
        debugLog(TAG, "File Length: ${file.length()}")
        debugLog(TAG, "NOKE NAME: ${noke.name}")
        debugLog(TAG, "File Path: ${file.path}")
        debugLog(TAG, "File Name: ${file.name}")
        debugLog(TAG, "File Name: ${file.nameWithoutExtension}")
        // On Android O and later, the DFU service needs its notification channel before it can run
        // in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this)
        }
        // The service runs in the foreground, keeps the bond, waits 500 ms before preparing each
        // data object and shows no notification. The file is passed as a zip, which matches the
        // "zip" fileType that onItemClick requests.
        DfuServiceInitiator(noke.mac)
            .setDeviceName(noke.name)
            .setForeground(true)
            .setKeepBond(true)
            .setPrepareDataObjectDelay(500)
            .setDisableNotification(true)
            .apply {
                setZip(file.path)
            }.start(this, DfuService::class.java)
    }

    private fun retryUpdate() {

    }

    private fun cancelUpdate() {

    }

    /**
     * Shows the Done button. Its click runs finishActivity, which may report the new version
     * before closing.
     */
    private fun updateFinished() {
        runOnUiThread {
            instructionTextView.text = getString(R.string.firmware_update_complete)
            actionButton.visibility = View.VISIBLE
            actionButton.text = getString(R.string.done)
            actionButton.setOnClickListener { finishActivity() }
        }
    }

    private fun updateFailed() {
        runOnUiThread {
            instructionTextView.text = getString(R.string.firmware_update_error)
            actionButton.visibility = View.GONE
            actionButton.text = getString(R.string.retry)
            actionButton.setOnClickListener { retryUpdate() }
        }
    }

    /**
     * Restores normal scanning and sets RESULT_OK before any exit path.
     */
    private fun finishActivity() {
        NokeDeviceController.getInstance(this@UpdateFirmwareActivity).stopScanningForFirmwareDevices()
        NokeDeviceController.getInstance(this).startScanning()
        setResult(Activity.RESULT_OK)
        // For a lock update, report the new firmware version before closing
        if(fob == null && fwVersionName != null) {
            device?.let { device ->
                val deviceUuid = device.uuid
                val savedVersion = fwVersionName!!
                // Whatever the API returns, the callback records the version in the local database
                // and then finishes. The return keeps the activity open until that callback runs.
                ApiClient(this).lockUpdateFirmwareVersion(deviceUuid, savedVersion) {error ->
                    DatabaseHelper(this).updateFwVersion(deviceUuid, savedVersion)
                    finish()
                }
                return
            }
        }
        finish()
    }

    /**
     * Builds the download request from the clicked row. getString throws if the row lacks "file"
     * or "folder". On a fresh object, accumulate behaves like put.
     */
    override fun onItemClick(item: JSONObject, position: Int?) {
        debugLog(TAG, "SELECTED FIRMWARE")
        val request = JSONObject().apply {
            accumulate("file", item.getString("file"))
            accumulate("folder", item.getString("folder"))
            accumulate("fileType", "zip")
        }
        fwVersionName = item.getOptionalString("swVersion")
        // Uses the device and commands saved by selectImage. Dismissing the dialog afterwards
        // prevents a second download request.
        NokeDeviceController.getInstance(this).requestFirmwareDownload(savedNoke, this, savedCommands, request)
        dialog.dismiss()
    }

    /**
     * The controller may call this off the main thread, so the dialog is built inside
     * runOnUiThread. The device and commands are saved for the later download request.
     */
    override fun selectImage(noke: NokeDevice, images: MutableList<JSONObject>, commands: ArrayList<String>) {
        savedNoke = noke
        savedCommands = commands
        debugLog(TAG, "SELECT IMAGE: ${images.size}")
        runOnUiThread {
            val dialogBuilder = AlertDialog.Builder(this)
            val dialogLayout = layoutInflater.inflate(R.layout.select_firmware_layout, null)
            val rvFirmware: RecyclerView = dialogLayout.findViewById(R.id.recycler_view)
            rvFirmware.apply {
                layoutManager = LinearLayoutManager(this@UpdateFirmwareActivity)
                // This activity is the click listener, so tapping a row calls onItemClick with
                // that image's JSON.
                val adapter = RecyclerViewAdapter(
                    images,
                    this@UpdateFirmwareActivity,
                    R.layout.firmware_cell
                )
                // Inside apply, this refers to the RecyclerView, so its adapter is set, not the
                // activity's field.
                this.adapter = adapter
                adapter.notifyDataSetChanged()
            }
            dialogBuilder.setView(dialogLayout)
            // Stored so that onItemClick can dismiss it.
            dialog = dialogBuilder.show()
        }
    }

    override fun didError(noke: NokeDevice, error: SEError) {
        super.didError(noke, error)
    }

    override fun didConnect(noke: NokeDevice) {

    }

    override fun didUnlock(noke: NokeDevice) {

    }

    override fun didDisconnect(noke: NokeDevice) {

    }

    override fun didDiscover(noke: NokeDevice, type: DeviceType) {
        // Only events for the fob chosen in ScanFobActivity are handled. The controller reports
        // connectionState as an Int, so it is compared with the enum ordinals.
        if(noke.mac == fob?.mac){
            if(updateStarted){return}
            when(noke.connectionState){
                ConnectionState.Disconnected.ordinal -> {
                    updateStarted = false
                    instructionTextView.text = getString(R.string.squeeze_your_fob_to_start)
                }
                ConnectionState.Discovered.ordinal -> {
                    // Set before connecting, so later discoveries of the same fob return early and
                    // do not reconnect.
                    updateStarted = true
                    debugLog("FOBFW", "Connecting to device")
                    connectToDevice(noke)
                }
            }
        }
    }

    /**
     * Fob variant: it takes the NokeDevice from scanning and uses the controller overload without
     * a delegate argument.
     */
    fun connectToDevice(device: NokeDevice){
        if(connectionStarted){return}
        connectionStarted = true
        NokeDeviceController.getInstance(this).firmwareUpdateDelegate = this
        NokeDeviceController.getInstance(this).connectToDevice(device, NokeDeviceController.RequestType.FirmwareUpdate)
    }

    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {

    }

    override fun didDismissError() {

    }

    private fun isPermissionGranted(): Boolean{
        // Below Android P the permission is not checked and counts as granted. From P on, the
        // runtime check decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestForegroundServicePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.FOREGROUND_SERVICE),
                    FOREGROUND_SERVICE_REQUEST_CODE
                )
            }
        }
    }

}
