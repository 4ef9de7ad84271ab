/*
 * Shows one persisted lock device as a single-section list and lets the user edit it, run lock
 * commands, manage its photo, transfer it to another unit or delete it. onCreate reads the MAC
 * from the intent. fetchDevice then loads the database record, and setupAdapter stores it in
 * device, builds rows with setRows and attaches a SectionedAdapter. That adapter calls back into
 * numberOfRows, viewType, viewHolder, bindData and itemTapped, all of which index the shared rows
 * list, so rows must be rebuilt before each notifyDataSetChanged. Server edits go through
 * ApiClient, are copied into the local record and DatabaseHelper, and then the rows are redrawn. A
 * database observer and NokeDeviceController callbacks keep the command buttons and signal
 * strength current.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController.DeviceControllerDelegate
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController.DeviceErrorDelegate
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController.RssiUpdateDelegate
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.ImageType
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper.Permission
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.firmware.UpdateFirmwareActivity
import com.ixlatix.storagesmartentry.ui.images.CaptureImageActivity
import com.ixlatix.storagesmartentry.ui.images.ImageDetailDialogFragment
import com.ixlatix.storagesmartentry.ui.install.TestAccessCodesActivity
import com.ixlatix.storagesmartentry.viewmodels.NokeDeviceViewModel
import com.ixlatix.storagesmartentry.viewmodels.PersistedNokeDeviceViewModel
import com.ixlatix.storagesmartentry.views.ConnectionStateButton
import com.ixlatix.storagesmartentry.views.ConnectionStateButton.CommandType
import com.ixlatix.storagesmartentry.views.DeleteCell
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.DetailCellDelegate
import com.ixlatix.storagesmartentry.views.EditImageCell
import com.ixlatix.storagesmartentry.views.EditImageCellDelegate
import com.ixlatix.storagesmartentry.views.ManufacturingInfoCell
import com.ixlatix.storagesmartentry.views.NextCell
import com.ixlatix.storagesmartentry.views.SwitchCell
import com.ixlatix.storagesmartentry.views.SwitchCell.SwitchCellDelegate
import com.ixlatix.storagesmartentry.views.UnlockCell
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as both the data source and the delegate of its own SectionedAdapter. It also receives
 * connection, error and RSSI callbacks from NokeDeviceController, along with save, switch and
 * image events from its cells.
 */
class DeviceDetailActivity: AppCompatActivity(),
    AdapterDataSource,
    AdapterDelegate, DeviceControllerDelegate, DetailCellDelegate, DeviceErrorDelegate, RssiUpdateDelegate,
    SwitchCellDelegate, EditImageCellDelegate {

    /**
     * Set only by setupAdapter, the database observer and updateDeviceUrlAndReloadData. Reading it
     * before the first of these runs throws, because it is lateinit.
     */
    private lateinit var device: PersistedNokeDevice
    /**
     * Becomes true in setupAdapter and never goes back to false. refresh, didDiscover and
     * didUpdateRssi check it before touching device or adapter.
     */
    private var deviceSet = false
    private lateinit var adapter: SectionedAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeContainer: SwipeRefreshLayout
    /**
     * The position of each entry is its row index in the adapter. Titles are either localized
     * strings or fixed keys such as "image", "unlock" and "delete", and viewType and bindData
     * match on both kinds.
     */
    private var rows: MutableList<DetailObject> = mutableListOf()
    /**
     * These three are captured when the signal strength row is bound, and didUpdateRssi writes
     * into them. They stay null until that row has been shown.
     */
    private var signalStrengthImage: ImageView? = null
    private var signalStrengthLabel: EditText? = null
    private var signalStrengthIndex: IndexPath? = null
    /**
     * Captured in bindData so that onActivityResult can write the picked location or hardware type
     * into the visible cell.
     */
    private var selectedLocationEditText: EditText? = null
    private var selectedHardwareType: EditText? = null
    /**
     * Holds the location as the user sees it, in localized form. updateDevice converts it with
     * serverLocationString, and once set it is sent with every later edit.
     */
    private var selectedLocation: String? = null
    /**
     * Captured from bound UnlockCells in bindData. A button stays null until its row has been
     * bound, and updateButtons skips any that are null.
     */
    private var unlockButton: ConnectionStateButton? = null
    private var rebootButton: ConnectionStateButton? = null
    private var testCommandsButton: ConnectionStateButton? = null
    /**
     * Holds the first object of the manufacturing response. It stays null until
     * getManufacturingData succeeds and is then shown by the manufacturing row.
     */
    private var manufacturingData: JSONObject? = null
    /**
     * Set when a command button is clicked, and cleared by didDisconnect and by both error
     * callbacks. updateButtons uses it to pick which button receives connection-state changes.
     */
    private var commandType: CommandType? = null
    /**
     * Compared with RentalState.Rented.ordinal in setRows. It is 0 when the intent does not carry
     * "rentalState".
     */
    var unitRentalState = 0
    /**
     * When the unit is rented, the unlock row stays visible if this matches the stored user UUID,
     * even without installer rights.
     */
    private var unitUserUUID: String? = null


    /**
     * View type codes returned by viewType and turned into cell classes by viewHolder. Each value
     * must be distinct, or two kinds of cell would share a holder type.
     */
    val BASIC_CELL = 1
    val UNLOCK_CELL = 2
    val DELETE_CELL = 3
    val DETAIL_CELL = 4
    val SWITCH_CELL = 5
    var IMAGE_CELL = 6
    val MANUFACTURING_CELL = 7

    companion object {
        val TAG: String = DeviceDetailActivity::class.java.simpleName
        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult.
         */
        val SELECT_UNIT = 2
        val SELECT_ITEM = 10
        val CAPTURE_IMAGE = 12
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)

        recyclerView = findViewById(R.id.recycler_view)
        swipeContainer = findViewById(R.id.swipe_container)

        // Pull-to-refresh reuses refresh. The spinner is stopped only inside its callback.
        swipeContainer.setOnRefreshListener {
            refresh()
        }

        // Registered here and again in onResume, so RSSI updates can arrive before the first
        // resume.
        NokeDeviceController.getInstance(this@DeviceDetailActivity).setRssiDelegate(this)

        if (intent != null) {
            unitRentalState = intent.getIntExtra("rentalState", 0)

            if (intent.hasExtra("unitUserUUID")) {
                unitUserUUID = intent.getStringExtra("unitUserUUID")
            }

            // A null MAC makes fetchDevice do nothing. In that case no adapter is attached and the
            // list stays empty.
            val mac = intent.getStringExtra("mac")
            fetchDevice(mac)
        }
    }

    /**
     * Takes over all three controller delegates each time the screen returns to the front, for
     * example after coming back from settings or firmware screens. It then refreshes, and refresh
     * ignores the result until the device has been loaded.
     */
    override fun onResume() {
        super.onResume()

        NokeDeviceController.getInstance(this@DeviceDetailActivity).setRssiDelegate(this)
        NokeDeviceController.getInstance(this@DeviceDetailActivity).setErrorDelegate(this)
        NokeDeviceController.getInstance(this@DeviceDetailActivity).setDelegate(this)

        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK, including a cancelled picker, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_ITEM) {
                if (data != null && data.hasExtra("selectType")) {
                    // SelectItemActivity returns the same "selectType" extra it was started with
                    // in editTapped, and that extra decides which field was picked.
                    when (data.getStringExtra("selectType")) {
                        "Location" -> {
                            if (data.hasExtra("selectedLocation")) {
                                // The location is stored first because saveTapped for location
                                // calls updateDevice(null, null), which reads selectedLocation.
                                selectedLocation = data.getStringExtra("selectedLocation")
                                selectedLocationEditText?.setText(selectedLocation ?: "")
                                saveTapped(getString(R.string.location), selectedLocation ?: "")
                            }
                        }
                        "Hardware" -> {
                            if (data.hasExtra("selectedType")) {
                                // The cell shows the user-facing label, while saveTapped receives
                                // the raw "selectedType" string that updateDevice sends as the
                                // type.
                                selectedHardwareType?.setText(HardwareType.userFacingValue(
                                    HardwareType.fromString(data.getStringExtra("selectedType"))
                                ))
                                saveTapped(getString(R.string.type), data.getStringExtra("selectedType") ?: "")
                            }
                        }
                    }
                }
            } else if (requestCode == CAPTURE_IMAGE) {
                if (data != null) {
                    val uri = data.extras?.get("uri") as? Uri
                    if (uri != null) {
                        // androidx toFile accepts only file-scheme URIs and throws on any other
                        // scheme.
                        val file = uri.toFile()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The upload runs only on Lollipop or newer. On success the returned
                            // URL is stored in the database record, and the rows are rebuilt so
                            // the image row replaces the add-photo row.
                            ApiClient(this).saveImage(ImageType.Lock, device.uuid, file) { imageUrl ->
                                if (imageUrl != null) {
                                    updateDeviceUrlAndReloadData(imageUrl)
                                }
                            }
                        }
                    }
                }
            } else if (requestCode == SELECT_UNIT) {
                if (data != null) {
                    val unitName = data.getStringExtra("selectedUnit")
                    val confirmString = getString(R.string.transfer_unit_controller_confirm)

                    // The transfer runs only after this confirmation. A null unit name closes the
                    // dialog without doing anything.
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.transfer_unit_controller))
                        .setMessage(confirmString + " " + device.name + " " + getString(R.string.to_unit) + " " + unitName + "? " + getString(
                            R.string.unit_controller_will_be_renamed))
                        .setPositiveButton(getString(R.string.transfer)) { _, _ ->
                            if (unitName != null) {
                                transferDevice(unitName)
                            }
                        }
                        .setNegativeButton(R.string.cancel) { _, _ -> }
                        .create()
                        .show()
                }
            } else {
                debugLog(TAG,"Unhandled request code $requestCode")
            }
        }
    }

    /**
     * Rebuilds rows from device and the user's permissions, in a fixed order. Example: no image
     * URL, hardware "3E" without the InstallerAccount permission, no installer tools, not a
     * support user, no offline reboot, no delete or manage rights, and not rented. That gives
     * name, type, mac, location, wired, battery, version, signal, alarm, transfer, firmware,
     * advanced, locate, unlock and send_test_commands, for 15 rows.
     */
    private fun setRows() {
        val context = this@DeviceDetailActivity
        val deviceVM = PersistedNokeDeviceViewModel(device, context)
        val canViewMac = PermissionHelper(context).has(Permission.ManageLocksMac)

        // The boolean is true for name, type and location, and true for MAC only when the user has
        // ManageLocksMac.
        rows = mutableListOf(
            DetailObject("image", false, ""),
            DetailObject(getString(R.string.name), true, deviceVM.getName()),
            DetailObject(getString(R.string.type), true, deviceVM.getType()),
            DetailObject(getString(R.string.mac), canViewMac, deviceVM.getMac()),
            DetailObject(getString(R.string.location), true, deviceVM.getInstallLocation()),
            DetailObject(getString(R.string.wired_voltage), false, deviceVM.getWiredVoltage()),
            DetailObject(getString(R.string.battery_voltage), false, deviceVM.getBatteryVoltage()),
            DetailObject(getString(R.string.version), false, deviceVM.getVersion()),
            DetailObject(getString(R.string.signal_strength), false, ""),
            DetailObject(getString(R.string.unit_alarm), false, "")
        )

        if (device.imageUrl == null || device.imageUrl == "") {
            // remove matches by equality with a new DetailObject built from the same values, so
            // the list then starts with the Name row.
            rows.remove(DetailObject("image", false, ""))
        }

        // Only these four hardware version strings get the front motion switch, and only for
        // installer accounts.
        val isV2orHigher = listOf("1A", "2A", "2E", "3E").contains(device.hwVersionString)

        if (isV2orHigher
            && PermissionHelper(this).has(Permission.InstallerAccount)) {
            rows.add(DetailObject(getString(R.string.front_motion), false, ""))
        }

        if (PermissionHelper(context).has(Permission.ViewInstallerTools)) {
            rows.add(DetailObject(getString(R.string.temperature), false, deviceVM.getTemperatureString()))
            rows.add(DetailObject(getString(R.string.gateway_status), false, deviceVM.getGatewayStatus()))
            rows.add(DetailObject(getString(R.string.last_updated), false, deviceVM.getLastUpdated()))
        }

        if (PermissionHelper(context).isSupportUser()) {
            rows.add(DetailObject(getString(R.string.manufacturing_info), false, ""))
        }

        if (PermissionHelper(context).has(Permission.ViewInstallerTools)) {
            // Sync and test-access-code rows need "K" anywhere in the hardware version string.
            // Lock diagnostics needs only the permission.
            if (device.hwVersionString.contains("K")) {
                rows.add(DetailObject(getString(R.string.sync_lock), false, getString(R.string.sync_lock)))
                rows.add(DetailObject(getString(R.string.test_access_codes), false, getString(R.string.test_access_codes)))
            }
            rows.add(DetailObject(getString(R.string.lock_diagnostics), false, getString(R.string.lock_diagnostics)))
        }

        // Add Photo appears only when no image exists, so exactly one of the image row and the
        // add-photo row can be present.
        if (PermissionHelper(context).has(Permission.ManageLocks) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (device.imageUrl == "" || device.imageUrl == null) {
                rows.add(DetailObject(getString(R.string.add_photo), false, ""))
            }
        }

        rows.add(DetailObject(getString(R.string.transfer_unit_controller), false, getString(R.string.transfer_unit_controller)))
        rows.add(DetailObject(getString(R.string.update_firmware), false, getString(R.string.update_firmware)))
        rows.add(DetailObject(getString(R.string.advanced_settings), false, getString(R.string.advanced_settings)))

        // The reboot button row exists only for devices that report offline reboot.
        if (device.hasOfflineReboot()) {
            rows.add(DetailObject("reboot", false, ""))
        }

        // Locate, unlock and test commands are always appended here. Unlock can be removed again
        // just below.
        rows.add(DetailObject("locate", false, ""))
        rows.add(DetailObject("unlock", false, ""))
        rows.add(DetailObject("send_test_commands", false, ""))

        if (PermissionHelper(context).has(Permission.DeleteLocks)) {
            rows.add(DetailObject("delete", false, ""))
        }

        // For rented units, unlock is removed inside the SiteHelper callback unless the site has
        // installer accounts enabled and the user holds InstallerAccount, or unless the unit's
        // user is the logged-in user.
        if (unitRentalState == RentalState.Rented.ordinal) {
            SiteHelper.selectedSite(context) {
                val installerAllowed = it.installerAccountsEnabled && PermissionHelper(this).has(
                    Permission.InstallerAccount)

                if (!installerAllowed && unitUserUUID != SharedPreferencesHelper(this).userUUID) {
                    rows.remove(DetailObject("unlock", false, ""))
                }
            }
        }
    }

    private fun fetchDevice(mac: String?) {
        /*
        * 1. Get device by passed MAC address
        * 2. Setup adapter with the resulting data
        * */

        debugLog("DEVICE","MAC: $mac")

        if (mac != null) {
            // The database lookup answers through a callback, which is why setupAdapter switches
            // to the UI thread itself.
            DatabaseHelper(this).deviceByMac(mac) { device ->
                if (device != null) {
                    setupAdapter(device)

                    // Only support users fetch manufacturing data, which matches the manufacturing
                    // row that setRows adds only for them.
                    if (PermissionHelper(this).isSupportUser()) {
                        getManufacturingData(device.mac, device.hwVersionString)
                    }
                }
            }
        }
    }

    /**
     * Example: after the unlock button is clicked, commandType is Unlock. Each later
     * connection-state change from the observer then updates only the unlock button, while reboot
     * and test buttons keep their last state until didDisconnect or an error clears commandType.
     */
    private fun updateButtons(unwrappedDevice: PersistedNokeDevice) {
        /*
        * Set the click listeners of the buttons that exist; they require the device.
        * */

        unlockButton?.setOnClickListener {
            // commandType is recorded before the controller call, so state updates triggered by
            // the command are routed to this button.
            commandType = CommandType.Unlock
            NokeDeviceController.getInstance(this@DeviceDetailActivity).clickUnlock(unwrappedDevice, this@DeviceDetailActivity)
        }

        rebootButton?.setOnClickListener {
            commandType = CommandType.Reboot
            NokeDeviceController.getInstance(this@DeviceDetailActivity).clickReboot(unwrappedDevice, this@DeviceDetailActivity)
        }

        testCommandsButton?.setOnClickListener {
            commandType = CommandType.SendTestCommands
            NokeDeviceController.getInstance(this@DeviceDetailActivity).clickSendTestCommands(unwrappedDevice, this@DeviceDetailActivity)
        }

        /*
       * Only the button of the running command gets the device's connection state;
       * without a command, all buttons get it.
       * */

        when (commandType) {
            CommandType.Unlock -> {
                unlockButton?.setConnectionState(unwrappedDevice.connectionState.ordinal)
            }
            CommandType.Reboot -> {
                rebootButton?.setConnectionState(unwrappedDevice.connectionState.ordinal)
            }

            CommandType.SendTestCommands -> {
                testCommandsButton?.setConnectionState(unwrappedDevice.connectionState.ordinal)
            }

            else -> {
                unlockButton?.setConnectionState(unwrappedDevice.connectionState.ordinal)
                rebootButton?.setConnectionState(unwrappedDevice.connectionState.ordinal)
                testCommandsButton?.setConnectionState(unwrappedDevice.connectionState.ordinal)
            }
        }
    }

    private fun observeDevice(deviceUUID: String?) {
        /*
       * This will observe the persistedNokeDevice so we can get all the database changes to it,
       * (connection status, battery voltage, etc) so the detail page can stay updated automatically
       * */

        DatabaseHelper(this).observeDeviceWithUUID(deviceUUID) {
            // The observer is attached on the UI thread. Each non-null emission replaces device
            // and refreshes the buttons, but rows are not rebuilt, so detail text changes only on
            // the next setRows.
            runOnUiThread {
                it?.observe(this) { given ->
                    if (given != null) {
                        device = given

                        updateButtons(given)
                    }
                }
            }
        }
    }

    private fun setupAdapter(unwrappedDevice: PersistedNokeDevice) {
        // Called from a database callback, so all view and adapter setup is moved to the UI
        // thread.
        runOnUiThread {
            debugLog("DEVICE", "SETUP ADAPTER")
            device = unwrappedDevice
            deviceSet = true

            // rows must exist before the adapter is attached, because the adapter immediately asks
            // numberOfRows and viewType.
            setRows()

            // SETUP RECYCLER VIEW
            recyclerView.layoutManager =
                LinearLayoutManager(this@DeviceDetailActivity)
            adapter =
                SectionedAdapter(
                    this,
                    this
                )
            adapter.setDelegate(this)

            // On the first setup these buttons are still null, because they are captured only when
            // their rows are bound.
            unlockButton?.setConnectionState(device.connectionState.ordinal)
            rebootButton?.setConnectionState(device.connectionState.ordinal)

            recyclerView.adapter = adapter

            // Observation starts only after device is set, since updateButtons reads the emitted
            // record.
            observeDevice(device.uuid)
        }
    }

    private fun refresh() {
        // The callback's result is not checked; the spinner stops and the rows are rebuilt from
        // the current device, once the lookup has set it.
        ApiClient(this).getLockInfo {
            runOnUiThread {
                swipeContainer.isRefreshing = false

                // Before setupAdapter, both device and adapter are uninitialized lateinit
                // properties, so this guard prevents a throw.
                if (!deviceSet) return@runOnUiThread
                setRows()

                adapter.notifyDataSetChanged()
            }
        }
    }

    // ADAPTER DATA
    override fun numberOfRows(inSection: Int): Int {
        // Every call is treated as section 0, since numberOfSections is always 1.
        return rows.size
    }

    override fun numberOfSections(): Int {
        return 1
    }

    /**
     * Maps a row title to its view type, checked in this order: image, command buttons, delete,
     * navigation rows, switches, manufacturing, and everything else as a detail cell. Example: the
     * localized "Signal Strength" title matches none of the earlier checks and gets DETAIL_CELL.
     */
    override fun viewType(indexPath: IndexPath): Int {
        val title = rows[indexPath.row].title

        return if (title == "image") {
            IMAGE_CELL
        } else if (title == "unlock" || title == "reboot" || title == "locate" || title == "send_test_commands") {
            UNLOCK_CELL
        } else if (title == "delete") {
            DELETE_CELL
        } else if (title in listOf(getString(R.string.advanced_settings), getString(R.string.update_firmware), getString(R.string.transfer_unit_controller), getString(R.string.lock_diagnostics), getString(R.string.sync_lock), getString(R.string.add_photo), getString(R.string.test_access_codes))) {
            BASIC_CELL
        } else if (title == getString(R.string.unit_alarm) || title == getString(R.string.front_motion)) {
            SWITCH_CELL
        } else if (title == getString(R.string.manufacturing_info)) {
            MANUFACTURING_CELL
        } else {
            DETAIL_CELL
        }
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        return if (viewType == IMAGE_CELL) {
            // Layouts are inflated against the parent without attaching, as RecyclerView adds the
            // view itself.
            EditImageCell(layoutInflater.inflate(R.layout.edit_image_cell, parent, false))
        } else if (viewType == BASIC_CELL) {
            NextCell(layoutInflater.inflate(R.layout.next_cell, parent, false))
        } else if (viewType == UNLOCK_CELL) {
            UnlockCell(layoutInflater.inflate(R.layout.unlock_cell, parent, false))
        } else if (viewType == DELETE_CELL) {
            DeleteCell(layoutInflater.inflate(R.layout.delete_cell, parent, false))
        } else if (viewType == SWITCH_CELL) {
            SwitchCell(layoutInflater.inflate(R.layout.switch_cell, parent, false))
        } else if (viewType == MANUFACTURING_CELL) {
            ManufacturingInfoCell(layoutInflater.inflate(
                R.layout.manufacturing_info_cell_layout, parent, false))
        } else {
            DetailCell(layoutInflater.inflate(R.layout.detail_cell, parent, false))
        }
    }

    /**
     * Views are recycled, so every reference kept in fields, such as buttons, edit texts and
     * signal views, is captured again on each bind. The safe casts leave a row blank rather than
     * crashing when the holder type does not match.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val detailObject = rows[indexPath.row]
        val title = detailObject.title

        if (title == "image") {
            val cell = holder as? EditImageCell

            cell?.setup(this)
            cell?.downloadImage(this, device.imageUrl)
        } else if (title == getString(R.string.type)) {
            val cell = holder as? DetailCell

            cell?.setup(detailObject, this, false)
            if (cell != null) {
                // Kept so that a hardware type chosen in SelectItemActivity can be written into
                // the visible field.
                selectedHardwareType = cell.getEditText()
            }
        } else if (title == getString(R.string.location)) {
            val cell = holder as? DetailCell

            cell?.setup(detailObject, this, false)
            if (cell != null) {
                selectedLocationEditText = cell.getEditText()
            }
        } else if (title == getString(R.string.signal_strength)) {
            val cell = holder as? DetailCell

            if (cell != null) {
                // The one-argument setup is used only for the signal strength cell, whose text and
                // image are later overwritten by didUpdateRssi.
                cell.setup(detailObject)

                signalStrengthImage = cell.getSignalStrengthImage()
                signalStrengthLabel = cell.getEditText()
                // Only checked for non-null in didUpdateRssi, as a sign that the signal row has
                // been bound at least once.
                signalStrengthIndex = indexPath
            }
        } else if (title == "unlock") {
            val cell = holder as? UnlockCell
            if (cell != null) {
                // updateButtons runs right after capture, so the click listener and current state
                // are applied even if the observer fired earlier.
                cell.getButton().setHardwareType(device.getHwType())
                unlockButton = cell.getButton()
                updateButtons(device)
            }
        } else if (title == "locate") {
            val cell = holder as? UnlockCell
            // Locate does not go through the connection controller or commandType; it only asks
            // the server through clickLocate.
            cell?.getButton()?.setButtonTitle("Locate")
            cell?.getButton()?.setOnClickListener {
                clickLocate()
            }
        } else if (title == "reboot") {
            val cell = holder as? UnlockCell
            if (cell != null) {
                // The command type is set so that the same UnlockCell layout acts as a reboot
                // button.
                cell.getButton().setCommandType(CommandType.Reboot)
                cell.getButton().setHardwareType(device.getHwType())
                rebootButton = cell.getButton()
                updateButtons(device)
            }
        } else if (title == "send_test_commands") {
            val cell = holder as? UnlockCell
            if (cell != null) {
                cell.getButton().setCommandType(CommandType.SendTestCommands)
                cell.getButton().setHardwareType(device.getHwType())
                testCommandsButton = cell.getButton()
                updateButtons(device)
            }
        } else if (title in listOf(getString(R.string.advanced_settings), getString(R.string.add_photo), getString(R.string.update_firmware), getString(R.string.transfer_unit_controller), getString(R.string.lock_diagnostics), getString(R.string.sync_lock), getString(R.string.test_access_codes))) {
            val cell = holder as? NextCell
            cell?.getTextView()?.text = title
        } else if (title == getString(R.string.unit_alarm)) {
            val cell = holder as? SwitchCell

            // The switch starts from the stored value. The key passed next is how
            // switchValueChanged tells the two switches apart.
            cell?.setup(device.getAlarmsOn())
            cell?.getTextView()?.text = title
            cell?.setDelegate(this, "unit_alarm", indexPath)
        } else if (title == getString(R.string.front_motion)) {
            val cell = holder as? SwitchCell

            cell?.setup(device.getFrontMotion())
            cell?.getTextView()?.text = title
            cell?.setDelegate(this, "front_motion", indexPath)
        } else if (title == "delete") {
            val cell = holder as? DeleteCell
            cell?.getDelete()?.setOnClickListener { deleteTapped() }
        } else if (title == getString(R.string.manufacturing_info)) {
            val cell = holder as? ManufacturingInfoCell
            // This may be null while the request is pending. getManufacturingData calls
            // notifyDataSetChanged to bind it again once loaded.
            cell?.setup(manufacturingData)
        } else {
            val cell = holder as? DetailCell
            // The remaining rows, such as name, MAC and voltages, use the two-argument setup,
            // unlike type and location, which pass false.
            cell?.setup(detailObject, this@DeviceDetailActivity)
        }
    }

    /**
     * Only navigation rows react to a tap. The name, location, button and switch rows are handled
     * by their own cells.
     */
    override fun itemTapped(indexPath: IndexPath) {
        val detailObject = rows[indexPath.row]

        debugLog(TAG, "ITEM TITLE: ${detailObject.title}")

        val title = detailObject.title
        when  {
            title == getString(R.string.advanced_settings) -> {
                val intent = Intent(this, LockSettingsActivity::class.java)
                intent.putExtra("device", device)
                startActivity(intent)
            }

            title == getString(R.string.update_firmware) -> {
                val intent = Intent(this, UpdateFirmwareActivity::class.java)
                intent.putExtra("device", device)
                startActivity(intent)
            }

            title == getString(R.string.transfer_unit_controller) -> {
                // Start selectDeviceUnitActivity
                startActivityForResult(Intent(this, SelectDeviceUnitActivity::class.java), SELECT_UNIT)
            }

            title == getString(R.string.lock_diagnostics) -> {
                val intent = Intent(this, DiagnosticLockActivity::class.java)
                intent.putExtra("device", device)
                startActivity(intent)
            }

            title == getString(R.string.sync_lock) -> {
                val intent = Intent(this, SyncUnitControllerActivity::class.java)
                intent.putExtra("device", device)
                startActivity(intent)
            }

            title == getString(R.string.test_access_codes) -> {
                val intent = Intent(this, TestAccessCodesActivity::class.java)
                // Test access codes receive only the UUID, while the other screens receive the
                // whole device.
                intent.putExtra("uuid", device.uuid)
                startActivity(intent)
            }

            title == getString(R.string.add_photo) -> {
                val intent = Intent(this@DeviceDetailActivity, CaptureImageActivity::class.java)
                // Shares CAPTURE_IMAGE with editImageTapped, so both paths end in the same upload
                // branch of onActivityResult.
                startActivityForResult(intent, CAPTURE_IMAGE)
            }
        }
    }

    /**
     * Deletion happens only after confirmation, through deleteDevice.
     */
    private fun deleteTapped() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete)
            .setMessage(R.string.delete_unit_controller)
            .setPositiveButton(R.string.delete) { _, _ ->
                deleteDevice()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->}
            .create()
            .show()
    }

    /**
     * Sends the prepared lock array to createLocks. A non-null callback value is treated as
     * failure and opens a retry dialog that resends the same array, so retries repeat only the
     * create step.
     */
    private fun transferLock(unitName: String, locks: JSONArray) {
        ApiClient(this).createLocks(locks) {

            if (it != null) {
                runOnUiThread {
                    retryTransferDialog(unitName, locks)
                }

            } else {
                // On success the user's locks are reloaded. Confirming the dialog closes this
                // screen and opens MainActivity, because the old device record is gone.
                runOnUiThread {
                    // Refresh units for user
                    ApiClient(this).getLocksByUser()

                    // Success
                    AlertDialog.Builder(this)
                        .setTitle(R.string.success)
                        .setMessage(getString(R.string.unit_controller_transferred) + " " + unitName + " " + getString(R.string.successfully))
                        .setPositiveButton(R.string.ok) { _, _ ->
                            finish()
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                        .create()
                        .show()
                }
            }
        }
    }

    private fun retryTransferDialog(unitName: String, locks: JSONArray) {
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.transfer_unit_controller_failed)
            .setPositiveButton(R.string.retry) { _, _ ->
                transferLock(unitName, locks)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->}
            .create()
            .show()
    }

    /**
     * Deletes the lock on the server first. Only on success does it remove the local record, build
     * a new lock entry from the old hardware version and MAC with the chosen unit name, and send
     * it through transferLock.
     */
    private fun transferDevice(unitName: String) {
        // Transfer unit to new name
        ApiClient(this).deleteLock(device.uuid) {
            if (it != null) {
                errorDialog(it)

            } else {
                runOnUiThread {
                    // Delete device locally
                    val db = DatabaseHelper(this)
                    // The in-memory device object is still read after the database delete, to fill
                    // the new lock entry.
                    db.deleteDevice(device)

                    // Create new lock
                    val lockObj = JSONObject()
                    // accumulate on a fresh JSONObject stores the value like put, since none of
                    // these keys exist yet.
                    lockObj.put("hwVersion", device.hwVersionString)
                    lockObj.accumulate("mac", device.mac)
                    lockObj.accumulate("name", unitName)
                    lockObj.accumulate("unitName", unitName)
                    lockObj.accumulate("zoneId", -1)
                    val locks = JSONArray()
                    locks.put(lockObj)

                    // Create unit
                    transferLock(unitName, locks)
                }
            }
        }
    }

    private fun deleteDevice() {
        ApiClient(this).deleteLock(device.uuid) {
            if (it != null) {
                // No error dialog is shown if the screen is already closing.
                if (!isFinishing) {
                    runOnUiThread {
                        errorDialog(it)
                    }
                }
            } else {
                runOnUiThread {
                    val db = DatabaseHelper(this)
                    db.deleteDevice(device)

                    // The screen closes only after both the server and local deletes have
                    // completed.
                    finish()
                }
            }
        }
    }

    // DeviceControllerDelegate
    override fun didDiscover(noke: NokeDevice, type: DeviceType) {
        if (deviceSet && noke.getMac() == device.mac) {

        }
    }

    override fun didConnect(noke: NokeDevice) { }

    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) { }

    /**
     * Clearing the command makes the next updateButtons push connection state to all buttons
     * again.
     */
    override fun didDisconnect(noke: NokeDevice) {
        commandType = null
    }

    override fun didUnlock(noke: NokeDevice) { }

    override fun locationAccessNotGranted() { }

    // DetailCell Delegate
    override fun saveTapped(title: String, value: String) {
        // Dispatches by the localized row title. Name and type pass only the changed field, while
        // location passes nothing because updateDevice reads selectedLocation.
        if (title == getString(R.string.name)) {
            updateDevice(value, null)
        } else if (title == getString(R.string.type)) {
            updateDevice(null, value)
        } else if (title == getString(R.string.location)) {
            updateDevice(null, null)
        } else if (title == getString(R.string.mac)) {
            updateMac(value)
        }
    }

    /**
     * The chosen value comes back in onActivityResult under SELECT_ITEM, tagged with the
     * "selectType" given here.
     */
    override fun editTapped(title: String) {
        if (title == getString(R.string.type)) {
            val intent = Intent(this, SelectItemActivity::class.java)
            intent.putExtra("selectType", "Hardware")
            startActivityForResult(intent, SELECT_ITEM)
        }

        if (title == getString(R.string.location)) {
            val intent = Intent(this, SelectItemActivity::class.java)
            intent.putExtra("selectType", "Location")
            startActivityForResult(intent, SELECT_ITEM)
        }
    }

    private fun updateMac(mac: String) {
        // Send mac address update to backend
        // If successful update locally

        ApiClient(this).editLockMac(device.uuid, mac) { error, _ ->
            if (error == null) {
                debugLog(TAG, "ERROR IS : $error")

                // The new MAC is written to the in-memory record and the database, and rows are
                // not rebuilt here.
                device.mac = mac
                val db = DatabaseHelper(this)
                db.updateDevice(device)

            } else {
                runOnUiThread {
                    errorDialog(error)
                }
            }
        }
    }

    /**
     * A null argument keeps the device's current value. Example: saveTapped(name, "A12") gives
     * deviceName "A12", the current hardware type name and sendSync "". saveTapped(type, "X")
     * instead gives type "X" and sendSync "setup".
     */
    private fun updateDevice(newName: String?, newType: String?)  {
        val deviceName = if (newName != null) { newName
        } else { device.name }

        var type = if (newType != null) { newType
        } else { device.getHwType().name }

        // Example: selectedLocation set to the localized "Indoor" string sends "indoor". A string
        // that matches no known label sends "".
        val installLocation = if (selectedLocation != null) {
            serverLocationString(selectedLocation ?: "")
        } else { device.getInstallLocation() }

        // Sync is only requested when a new type is given
        val sendSync = if (newType == null && newType != device.getHwType().name) { ""
        } else { "setup" }

        // The server receives the name, type, sync flag and location together, so every field is
        // resent even when only one changed.
        ApiClient(this).editLock(device.uuid, deviceName, type, sendSync, installLocation) { error, _ ->
            if (error != null) {
                runOnUiThread {
                    errorDialog(error)
                }
            } else {
                // The sent values are copied back to the local record, which setRows redraws the
                // rows from; the sync dialog is shown only when a type was sent.
                device.name = deviceName
                // The type string is parsed back into HardwareType for the local record.
                device.hwType = HardwareType.fromString(type)
                device.installLocation = installLocation
                DatabaseHelper(this).updateDevice(device)

                runOnUiThread {
                    if (sendSync == "setup") {
                        requiresSyncDialog()
                    }

                    setRows()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Tells the user the device was updated after a type change. It only informs and takes no
     * action.
     */
    fun requiresSyncDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.device_updated)
            .setPositiveButton(R.string.ok) { dialog,_ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    //DeviceErrorDelegate
    override fun showBluetoothErrorDialog(mac: String) {
        // Clearing commandType lets all buttons receive connection state again after a Bluetooth
        // failure.
        commandType = null

        checkLockNoBluetooth(this, mac)
    }

    override fun showErrorDialog(message: String) {
        commandType = null

        runOnUiThread {
            val errorDialog = AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNegativeButton(R.string.ok) { _,_ -> }
                .create()

            // show can still fail if the window is gone. The exception is logged and the dialog
            // skipped.
            try {
                if (!isFinishing) {
                    errorDialog.show()
                }
            } catch (e: Exception) {
                Log.e("DIALOG", "Bad Token Exception")
            }
        }
    }

    /**
     * SEError values go to the shared errorDialog extension, unlike the plain-message overload
     * above.
     */
    override fun showErrorDialog(error: SEError) {
        errorDialog(error)
    }

    override fun didDismissError() { }

    /**
     * Asks the server to make the device beep. Only success shows a dialog, and a failure produces
     * no message.
     */
    private fun clickLocate() {
        ApiClient(this).locateLock(device.uuid) {
            if (it == null) {
                runOnUiThread {
                    val locateDialog = AlertDialog.Builder(this)
                        .setTitle(R.string.locating_unit)
                        .setMessage(R.string.unit_controller_beep)
                        .setNegativeButton(R.string.ok) { _, _ -> }
                        .create()

                    try {
                        if (!isFinishing) {
                            locateDialog.show()
                        }
                    } catch (e: Exception) {
                        Log.e("DIALOG", "Bad Token Exception")
                    }
                }
            }
        }
    }

    override fun switchValueChanged(key: String, value: Boolean, index: IndexPath) {
        // The key set in bindData selects the server call. On success the new value is written to
        // the local record and the database.
        if (key == "front_motion") {

            ApiClient(this).editLock(device.uuid, null,  value) {
                if (it != null) {
                    errorDialog(it)
                } else {
                    device.setFrontMotion(value)

                    val db = DatabaseHelper(this)
                    db.updateDevice(device)
                }
            }
        } else if (key == "unit_alarm") {
            ApiClient(this).editLock(device.uuid, value) {
                if (it != null) {
                    errorDialog(it)
                } else {
                    device.setAlarmsOn(value)

                    val db = DatabaseHelper(this)
                    db.updateDevice(device)
                }
            }
        }
    }

    // RssiUpdateDelegate
    override fun didUpdateRssi(noke: NokeDevice) {
        /*
        * this updates the rssi specified on the details page of the device.
        * */

        if (deviceSet && noke.getMac() == device.mac) {
            // Updates the signal views only after the signal row has been bound at least once.
            signalStrengthIndex?.let {
                // Built from the live NokeDevice rather than the persisted record, so the shown
                // RSSI is the latest scan value.
                val vm = NokeDeviceViewModel(noke, this@DeviceDetailActivity)

                signalStrengthImage?.setImageDrawable(vm.rssiDrawable())
                signalStrengthLabel?.setText(vm.rssiString())
            }
        }
    }

    /**
     * Converts a localized location label back to its server key. Any other text, including an
     * empty string, becomes "".
     */
    private fun serverLocationString(fromString: String): String {
        return when (fromString) {
            getString(R.string.indoor) -> "indoor"
            getString(R.string.outdoor) -> "outdoor"
            getString(R.string.indoor_climate_control) -> "indoor_climate_control"
            getString(R.string.unknown) -> "unknown"
            else -> ""
        }
    }

    /**
     * Replacing the photo uses the same capture flow and upload branch as Add Photo.
     */
    override fun editImageTapped() {
        val intent = Intent(this, CaptureImageActivity::class.java)
        startActivityForResult(intent, CAPTURE_IMAGE)
    }

    /**
     * The photo is deleted only after confirmation, through deleteImage.
     */
    override fun deleteImageTapped() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_photo)
            .setMessage(R.string.this_cannot_be_undone)
            .setPositiveButton(R.string.delete) { _, _ ->
                deleteImage(device.uuid)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->}
            .create()
            .show()
    }

    override fun imageTapped(image: Bitmap) {
        val fragment = ImageDetailDialogFragment()
        fragment.setBitmap(image)
        fragment.show(supportFragmentManager, "image")
    }

    /**
     * On success the stored URL is cleared, which swaps the image row for the add-photo row.
     */
    private fun deleteImage(uuid: String) {
        ApiClient(this).deleteImage(ImageType.Lock, uuid) {
            if (it != null) {
                errorDialog(it)
            } else {
                updateDeviceUrlAndReloadData(null)
            }
        }
    }

    /**
     * Reloads the record from the database before changing it, so the URL is set on the latest
     * persisted copy. Example: a null URL removes the image row, and setRows adds Add Photo if the
     * user has ManageLocks.
     */
    private fun updateDeviceUrlAndReloadData(imageUrl: String?) {
        DatabaseHelper(this).fetchDeviceByUUID(device.uuid) { fetchedDevice ->
            if (fetchedDevice != null) {
                fetchedDevice.imageUrl = imageUrl
                DatabaseHelper(this).updateDevice(fetchedDevice)

                runOnUiThread {
                    // device is replaced on the UI thread before setRows, because setRows reads
                    // device.imageUrl.
                    device = fetchedDevice

                    setRows()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Fetches manufacturing details for support users. Errors and empty arrays are ignored, which
     * leaves manufacturingData null.
     */
    private fun getManufacturingData(mac: String, hwVersion: String) {
        ApiClient(this).getManufacturingData(mac, hwVersion) { error, data ->
            if (data != null) {
                if (data.length() > 0) {
                    // Only the first element of the response is kept.
                    manufacturingData = data.getJSONObject(0)

                    runOnUiThread {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
