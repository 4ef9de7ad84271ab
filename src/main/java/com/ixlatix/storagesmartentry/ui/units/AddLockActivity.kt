/*
 * Registers a scanned lock from a form that is prefilled from the launching Intent: MAC, unit
 * name, device count, hardware version and mode flags. The hardware type, location, zone and unit
 * are picked in child activities, and their choices come back through onActivityResult, which
 * writes them into views and fields. Saving takes one of three routes. With a device to remove, a
 * failed-hardware report runs first, then the old lock is deleted on the server and locally before
 * the new one is created. With setResult, the lock is posted to the server and its uuid is
 * returned to the caller. Otherwise it is stored locally as a QRLock. The activity sets itself as
 * the device controller's delegate and error delegate, and NameTextWatcher copies the typed name
 * into the unit field until a unit is chosen.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.install.ReportFailedHardwareActivity
import com.ixlatix.storagesmartentry.ui.qrscanner.QRLocksActivity
import com.ixlatix.storagesmartentry.viewmodels.QRLockViewModel
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

/**
 * Implements both device controller delegates to receive lock callbacks, and the picker delegate
 * so that showNamePicker can hand the chosen name back through valueSelected.
 */
class AddLockActivity : AppCompatActivity(), NokeDeviceController.DeviceControllerDelegate, NokeDeviceController.DeviceErrorDelegate, PickerDialogFragment.PickerDialogDelegate {

    private lateinit var macText : TextView
    private lateinit var nameText : EditText
    private lateinit var locationText : EditText
    private lateinit var deviceText : TextView
    private lateinit var unitText : TextView
    private lateinit var zoneText : TextView
    private lateinit var siteName: TextView
    private lateinit var accessSwitch: SwitchCompat
    private lateinit var saveBtn : Button
    private lateinit var scanAnother: Button
    private lateinit var isExitLayout: LinearLayout
    private lateinit var isExitSwitch : SwitchCompat
    private lateinit var sitewideAccessLayout: LinearLayout
    private lateinit var deviceTypeLayout: LinearLayout
    private lateinit var instructionsTextView: TextView

    private var trace: Trace? = null
    private var dialog: KProgressHUD? = null
    private var bulkUpload = false
    private var fromHome = false
    /**
     * When non-null, the screen is in replace mode: clickSave reports the failed hardware and then
     * swaps this device for the new one.
     */
    private var deviceToRemove: PersistedNokeDevice? = null
    /**
     * Once true, NameTextWatcher stops copying the name into the unit field.
     */
    private var unitSelected = false
    private var unitName: String? = null
    private var zoneId: Int = 0
    /**
     * Filled only by a Zone pick that carries both zone extras, and sent with the lock in both the
     * local and the server save.
     */
    private var zoneUUID: String = ""
    private var zoneName: String = ""
    /**
     * Looked up by MAC in onCreate and marked as added when saveQrDevice runs; null when no MAC
     * was passed.
     */
    private var newNoke: NokeDevice? = null
    /**
     * Holds the "type" extra; the substring checks on it choose labels and which sections are
     * visible.
     */
    private var hwVersion = ""
    /**
     * Caller asked for the created lock's uuid back, so saving goes to the server instead of the
     * local QR list.
     */
    private var setResult = false
    /**
     * Holds the localized label picked by the user; serverLocationString converts it to a server
     * key at save time.
     */
    private var selectedLocation = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_lock)

        val mac = intent.getStringExtra("mac")

        // Each hasExtra guard keeps the field default when the caller leaves that extra out.
        if (intent.hasExtra("bulkUpload")) {
            bulkUpload = intent.getBooleanExtra("bulkUpload", false)
        }

        if (intent.hasExtra("fromHome")) {
            fromHome = intent.getBooleanExtra("fromHome", false)
        }

        if (intent.hasExtra("deviceToRemove")) {
            deviceToRemove = intent.getParcelableExtra("deviceToRemove")
        }

        // A unit passed in counts as chosen, so typing a name will not overwrite it.
        if (intent.hasExtra("unitName")) {
            unitName = intent.getStringExtra("unitName")
            unitSelected = true
        }

        setResult = intent.getBooleanExtra("setResult", false)

        // Must run before any view field is touched, since those lateinit fields are unset until
        // setViews binds them.
        setViews()

        unitText.text = unitName
        val deviceCount = intent.getIntExtra("deviceCount", 0)

        // Example: unitName "A12" with deviceCount 2 gives the name "A12 (2)"; a count of 0 gives
        // plain "A12".
        if (deviceCount == 0) {
            nameText.setText(unitName)
        } else {
            nameText.setText("$unitName ($deviceCount)")
        }

        macText.text = mac
        newNoke = if (mac == null) null else NokeDeviceController.getInstance(this).getDeviceByMac(mac)

        // Attached after the initial name is set, so the prefilled name does not trigger the
        // unit-field copy.
        nameText.addTextChangedListener(NameTextWatcher())

        // When the extra is missing, toString on null yields the text "null", which matches none
        // of the checks below.
        hwVersion = intent.getStringExtra("type").toString()
        // This repeats the setViews assignment because hwVersion was still empty when setViews ran.
        instructionsTextView.text = if (hwVersion.contains("K")) getString(R.string.fill_out_below_add_keypad) else getString(R.string.fill_out_below_add_unit_controller)

        // These checks run in order and a later match overwrites the label, so a version
        // containing both "K" and "1A" ends with the QRLockViewModel unit label while the access
        // switch stays checked.
        deviceText.text = getString(R.string.unit)

        if (hwVersion.contains("I") || hwVersion.contains("P")) {
            deviceText.text = getString(R.string.padlock)
        }

        if (hwVersion.contains("K")) {
            deviceText.text = getString(R.string.gate)
            // Keypad hardware defaults to site-wide access.
            accessSwitch.isChecked = true
        }

        if (hwVersion.contains("1A") || hwVersion.contains("2A")) {
            deviceText.text = QRLockViewModel.displayString("unit", this)
            sitewideAccessLayout.visibility = View.GONE
            deviceTypeLayout.visibility = View.GONE
            isExitLayout.visibility = View.GONE
        }

        // The site name is filled through the SiteHelper callback rather than read here.
        SiteHelper.selectedSite(this) {
            siteName.text = it.name
        }

        // A default zone label is preset, so the required-field check passes without an explicit
        // zone pick.
        zoneText.text = getString(R.string.default_zone)

        // Routes didUnlock and the other device callbacks to this screen.
        NokeDeviceController.getInstance(this).setDelegate(this)

        // In replace mode the old device's name is reused and only one save route is offered.
        if (deviceToRemove != null){
            nameText.setText(deviceToRemove?.name)
            scanAnother.visibility = View.GONE
            saveBtn.setText(R.string.done)
        }

        if (setResult) {
            scanAnother.visibility = View.GONE
            saveBtn.text = getString(R.string.done)
        }

    }

    /**
     * Binds every view field and wires click handlers for the picker fields.
     */
    fun setViews() {
        macText = findViewById(R.id.mac_edit_text)
        nameText = findViewById(R.id.name_edit_text)
        deviceText = findViewById(R.id.device_edit_text)
        // TYPE_NULL stops the soft keyboard from opening, so tapping these fields opens a picker
        // instead of editing the text.
        deviceText.inputType = InputType.TYPE_NULL
        deviceText.setOnClickListener {
            selectItemTapped("Hardware")
        }
        locationText = findViewById(R.id.location_edit_text)
        locationText.inputType = InputType.TYPE_NULL
        locationText.setOnClickListener {
            selectItemTapped("Location")
        }
        unitText = findViewById(R.id.unit_edit_text)
        unitText.inputType = InputType.TYPE_NULL
        unitText.setOnClickListener {
            clickEditUnit()
        }
        zoneText = findViewById(R.id.zone_edit_text)
        zoneText.inputType = InputType.TYPE_NULL
        zoneText.setOnClickListener {
            selectItemTapped("Zone")
        }

        accessSwitch = findViewById(R.id.access_switch)
        saveBtn = findViewById(R.id.save_btn)
        saveBtn.setOnClickListener {
            clickSave()
        }
        scanAnother = findViewById(R.id.scan_another_btn)
        scanAnother.visibility = View.VISIBLE
        scanAnother = findViewById(R.id.scan_another_btn)
        scanAnother.setOnClickListener {
            scanAnotherTapped()
        }
        siteName = findViewById(R.id.site_name)

        isExitLayout = findViewById(R.id.is_exit_layout)
        isExitSwitch = findViewById(R.id.is_exit_switch)
        // Stays disabled until onActivityResult gets a hardware type outside the fixed non-door
        // list.
        isExitSwitch.isEnabled = false

        // Works because onCreate reads unitName before calling setViews; the exit row appears only
        // when no unit was passed.
        isExitLayout.visibility = if (unitName == null) View.VISIBLE else View.GONE

        sitewideAccessLayout = findViewById(R.id.sitewide_access_layout)
        deviceTypeLayout = findViewById(R.id.device_type_layout)

        instructionsTextView = findViewById(R.id.instructions_tv)
        instructionsTextView.text = if (hwVersion.contains("K")) getString(R.string.fill_out_below_add_keypad) else getString(R.string.fill_out_below_add_unit_controller)
    }

    /**
     * The error delegate and device scanning are set up again each time the screen returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()

        NokeDeviceController.getInstance(this).setErrorDelegate(this)
        NokeDeviceController.getInstance(this).startScanningForAllDevices()
    }

    /**
     * The chosen unit comes back under the SELECT_UNIT request code.
     */
    fun clickEditUnit() {
        val unitIntent = Intent(this, SelectDeviceUnitActivity::class.java)
        startActivityForResult(unitIntent, SELECT_UNIT)
    }

    /**
     * onActivityResult expects the same type string back as the "selectType" extra and branches on
     * it.
     */
    private fun selectItemTapped(type: String) {
        val intent = Intent(this, SelectItemActivity::class.java)
        intent.putExtra("selectType", type)
        intent.putExtra("hwVersion", hwVersion)

        startActivityForResult(intent, SELECT_ITEM)
    }

    /**
     * Validates, saves locally and closes, returning to the previous screen without opening the QR
     * lock list.
     */
    fun scanAnotherTapped() {
        if (!allRequiredFieldsAreSet()) {
            val dialogMessage = getString(R.string.missing_field)
            displayError(dialogMessage)
        } else {
            saveQrDevice()
            finish()
        }
    }

    /**
     * Access type is "site" when the access switch is on and "rentable" otherwise; the device
     * label goes through QRLockViewModel.serverString and the location through
     * serverLocationString.
     */
    fun saveQrDevice() {
        newNoke?.setAdded(true)
        val type = if (accessSwitch.isChecked) "site" else "rentable"

        val lock = QRLock(macText.text.toString(), type, nameText.text.toString(), 0, QRLockViewModel.serverString(deviceText.text.toString(), this), unitText.text.toString(), zoneId, zoneUUID, zoneName,
                serverLocationString(selectedLocation), hwVersion, isExitSwitch.isChecked)

        debugLog(TAG, "DEVICE TYPE: ${lock.type}")
        DatabaseHelper(this).saveQrLock(lock)
    }

    /**
     * Opens MainActivity without finishing this activity.
     */
    fun navigateBack() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(0)
        startActivity(intent)
    }

    /**
     * Validation comes first. Then replace mode takes precedence over setResult, and the plain
     * case saves locally and opens QRLocksActivity.
     */
    fun clickSave() {
        if (!allRequiredFieldsAreSet()) {
            val dialogMessage = getString(R.string.missing_field)
            displayError(dialogMessage)
        } else {
            deviceToRemove?.let {
                reportFailedHardware(it)
            } ?: run {
                if (setResult) {
                    saveDevice()
                } else {
                    saveQrDevice()
                    finish()
                    startActivity(Intent(this, QRLocksActivity::class.java))
                }
            }
        }
    }

    private fun displayError(dialogMessage: String) {
        AlertDialog.Builder(this)
            .setMessage(dialogMessage)
            .setPositiveButton(R.string.ok) { dialog, which ->
                // do nothing
            }
            .create()
            .show()
    }

    /**
     * Location is not required; an empty location is stored as an empty server key.
     */
    private fun allRequiredFieldsAreSet(): Boolean {
        return macText.text.toString() != "" && nameText.text.toString() != "" &&
                unitText.text.toString() != "" && deviceText.text.toString() != "" &&
                zoneText.text.toString() != ""
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker leaves the form unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_ITEM) {

                if (data != null && data.hasExtra("selectType")) {
                    when (data.getStringExtra("selectType")) {
                        "Location" -> {
                            if (data.hasExtra("selectedLocation")) {
                                val selected = data.getStringExtra("selectedLocation")
                                debugLog("SELECT", "SELECTED LOCATION: $selected")
                                locationText.setText(selected)
                                selectedLocation = selected ?: ""
                            }
                        }
                        "Hardware" -> {
                            if (data.hasExtra("selectedType")) {
                                val selected = data.getStringExtra("selectedType")
                                debugLog(TAG, "SELECTED TYPE: $selected")
                                val display = QRLockViewModel.displayString(selected, this)
                                deviceText.text = display

                                // These labels are treated as non-door hardware: exit is cleared
                                // and disabled, and access becomes rentable. Any other label opens
                                // the name picker, enables exit and sets site access.
                                if (display == getString(R.string.unit) || display == getString(R.string.padlock) ||
                                        display == getString(R.string.alarm) || display == getString(R.string.repeater) ||
                                        display == getString(R.string.temperature) || display == getString(R.string.sample) ||
                                        display == getString(R.string.demo)) {
                                    isExitSwitch.isChecked = false
                                    isExitSwitch.isEnabled = false
                                    accessSwitch.isChecked = false
                                } else {
                                    showNamePicker()
                                    isExitSwitch.isEnabled = true
                                    accessSwitch.isChecked = true
                                }
                            }
                        }
                        "Zone" -> {
                            // Both zone extras must be present, otherwise the previous zone stays.
                            if (data.hasExtra("selectedZoneName") && data.hasExtra("selectedZoneUUID")) {
                                zoneUUID = data.getStringExtra("selectedZoneUUID") ?: ""
                                zoneText.text = data.getStringExtra("selectedZoneName")
                                zoneName = data.getStringExtra("selectedZoneName")!!
                            }
                        }
                    }
                }
            } else if (requestCode == SELECT_UNIT) {
                // A picked unit sets unitSelected, which ends name mirroring.
                if (data != null && data.hasExtra("selectedUnit")) {
                    val selected = data.getStringExtra("selectedUnit")
                    unitText.text = selected
                    unitSelected = true
                }
            } else if (requestCode == REPORT_FAILED_HARDWARE) {
                // Runs after the failed-hardware report returns OK; removeDevice then deletes the
                // old device and saves the new one.
                deviceToRemove?.let {
                    removeDevice(it)
                }
            } else {
                debugLog(DeviceDetailActivity.TAG, "Unhandled request code $requestCode")
            }
        }
    }

    /**
     * Waits two seconds before going to MainActivity.
     */
    override fun didUnlock(noke: NokeDevice) {
        Handler().postDelayed({ navigateBack() }, 2000)
    }


    override fun showBluetoothErrorDialog(mac: String) {
        checkLockNoBluetooth(mac)
    }

    /**
     * The dialog is built and shown on the UI thread. Showing is skipped while the activity is
     * finishing, and an exception thrown by show is logged rather than propagated.
     */
    override fun showErrorDialog(message: String) {
        this.runOnUiThread {
            val dialog = android.app.AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setNegativeButton(R.string.ok) { dialog, which ->
                    // do nothing
                }
                .create()

            try {
                if (!isFinishing) dialog.show()
            } catch (e: Exception) {
                Log.e("DIALOG", "Bad Token Exception")
            }
        }
    }

    override fun showErrorDialog(error: SEError) {
        this.errorDialog(error)
    }

    override fun didConnect(noke: NokeDevice) {

    }

    override fun didDisconnect(noke: NokeDevice) {

    }

    override fun locationAccessNotGranted() {

    }

    /**
     * super<…> picks the DeviceControllerDelegate default implementation explicitly.
     */
    override fun didError(device: NokeDevice, e: SEError) {
        super<NokeDeviceController.DeviceControllerDelegate>.didError(device, e)
    }

    override fun didDismissError() {

    }

    override fun didDiscover(noke: NokeDevice, type: DeviceType) {

    }

    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {

    }

    /**
     * Maps a localized location label to its server key; for example, the R.string.outdoor text
     * gives "outdoor". Empty, null or unmatched input gives "".
     */
    private fun serverLocationString(fromString: String?): String {
        return when(fromString) {
            getString(R.string.indoor) -> "indoor"
            getString(R.string.outdoor) -> "outdoor"
            getString(R.string.indoor_climate_control) -> "indoor_climate_control"
            getString(R.string.unknown) -> "unknown"
            else -> ""
        }
    }

    /**
     * Passes the old device to the report screen; its OK result is handled under
     * REPORT_FAILED_HARDWARE.
     */
    private fun reportFailedHardware(device: PersistedNokeDevice) {
        val reportFailedHardwareIntent = Intent(this, ReportFailedHardwareActivity::class.java)
        reportFailedHardwareIntent.putExtra("device", device)
        startActivityForResult(reportFailedHardwareIntent, REPORT_FAILED_HARDWARE)
    }

    /**
     * Shows the loading HUD and deletes the lock on the server. On error, the HUD is hidden and
     * the error is shown. On success, the local record is deleted and saveDevice creates the
     * replacement, whose callbacks dismiss the HUD.
     */
    private fun removeDevice(device: PersistedNokeDevice) {
        val uuid = device.uuid

        this.showLoading()

        ApiClient(this).deleteLock(uuid) {
            if (it != null) {
                this.runOnUiThread {
                    this.hideLoading()
                    errorDialog(it)
                }
            } else {
                this.runOnUiThread {
                    DatabaseHelper(this).deleteDevice(device)
                    saveDevice()
                }
            }
        }
    }

    /**
     * Builds a one-element JSON array from the form for the server create call.
     */
    private fun saveDevice() {
        val mac = macText.text
        val name = nameText.text
        val type = if (accessSwitch.isChecked) "site" else "rentable"
        // The hardware label is lowercased with spaces removed; for example, "Entry Gate" becomes
        // "entrygate".
        val typeString = deviceText.text.toString().lowercase().replace(" ", "")
        val unitName = unitText.text.toString()
        val installDate = 0

        val locks = JSONArray()
        val jsonObj = JSONObject()
        // On a fresh JSONObject, each accumulate with a new key stores the value like put.
        jsonObj.accumulate("mac", mac)
        jsonObj.accumulate("name", name)
        jsonObj.accumulate("accessType", type)
        jsonObj.accumulate("type", typeString)
        jsonObj.accumulate("unitName", unitName)
        jsonObj.accumulate("tested_at", installDate)
        jsonObj.accumulate("zoneId", zoneId)
        jsonObj.accumulate("zoneUUID", zoneUUID)
        jsonObj.accumulate("hwVersion", hwVersion)
        jsonObj.accumulate("installLocation", serverLocationString(selectedLocation))
        locks.put(jsonObj)

        // With setResult, createSingleLock returns the new uuid, which is passed back under "uuid"
        // with RESULT_OK.
        if (setResult) {
            this.showLoading()

            ApiClient(this).createSingleLock(locks) { e: SEError?, uuid: String? ->
                e?.let {
                    this.runOnUiThread {
                        errorDialog(it)
                        this.hideLoading()
                    }
                } ?: run {
                    this.runOnUiThread {
                        this.hideLoading()
                        val intent = Intent()
                        intent.putExtra("uuid", uuid)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
        } else {
            // This route shows no HUD of its own; hideLoading only dismisses one that removeDevice
            // already showed.
            ApiClient(this).createLocks(locks) {
                it?.let {
                    this.runOnUiThread {
                        errorDialog(it)
                        this.hideLoading()
                    }
                } ?: run {
                    this.runOnUiThread {
                        this.hideLoading()
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Starts a Firebase Performance trace named "createLocks" and a non-cancellable spinner;
     * hideLoading stops and dismisses both, so each call should be paired with one.
     */
    fun showLoading() {
        trace = FirebasePerformance.getInstance().newTrace("createLocks")
        trace?.start()

        dialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.50f)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.nokeBlue))
            .show()
    }

    fun hideLoading() {
        trace?.stop()
        dialog?.dismiss()
    }

    /**
     * Builds a non-cancelable two-column picker, with door types in the first column and 1 to 10
     * plus compass directions in the second; the selection arrives in valueSelected.
     */
    private fun showNamePicker() {
        val fragment = PickerDialogFragment()
        val doorType = arrayOf(getString(R.string.entry_gate), getString(R.string.exitgate),
            getString(R.string.door), getString(R.string.bay_door),
            getString(R.string.elevator), getString(R.string.lift),
            getString(R.string.restroom))
        fragment.setFirstPickerValues(doorType.toList())

        val rows = ArrayList<String>()
        for (i in 1..10) {
            rows.add(i.toString())
        }

        rows.add(getString(R.string.north))
        rows.add(getString(R.string.east))
        rows.add(getString(R.string.south))
        rows.add(getString(R.string.west))
        fragment.setSecondPickerValues(rows)
        fragment.isCancelable = false
        fragment.setDelegate(this)
        fragment.show(supportFragmentManager, "name picker")
    }

    /**
     * Setting the name fires NameTextWatcher, which also copies it into the unit field if no unit
     * was chosen. The cursor is moved to the end and the keyboard is forced open for edits.
     */
    override fun valueSelected(value: String) {
        nameText.setText(value)
        nameText.setSelection(nameText.text.length)

        val inputManager: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        nameText.requestFocus()
    }

    /**
     * Mirrors the typed name into the unit field after each change, as long as unitSelected is
     * false.
     */
    private inner class NameTextWatcher : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            if (!unitSelected) unitText.setText(s.toString())
        }
    }

    /**
     * Request codes used to tell activity results apart in onActivityResult; each one in use must
     * be distinct.
     */
    companion object {
        val TAG = "DeviceDetailActivity"

        val SELECT_ITEM = 10

        val SELECT_HARDWARE_TYPE = 1
        val REPORT_FAILED_HARDWARE = 25
        val SELECT_UNIT = 2
        val SELECT_ZONE = 3
    }

}
