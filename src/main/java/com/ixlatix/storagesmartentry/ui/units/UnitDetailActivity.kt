/*
 * Shows one storage unit and drives every action on it: building its detail rows, unlocking,
 * unshackling, locating, holds, sharing, checkout and replacing its lock. fetchUnit() loads the
 * unit and its devices from the local database. It then posts setRows() and setupAdapter() to the
 * UI thread, and the adapter calls back into numberOfRows(), viewType(), viewHolder() and
 * bindData() to draw one cell per DetailObject in rows. Rows are told apart only by their title
 * string, so viewType(), bindData() and itemTapped() must all match the same titles. bindData()
 * keeps references to the bound buttons and labels in fields, and device-controller, database and
 * dialog callbacks later update those views directly.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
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
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.database.entities.SEHold
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.UnlockMethod
import com.ixlatix.storagesmartentry.database.entities.stringValue
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.extensions.remoteUnlockDialog
import com.ixlatix.storagesmartentry.extensions.toast
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.helpers.VoltageFormatHelper
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.more.ScanLockActivity
import com.ixlatix.storagesmartentry.ui.notes.UnitNotesActivity
import com.ixlatix.storagesmartentry.ui.users.AddUserActivity
import com.ixlatix.storagesmartentry.ui.users.UsersForUnitActivity
import com.ixlatix.storagesmartentry.viewmodels.NokeDeviceViewModel
import com.ixlatix.storagesmartentry.views.ActionSheetDialog
import com.ixlatix.storagesmartentry.views.ActionSheetDialogAction
import com.ixlatix.storagesmartentry.views.ConnectionStateButton
import com.ixlatix.storagesmartentry.views.DeleteCell
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.DetailCellDelegate
import com.ixlatix.storagesmartentry.views.NextCell
import com.ixlatix.storagesmartentry.views.SwitchCell
import com.ixlatix.storagesmartentry.views.UnlockCell
import java.util.Date

/**
 * Acts as its own adapter data source and delegate, and as the delegate for device RSSI and error
 * events, detail-cell saves, switch changes and the hold dialogs. Because of this, most user and
 * device events arrive as overrides below. Each such event ends in an ApiClient call, a local
 * database update or a change to one of the cached views.
 */
class UnitDetailActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate, UnlockMethodListener, NokeDeviceController.RssiUpdateDelegate, DetailCellDelegate, NokeDeviceController.DeviceErrorDelegate, SwitchCell.SwitchCellDelegate,
        AddHoldDelegate, HoldDurationDelegate, ScheduleHoldDelegate, HoldActionsDialog.HoldRemovedDelegate {

    /**
     * View-type ids shared by viewType() and viewHolder(). For each id, viewType() and
     * viewHolder() must agree on the cell class, because bindData() casts the holder with as? and
     * quietly skips a row whose holder has the wrong type.
     */
    private val SWITCH_CELL = 6
    private val DELETE_CELL = 5
    private val SYNC_CELL = 4
    private val UNLOCK_BUTTON = 3
    private val DETAIL_CELL = 2
    private val BASIC_CELL = 1

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var unit: SEUnit
    /**
     * Devices attached to the unit, replaced on each fetchUnit(). Empty until the first fetch. Row
     * building, hold lookups and every firstOrNull() call read it.
     */
    private var devices: List<PersistedNokeDevice> = listOf()
    private lateinit var shareButton: TextView
    private lateinit var toolbar: Toolbar
    lateinit var recyclerView: RecyclerView
    private var unlockButton: ConnectionStateButton? = null
    private var unshackleButton: ConnectionStateButton? = null
    private var locateButton: ConnectionStateButton? = null
    private var holdOpenButton: ConnectionStateButton? = null
    private var requestAccessButton: ConnectionStateButton? = null
    /**
     * Backing list for the adapter. setRows() replaces it with a new list, so the adapter must
     * re-read rows through numberOfRows() and bindData() rather than hold on to a copy.
     */
    var rows: MutableList<DetailObject> = mutableListOf()
    /**
     * Positions and views captured in bindData() when the matching row is bound. They stay null
     * until then, so their users check for null or use ?. before touching them.
     */
    private var unlockIndex: IndexPath? = null
    private var unshackleIndex: IndexPath? = null
    private var unlockMethodIndex: IndexPath? = null
    private var signalStrengthIndex: IndexPath? = null
    /**
     * Signal-strength image and label kept from the bound detail cell, so didUpdateRssi() can
     * write into them without rebinding the row.
     */
    private var signalStrengthImage: ImageView? = null
    private var signalStrengthLabel: EditText? = null
    private var unlockMethodLabel: EditText? = null
    /**
     * First device of the unit as chosen by getFirstDevice(). It feeds the voltage, temperature,
     * gateway and last-updated rows, and it filters RSSI updates by MAC.
     */
    private var device: PersistedNokeDevice? = null



    companion object {
        val TAG: String = UnitDetailActivity::class.java.simpleName
    }

    /**
     * Binds the views before fetching, because fetchUnit() writes to shareButton, toolbar and
     * recyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_unit_detail)

        setViews()
        // Without a launching intent, nothing is fetched and the list stays without an adapter.
        if (intent == null) {
            debugLog(TAG, "No unit uuid")
            return
        } else {
            // A missing "unitUUID" extra is passed on as an empty string, so the database lookup
            // still runs and its null result leads to the "NO UNIT" log.
            fetchUnit(intent.getStringExtra("unitUUID") ?: "")
        }
    }

    /**
     * Handles the two results started from this screen. Any result other than RESULT_OK is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                // Request 10 comes back from UnitLocksActivity in selecting mode with the lock the
                // user picked. That lock then enters the replace flow through replaceDevice().
                10 -> {
                    if (data != null) {
                        val selectedDevice = data.getParcelableExtra<PersistedNokeDevice>("selectedDevice")
                        if (selectedDevice != null) {
                            replaceDevice(selectedDevice)
                        }
                    }
            }
                // Request 11 comes back from ScanLockActivity after a replacement, so the unit and
                // its locks are reloaded.
                11 -> { refresh() }
            }
        }
    }

    /**
     * Registers on the shared controller each time the screen returns, so RSSI and device errors
     * reach this instance and not a screen shown earlier. Any scan in progress is also stopped.
     */
    override fun onResume() {
        super.onResume()
        // Set up an RssiUpdateDelegate so we will be notified when we have an rssi to show
        NokeDeviceController.getInstance(this).setRssiDelegate(this)
        NokeDeviceController.getInstance(this).setErrorDelegate(this)
        NokeDeviceController.getInstance(this).stopScanningForAllDevices()
    }

    /**
     * Must run before fetchUnit(), which uses these lateinit views. A swipe-to-refresh leads to
     * refresh().
     */
    fun setViews() {
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        shareButton = findViewById<TextView>(R.id.share_button)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        swipeRefreshLayout.setOnRefreshListener { refresh() }
    }

    /**
     * Tenants reload their whole lock list. Employees reload this one unit's lock details and then
     * read the unit again from the database. Both paths pause scanning during the request and
     * restart it afterwards.
     */
    private fun refresh() {
        if (PermissionHelper(this).isClient()) {
            fetchUnits()
        } else {
            // A swipe before fetchUnit() has set the unit would otherwise throw on the
            // uninitialized lateinit field.
            if (!this::unit.isInitialized) { return }
            NokeDeviceController.getInstance(this).stopScanning(this)
            // The completion hops to the UI thread because it touches views. fetchUnit() then
            // rebuilds rows from whatever the request stored locally.
            getLockDetails(unit.uuid) {
                runOnUiThread {
                    NokeDeviceController.getInstance(this).startScanning(3000)
                    swipeRefreshLayout.isRefreshing = false
                    recyclerView.adapter?.notifyDataSetChanged()
                    fetchUnit(unit.uuid)
                }
            }
        }
    }

    /**
     * Pauses scanning, asks the API for the signed-in user's locks, then restarts scanning with
     * startScanning(3000). It stops the refresh spinner and runs the optional completion on the UI
     * thread.
     */
    private fun fetchUnits(completion:(() -> Unit)? = null) {
        NokeDeviceController.getInstance(this).stopScanning(this)
        ApiClient(this).getLocksByUser {
            runOnUiThread {
                NokeDeviceController.getInstance(this).startScanning(3000)
                completion?.invoke()
                swipeRefreshLayout.isRefreshing = false
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows an API error when there is one, but calls the completion in both cases, so the refresh
     * spinner is always cleared.
     */
    private fun getLockDetails(uuid: String, completion: () -> Unit) {
        ApiClient(this).getLockDetails(uuid) {
            if (it != null) {
                errorDialog(this, it)
            }
            completion()
        }
    }

    /**
     * Builds rows inside the selected-site callback, because the employee unlock rule needs
     * site.installerAccountsEnabled. Tenants get navigation rows plus action rows. Employees get
     * device readings, permission-gated navigation rows and action rows. Some rows are inserted at
     * fixed positions, so the order of the steps below matters.
     */
    private fun setRows() {
        SiteHelper.selectedSite(this) { site ->
            val dateFormatter = DateFormatHelper()
            // A missing or unparsable last-updated date shows the "unknown" string instead of a
            // formatted date and time.
            val updateDate = dateFormatter.date(device?.lastUpdatedDate, true)
            val lastUpdated = if (updateDate == null) {
                getString(R.string.unknown)
            } else {
                DateFormatHelper().string(updateDate, DateFormatHelper.DateType.DATE_AND_TIME, true, this)
            }

            // Tenant list: name, users and activity always, then the locks row, share, unlock
            // method, the "unlock" tag and locate. Each of these later rows appears only when its
            // condition holds.
            if (PermissionHelper(this).isClient()) {
                // Set Rows for tenants
                rows = mutableListOf(
                        DetailObject(getString(R.string.name), false, unit.name),
                        DetailObject(getString(R.string.users), false, ""),
                        DetailObject(getString(R.string.activity), false, "")
                )
                // Tenants see the locks row only when a lock exists and the unit is rentable.
                // getLocksString() here always gives the "Locks: n" form.
                if (devices.isNotEmpty()) {
                    if (unit.accessType == AccessType.Rentable) {
                        rows.add(DetailObject(getLocksString(), false, ""))
                    }
                }


                if (SiteHelper.allowManagerShares()) {
                    rows.add(DetailObject(getString(R.string.share), false, ""))
                }

                // All tenant action rows need at least one device. The unlock-method row also
                // needs the OneStepUnlock flag and a rentable unit, and it shows the first
                // device's current method.
                if (devices.isNotEmpty()) {
                    val flags = FeatureFlagHelper(this)
                    if (flags.has(FeatureFlagHelper.Feature.OneStepUnlock)) {
                        if (unit.accessType == AccessType.Rentable) {
                            rows.add(DetailObject(getString(R.string.unlock_method), false, stringValue(devices.first().unlockMethod(this), this)))
                        }
                    }
                    // "unlock" is a fixed, untranslated tag. viewType() maps it to UNLOCK_BUTTON,
                    // and bindData() wires it to the first device.
                    rows.add(DetailObject("unlock", false, ""))

                    if (unit.accessType == AccessType.Rentable) {
                        rows.add(DetailObject(getString(R.string.locate), false, ""))
                    }
                }

                // This second site lookup adds the checkout row (UnitDetailSiteCallback), then
                // refreshes the adapter once the tenant rows are in place.
                SiteHelper.selectedSite(this) {
                    UnitDetailSiteCallback(this)(it)
                    runOnUiThread {
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }

            } else {
                // Employee list starts with seven rows at positions 0 to 6, ending with last
                // updated. Missing voltages show as formatted 0. The remove() calls and
                // fixed-position inserts below depend on this order.
                rows = mutableListOf(
                        DetailObject(getString(R.string.name), true, unit.name),
                        DetailObject(getString(R.string.battery_voltage), false, VoltageFormatHelper.formatVoltage(device?.batteryVoltage ?: 0)),
                        DetailObject(getString(R.string.wired_voltage), false, VoltageFormatHelper.formatVoltage(device?.wiredVoltage ?: 0)),
                        DetailObject(getString(R.string.signal_strength), false, ""),
                        DetailObject(getString(R.string.temperature), false, device?.temperatureString(this) ?: "Unknown"),
                        DetailObject(getString(R.string.gateway_status), false, device?.gatewayStatusString(this) ?: "Offline"),
                        DetailObject(getString(R.string.last_updated), false, lastUpdated))

                // If the unit belongs to the current user
                if (unit.userUUID == SharedPreferencesHelper(this).userUUID) {
                    rows.add(DetailObject(getString(R.string.users), false, ""))
                }

                // With no devices, this row reads as the "add unit controller" text, and tapping
                // it starts the add flow in itemTapped().
                rows.add(DetailObject(getLocksString(), false, ""))

                // Index 7 puts the exit switch right after last updated. Example for a non-owner:
                // [name, battery, wired, signal, temp, gateway, updated, locks] gains is_exit at
                // 7, just before locks. This runs before the gateway rows are removed, so index 7
                // is still valid.
                if (unit.accessType != AccessType.Rentable && PermissionHelper(this).has(PermissionHelper.Permission.ManageLocks)) {
                    rows.add(7, DetailObject(getString(R.string.is_exit), false, ""))
                }

                // Gateway details are only shown when there are devices and the user may view gateways
                if (devices.isNullOrEmpty() || !PermissionHelper(this).has(PermissionHelper.Permission.SupportViewGateways)) {
                    // Builds DetailObjects with the same values as those added above, so remove()
                    // can find them by equality. If the values differed, the rows would stay.
                    rows.remove(DetailObject(getString(R.string.temperature), false, device?.temperatureString(this) ?: "Unknown"))
                    rows.remove(DetailObject(getString(R.string.gateway_status), false, device?.gatewayStatusString(this) ?: "Offline"))
                    rows.remove(DetailObject(getString(R.string.last_updated), false, lastUpdated))
                }
                if (unit.iconType != HardwareType.Alarm && unit.iconType != HardwareType.Repeater) {
                    // Rental status goes at index 1, just under the name, for all hardware except
                    // alarms and repeaters. It is inserted after the removals, so it doesn't shift
                    // their positions.
                    rows.add(1, DetailObject(getString(R.string.rental_status), false, unit.rentalState.toString()))
                }

                if (PermissionHelper(this).has(PermissionHelper.Permission.ViewNotes)) {
                    rows.add(DetailObject(getString(R.string.tasks), false, ""))
                }

                if (!devices.isNullOrEmpty()) {
                    if (PermissionHelper(this).has(PermissionHelper.Permission.ManageLocks)) {
                        if (PermissionHelper(this).has(PermissionHelper.Permission.DeleteLocks)) {
                            // Replacing a controller needs both ManageLocks and DeleteLocks.
                            rows.add(DetailObject(getString(R.string.replace_unit_controller), false, ""))
                        }
                    }
                    // If the unit is rented, employee can unlock as long as he is a manager and the unit is shared with managers
                    // OR
                    // If the unit belongs to the employee, he can unlock
                    // OR
                    // If the employee has an installer account and the site has installer accounts enabled, he can unlock
                    // OR
                    // If unlock override is enabled and the employee has override or emergency unlock access
                    if (unit.rentalState != RentalState.Rented || (PermissionHelper(this).has(PermissionHelper.Permission.OpenManagerShares) && unit.shareWManagers) || (unit.userUUID == SharedPreferencesHelper(this).userUUID)
                            || (PermissionHelper(this).has(PermissionHelper.Permission.InstallerAccount) && site.installerAccountsEnabled)
                            || FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.UnlockOverride) && PermissionHelper(this).hasOneOf(listOf(PermissionHelper.Permission.AccessOverrideUnlock, PermissionHelper.Permission.AccessEmergencyUnlock))) {
                        // The unlock row is added only when the rule above passes. Any one of its
                        // five conditions is enough.
                        rows.add(DetailObject("unlock", false, ""))
                        // Only padlocks get a second "unshackle" action row, which reuses the
                        // unlock cell.
                        if (unit.iconType == HardwareType.Padlock) {
                            rows.add(DetailObject("unshackle", false, ""))
                        }
                    }
                }

                // Hold Open appears when at least one device reports canAddHold().
                if (!devices.isNullOrEmpty() && canAddHold()) {
                    rows.add(DetailObject("hold_open", false, ""))
                }

                if (!devices.isNullOrEmpty()) {
                    rows.add(DetailObject(getString(R.string.locate), false, ""))
                }

                // A unit already shared with managers offers a decline action to the employee.
                if (unit.shareWManagers) {
                    rows.add(DetailObject(getString(R.string.decline_share), false, ""))
                }

                // If the unit is rented, we want to display the RequestAccess button
                if (unit.rentalState == RentalState.Rented && PermissionHelper(this).has(PermissionHelper.Permission.OpenManagerShares) && FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.RequestUnitAccess)) {
                    // Request access needs the unit to be rented, the OpenManagerShares permission
                    // and the RequestUnitAccess flag. Most rented units that can't be unlocked
                    // directly get this button instead.
                    rows.add(DetailObject(getString(R.string.request_access), false, ""))
                }
            }
        }
    }

    /**
     * Reads the unit and its devices from the local database. It sets the unit, device and devices
     * fields, then posts the row build, the adapter setup and the button-state updates to the UI
     * thread. It finally starts observing the first device so that later changes to its connection
     * state repaint the buttons.
     */
    private fun fetchUnit(unitUUID: String) {
        debugLog(TAG, "Fetching unit with uuid")
        DatabaseHelper(this).fetchUnitByUUID(unitUUID) { units ->
            var foundUnit: Boolean = false

            if (units != null) {
                // Set before any posted block runs, because setRows(), bindData() and the click
                // handlers all read unit.
                unit = units.unit
                // Set up the share button
                shareButton.setOnClickListener { shareTapped() }

                runOnUiThread {
                    // The whole toolbar is hidden unless the signed-in user owns the unit and the
                    // EmployeesShareUnits flag is on.
                    val hideShare = unit.userUUID != SharedPreferencesHelper(this).userUUID || !FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.EmployeesShareUnits)
                    toolbar.visibility = if (hideShare) { View.GONE } else { View.VISIBLE }
                }

                // devices and the first device are set before setRows() is posted, so the posted
                // row build sees this unit's device list and reads the voltage, temperature and
                // gateway rows from its first device.
                devices = units.devices.map { it.device }
                // getFirstDevice() picks which of the unit's devices drives the detail rows and
                // the unlock and unshackle buttons.
                val firstDevice = units.getFirstDevice(this)
                device = firstDevice

                runOnUiThread {
                    setRows()
                    // Setting up the adapter and data after using runOnUiThread, because we need to call setRows() first.
                    setupAdapter()
                }

                // With no first device, the buttons keep their default state and are not observed.
                if (firstDevice != null) {
                    // If we can get the device, update it to show the current connection state
                    debugLog("SETTINGS", "UPDATE BUTTON: ${unlockButton} CONNECTION STATE: ${firstDevice.connectionState.ordinal}")
                    runOnUiThread {
                        unlockButton?.setOverrideEnabled(true)
                        // The unlock button may show the forced Discovered state from
                        // getConnectionState(), while unshackle always shows the real connection
                        // state. If the cells haven't been bound yet, the buttons are still null
                        // and these calls do nothing. The observer below supplies later updates.
                        unlockButton?.setConnectionState(getConnectionState(firstDevice).ordinal)
                        unshackleButton?.setConnectionState(firstDevice.connectionState.ordinal)
                    }

                    // Lastly, observe the device, so that the views can update when connection state changes
                    observeDevice(firstDevice)
                    foundUnit = true
                }
            }

            // foundUnit is true only when both the unit and a first device were found.
            if (!foundUnit) {
                // Neither the unit nor its first device could be found locally
                debugLog(TAG, "NO UNIT")
            }
        }
    }

    /**
     * Unlock goes through the permission and remote-unlock checks in setClickListenersUnlock().
     * Unshackle goes straight to the controller. Both buttons may be null, depending on which rows
     * have been bound.
     */
    private fun setClickListeners(unwrappedDevice: PersistedNokeDevice) {
        unlockButton?.setOnClickListener { setClickListenersUnlock(unwrappedDevice) }
        unshackleButton?.setOnClickListener { NokeDeviceController.getInstance(this).clickUnshackle(unwrappedDevice, this) }
    }

    /**
     * Chooses between the override dialog, a remote-unlock prompt and a direct Bluetooth unlock. A
     * rented rentable unit that isn't shared with managers, tapped by a non-installer who has
     * override or emergency access while the UnlockOverride flag is on, goes to overrideDialog()
     * and nowhere else.
     */
    private fun setClickListenersUnlock(unwrappedDevice: PersistedNokeDevice) {
        if (unit.accessType == AccessType.Rentable &&
                unit.rentalState == RentalState.Rented &&
                !PermissionHelper(this).has(PermissionHelper.Permission.InstallerAccount) &&
                FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.UnlockOverride) &&
                PermissionHelper(this).hasOneOf(listOf(PermissionHelper.Permission.AccessOverrideUnlock, PermissionHelper.Permission.AccessEmergencyUnlock))) {
            // If the unit is shared with managers, the override prompt is skipped and the normal
            // unlock path below is used.
            if (!unit.shareWManagers) {
                overrideDialog(unwrappedDevice)
                return
            }
        }

        // A tenant with a Noke One, a past entry open and the TenantRemoteUnlock flag gets the
        // remote-unlock prompt when the real connection state is Disconnected, even though the
        // button shows Discovered.
        if (unwrappedDevice.isNokeOne && SharedPreferencesHelper(this).hasOpenedEntry && FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.TenantRemoteUnlock) && PermissionHelper(this).isClient() && unwrappedDevice.connectionState == ConnectionState.Disconnected) {
            this.remoteUnlockDialog(mac = unwrappedDevice.mac, isNokeOne = unwrappedDevice.isNokeOne)
        } else {
            debugLog("REMOTEUNLOCK", "CLICK UNLOCK")
            // The displayed state decides: Discovered unlocks over Bluetooth, Disconnected offers
            // remote unlock, and any other state leaves the tap with no effect.
            if (getConnectionState(unwrappedDevice) == ConnectionState.Discovered) { NokeDeviceController.getInstance(this).clickUnlock(unwrappedDevice, this) }
            else if (getConnectionState(unwrappedDevice) == ConnectionState.Disconnected) { this.remoteUnlockDialog(mac = unwrappedDevice.mac, isNokeOne = unwrappedDevice.isNokeOne) }
        }
    }

    /**
     * Reports a Noke One as Discovered for tenants who have opened an entry before and have
     * TenantRemoteUnlock, so their unlock button is enabled even when out of range. All other
     * devices report their stored state.
     */
    private fun getConnectionState(device: PersistedNokeDevice): ConnectionState {
        if (device.isNokeOne && SharedPreferencesHelper(this).hasOpenedEntry && FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.TenantRemoteUnlock) && PermissionHelper(this).isClient()) {
            return ConnectionState.Discovered
        } else {
            return device.connectionState
        }
    }

    /**
     * The LiveData is observed with this activity as the lifecycle owner, so updates stop when the
     * activity is destroyed. Each change repaints unlock with the adjusted state and unshackle
     * with the raw state, as in fetchUnit().
     */
    private fun observeDevice(device: PersistedNokeDevice) {
        DatabaseHelper(this).observeDeviceWithUUID(device.uuid) { liveDevice ->
            runOnUiThread {
                // The observer is attached on the UI thread, because LiveData.observe must be
                // called from the main thread.
                liveDevice?.observe(this) {
                    if (it != null) {
                        unlockButton?.setConnectionState(getConnectionState(it).ordinal)
                        unshackleButton?.setConnectionState(it.connectionState.ordinal)
                    }
                }
            }
        }
    }

    /**
     * Asks whether to request a PIN from the unit's owner or to take the emergency path. Cancel
     * does nothing.
     */
    private fun overrideDialog(device: PersistedNokeDevice) {
        val builder = AlertDialog.Builder(this)
                .setTitle(R.string.unit_occupied_title)
                .setMessage(R.string.unit_occupied_request_permission)

                // For unlock, we prompt for manager approval
                .setPositiveButton(R.string.yes) { _, _ ->
                    if (unit.userUUID != "") {
                        // A PIN is requested only when the unit has an owning user UUID. Otherwise
                        // "yes" just closes the dialog.
                        unlockRequestPin(unit.userUUID)
                    }
                }

                // The cancel button aborts the state change
                .setNegativeButton(R.string.cancel) { _, _ -> }

                // Emergency unlock button
                .setNeutralButton(R.string.emergency) { _, _ -> emergencyDialog(device) }

        // Show the constructed alert
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Requests an unlock PIN for the given user. If the request fails, the error is shown and the
     * PIN entry screen is not opened.
     */
    private fun unlockRequestPin(uuid: String) {
        ApiClient(this).unlockRequestPin(uuid) {
            // complete marks a failed request, so the PIN screen opens only after a success.
            var complete = false
            if (it != null) {
                errorDialog(this, it)
                complete = true
            }

            // Once we've requested the pin, show the enter pin interface, so the manager can input the pin
            if (!complete) {
                runOnUiThread {
                    // EnterPinUnlockActivity receives only the unit UUID and looks up the rest
                    // itself.
                    val intent = Intent(this, EnterPinUnlockActivity::class.java)
                    // Pass in the unit, so we can display the appropriate information
                    intent.putExtra("unitUUID", unit.uuid)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Each preset reason is passed as its localized text to emergencyUnlock(). "Other" asks for
     * free text, and Cancel has no handler.
     */
    private fun emergencyDialog(device: PersistedNokeDevice) {
        val emergencyOverrideDialog = ActionSheetDialog(getString(R.string.select_reason))

        val dialogActions = listOf(
                ActionSheetDialogAction(getString(R.string.fire)) { emergencyUnlock(getString(R.string.fire), device) },
                ActionSheetDialogAction(getString(R.string.flood)) { emergencyUnlock(getString(R.string.flood), device) },
                ActionSheetDialogAction(getString(R.string.tenant_locked_phone_in_unit)) { emergencyUnlock(getString(R.string.tenant_locked_phone_in_unit), device) },
                ActionSheetDialogAction(getString(R.string.other)) { customOverrideReasonDialog(device) },
                ActionSheetDialogAction(getString(R.string.cancel))

        )
        emergencyOverrideDialog.setActions(dialogActions)
        emergencyOverrideDialog.show(supportFragmentManager, "emergencyDialog")
    }

    /**
     * Free-text reason prompt for an emergency unlock. It can't be dismissed by tapping outside,
     * so it closes only through its two buttons.
     */
    private fun customOverrideReasonDialog(device: PersistedNokeDevice) {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL


        val input = EditText(this)
        input.isSingleLine = true
        // Only the capitalize-sentences flag is set, with no text class combined with it.
        input.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        layout.addView(input)

        val customReasonDialog = android.app.AlertDialog.Builder(this)
                .setMessage(R.string.emergency_override_reason)
                .setPositiveButton(R.string.unlock) { _, _ ->
                    val reason = input.text.toString()
                    // Spaces are stripped only for this check. Example: "   " becomes blank and is
                    // rejected with a toast, while " leak " passes and is sent as typed, spaces
                    // included.
                    if (reason.replace(" ", "") == "") {
                        toast(this, getString(R.string.reason_cannot_be_blank))
                    } else {
                        emergencyUnlock(input.text.toString(), device)
                    }
                }
                .setNegativeButton(R.string.cancel, { _, _ -> })
                .setView(layout)
                .create()
        // Not cancelable, so the reason can't be lost by tapping outside the dialog.
        customReasonDialog.setCancelable(false)
        customReasonDialog.show()
    }

    /**
     * Uses the MAC-based clickUnlock overload with the reason text attached, unlike the normal
     * unlock, which passes the whole device.
     */
    private fun emergencyUnlock(reason: String, device: PersistedNokeDevice) {
        NokeDeviceController.getInstance(this).clickUnlock(device.mac, this, reason)
    }

    /**
     * Also serves as the locks row's title, which means it is both the row label and the key used
     * to match that row. Example: 3 devices give the "locks" string followed by ": 3". 0 devices
     * give the "add unit controller" string.
     */
    private fun getLocksString(): String {
        if (devices.isEmpty()) {
            return getString(R.string.add_unit_controller)
        }
        return getString(R.string.locks) + ": " + devices.count()
    }

    /**
     * A new SectionedAdapter is created on every fetch. It takes this activity as both its data
     * source and its delegate.
     */
    private fun setupAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * The list has a single section, so every IndexPath.row indexes rows directly.
     */
    override fun numberOfSections(): Int {
        return 1
    }
    override fun numberOfRows(inSection: Int): Int {
        return rows.size
    }


    /**
     * Turns a viewType() id into a cell class. Any id not listed, including DETAIL_CELL, becomes a
     * DetailCell.
     */
    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        return if (viewType == SWITCH_CELL) {
            SwitchCell(layoutInflater.inflate(R.layout.switch_cell, parent, false))
        } else if (viewType == BASIC_CELL) {
            NextCell(layoutInflater.inflate(R.layout.next_cell, parent, false))
        } else if (viewType == UNLOCK_BUTTON) {
            UnlockCell(layoutInflater.inflate(R.layout.unlock_cell, parent, false))
        } else if (viewType == DELETE_CELL) {
            DeleteCell(layoutInflater.inflate(R.layout.delete_cell, parent, false))
        } else {
            DetailCell(layoutInflater.inflate(R.layout.detail_cell, parent, false))
        }
    }

    /**
     * Binds a row by matching its title in a fixed order. The first matching branch wins, and each
     * branch casts the holder with as?, so a mismatched holder is skipped. Several branches store
     * the cell's button, label or position in fields so that later callbacks can update that view
     * without rebinding.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val row = rows[indexPath.row]
        // Only the name row gets this activity as its delegate, so saving an edited name reaches
        // saveTapped() and then editUnit().
        if (row.title == getString(R.string.name)) {
            (holder as? DetailCell)?.setup(row, this)
        } else if (row.title == getString(R.string.is_exit)) {
            (holder as? SwitchCell)?.let {
                // The switch reflects unit.isExit. Its delegate key is the row title, which
                // switchValueChanged() later compares against the is_exit string.
                it.setup(unit.isExit)
                it.textView.text = row.title
                it.setDelegate(this, row.title, indexPath)
            }
        } else if (row.title == getLocksString() || row.title == getString(R.string.activity) || row.title == getString(R.string.replace_unit_controller) || row.title == getString(R.string.tasks)) {
            (holder as? NextCell)?.textView?.text = row.title
        } else if (row.title == "unlock") {
            (holder as? UnlockCell)?.let {
                // The unlock button is kept for the connection-state updates in fetchUnit() and
                // observeDevice(). The hardware type falls back to Unit when there is no device.
                unlockIndex = indexPath
                unlockButton = it.button
                it.button.setHardwareType(devices.firstOrNull()?.hwType ?: HardwareType.Unit)
                devices.firstOrNull()?.let {
                    // Listeners are attached only when a device exists. Otherwise the unlock
                    // button has no click handler.
                    setClickListeners(it)
                }
            }
        } else if (row.title == getString(R.string.locate)) {
            (holder as? UnlockCell)?.let {
                // Locate needs no device state. Its button is always enabled and calls
                // clickLocate().
                locateButton = it.button
                it.button.setButtonTitle(row.title)
                it.button.isEnabled = true
                it.button.setOnClickListener { clickLocate() }
            }
        } else if (row.title == "hold_open") {
            (holder as? UnlockCell)?.let {
                holdOpenButton = it.button
                it.button.setButtonTitle(row.title)
                // The button's color, label and click target are all set later by
                // updateHoldButton(), once the hold lookup returns.
                updateHoldButton()
            }
        } else if (row.title == getString(R.string.decline_share)) {
            (holder as? UnlockCell)?.let {
                it.button.setButtonTitle(row.title)
                it.button.isEnabled = true
                it.button.setOnClickListener { declineShareDialog() }
            }
        } else if (row.title == getString(R.string.users)) {
            (holder as? NextCell)?.textView?.text = row.title
            (holder as? NextCell)?.underline?.visibility = View.VISIBLE
        } else if (row.title == getString(R.string.share)) {
            // The share row's label and color depend on the current share: red "revoke" while
            // shared with managers, blue "share" otherwise. itemTapped() makes the same choice.
            debugLog(TAG, "SHARE MANAGER: ${unit.shareWManagers}")
            if (unit.shareWManagers) {
                (holder as? NextCell)?.textView?.text = getString(R.string.revoke_access_facility)
                (holder as? NextCell)?.textView?.setTextColor(ContextCompat.getColor(this, R.color.nokeRed))
            } else {
                (holder as? NextCell)?.textView?.text = getString(R.string.share_access_facility)
                (holder as? NextCell)?.textView?.setTextColor(ContextCompat.getColor(this, R.color.nokeBlue))
            }

            (holder as? NextCell)?.underline?.visibility = View.VISIBLE
        } else if (row.title.equals(getString(R.string.signal_strength))) {
            (holder as? DetailCell)?.let {
                it.setup(row)
                // These references let didUpdateRssi() write live signal values into this cell.
                signalStrengthImage = it.signalStrengthImage
                signalStrengthLabel = it.editText
                signalStrengthIndex = indexPath
            }
        } else if (row.title == getString(R.string.checkout)) {
            (holder as? DeleteCell)?.let {
                it.delete.text = getString(R.string.checkout)
                // The checkout row is a DeleteCell whose button asks for confirmation through
                // checkoutTapped().
                it.delete.setOnClickListener { checkoutTapped() }
            }
        } else if (row.title == getString(R.string.unlock_method)) {
            (holder as? DetailCell)?.let {
                it.setup(row)
                unlockMethodIndex = indexPath
                // methodChanged() uses these to relabel the row in place after the user picks a
                // method.
                unlockMethodLabel = it.editText
            }
        } else if (row.title == "unshackle") {
            (holder as? UnlockCell)?.let {
                unshackleIndex = indexPath
                unshackleButton = it.button
                it.button.setHardwareType(devices.firstOrNull()?.hwType ?: HardwareType.Unit)
                // This reuses the unlock button cell, switched to the unshackle command. Its
                // listener is set in setClickListeners(), called again here because the unlock
                // row binds first, while this button is still null.
                it.button.setCommandType(ConnectionStateButton.CommandType.Unshackle)
                // setClickListeners() also re-sets the unlock listener on the same first device,
                // which leaves that behaviour unchanged.
                devices.firstOrNull()?.let {
                    setClickListeners(it)
                }
            }
        } else if (row.title == getString(R.string.request_access)) {
            (holder as? UnlockCell)?.let {
                requestAccessButton = it.button
                it.button.setButtonTitle(row.title)
                it.button.isEnabled = true
                it.button.setOnClickListener { clickRequestAccess() }
            }
        } else {
            (holder as? DetailCell)?.setup(row)
        }
    }

    /**
     * Each title is checked in its own if, not an else-if chain, so a tap runs every branch whose
     * title matches. Rows not listed here, such as the action buttons, react only through their
     * own click listeners.
     */
    override fun itemTapped(indexPath: IndexPath) {
        val row = rows[indexPath.row]

        // If we tap the Locks section, as a manager we want to view the locks associated with this unit
        if (row.title == getLocksString()) {
            // With no devices, employees start the add-lock flow. Tenants get nothing, although
            // their locks row only exists when devices are present.
            if (devices.isEmpty()) {
                if (PermissionHelper(this).isClient()) {
                    return
                }
                // If there are not yet devices associated with this unit, we should start the add locks flow
                val intent = Intent(this, ScanLockActivity::class.java)
                intent.putExtra("mode", "Add")
                // Here deviceCount is always 0, because this branch runs only when devices is
                // empty.
                intent.putExtra("deviceCount", devices.size)
                intent.putExtra("unitName", unit.name)
                startActivity(intent)
            } else {
                // If we have devices, we want to view a list of the devices
                val intent = Intent(this, UnitLocksActivity::class.java)
                intent.putExtra("unitUUID", unit.uuid)
                intent.putExtra("unitUserUUID", unit.userUUID)
                intent.putExtra("unitName", unit.name)
                // rentalState is passed as its ordinal, or null when the unit has none.
                intent.putExtra("rentalState", unit.rentalState?.ordinal)
                intent.putExtra("sharedWithManager", unit.shareWManagers)
                intent.putExtra("deviceCount", devices.size)
                startActivity(intent)
            }
        }

        // If the user selected the users option, show the users of this unit
        if (row.title == getString(R.string.users)) {
            val intent = Intent(this, UsersForUnitActivity::class.java)
            intent.putExtra("unitUUID", unit.uuid)
            startActivity(intent)
        }

        // If we tap the activity cell, navigate to the activity screen
        if (row.title == getString(R.string.activity)) {
            val intent = Intent(this, UnitActivity::class.java)
            intent.putExtra("unitUUID", unit.uuid)
            startActivity(intent)
        }

        // If we tap share, we should bring up an alert confirmation
        if (row.title == getString(R.string.share)) {
            // Uses the same shareWManagers test as bindData(), so the dialog matches the label the
            // user tapped.
            if (unit.shareWManagers) {
                tappedRevoke()
            } else {
                tappedShare()
            }
        }

        // If we tap replace unit controller, navigate to the replace unit controller screen
        if (row.title == getString(R.string.replace_unit_controller)) {
            replaceUnitControllerTapped()
        }

        if (row.title == getString(R.string.unlock_method)) {
            showUnlockMethodFragment()
        }

        if (row.title == getString(R.string.tasks)) {
            showUnitNotes()
        }
    }

    /**
     * Not cancelable, so the picker closes only through its own controls. Its result comes back
     * through methodChanged().
     */
    private fun showUnlockMethodFragment() {
        val dialog = UnlockMethodFragment()
        dialog.setCancelable(false)
        dialog.show(supportFragmentManager, "unlockMethod")
    }

    /**
     * Asks before revoking. On "yes", the unit is unshared with managers, and
     * UnitDetailRevokeCallback handles the API result.
     */
    fun tappedRevoke() {
        val alert = android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_access))
                .setMessage(getString(R.string.remove_access_facility_confirm, unit.name))
                .setPositiveButton(getString(R.string.yes), { dialog, which ->
                    ApiClient(this).shareWithManager(listOf(unit.uuid), false, UnitDetailRevokeCallback(this))
                })
                .setNegativeButton(getString(R.string.no), { dialog, which ->
                    // Dismiss the dialog
                })
                .create()

        alert.setCancelable(false)
        alert.show()
    }

    /**
     * Asks before sharing. On "yes", the share uses the default value of shareWithManager's flag
     * argument, and UnitDetailShareCallback handles the result.
     */
    fun tappedShare() {
        val alert = android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.share_unit))
                .setMessage(getString(R.string.share_access_facility_confirm, unit.name))
                .setPositiveButton(getString(R.string.yes), { dialog, which ->
                    ApiClient(this).shareWithManager(listOf(unit.uuid), callback = UnitDetailShareCallback(this))
                })
                .setNegativeButton(getString(R.string.no), { dialog, which ->
                    // Dismiss the dialog
                })
                .create()

        alert.setCancelable(false)
        alert.show()
    }

    /**
     * Picks a cell type from the row title alone, so a new row title must be added both here and
     * in bindData(). Example: "unlock" maps to UNLOCK_BUTTON (3), which viewHolder() builds as an
     * UnlockCell. A title not listed, such as the battery voltage, falls to DETAIL_CELL.
     */
    override fun viewType(indexPath: IndexPath): Int {
        val row = rows[indexPath.row]
        val isNextCell = row.title == getLocksString() ||
                row.title == getString(R.string.users) ||
                row.title == getString(R.string.activity ) ||
                row.title == getString(R.string.share) ||
                row.title == getString(R.string.replace_unit_controller) ||
                row.title == getString(R.string.tasks)

        val isUnlockCell = row.title == "unlock" ||
                row.title == "unshackle" ||
                row.title == getString(R.string.locate) ||
                row.title == getString(R.string.decline_share) ||
                row.title == "hold_open"


        // is_exit is tested first, then the navigation rows, then the action buttons. Request
        // access also maps to UNLOCK_BUTTON because it reuses that cell's button.
        return when {
            row.title == getString(R.string.is_exit) -> SWITCH_CELL
            isNextCell -> BASIC_CELL
            isUnlockCell -> UNLOCK_BUTTON
            row.title == getString(R.string.request_access) -> UNLOCK_BUTTON
            row.title == getString(R.string.checkout) -> DELETE_CELL
            else -> DETAIL_CELL
        }
    }

    /**
     * Only the name row has this delegate, so any saved value is treated as the new unit name. The
     * title is ignored.
     */
    override fun saveTapped(title: String, value: String) {
        editUnit(value)
    }

    /**
     * Renames the unit through the API. The local copy and the database are updated only after a
     * success, so a failed rename leaves the stored name as it was.
     */
    fun editUnit(name: String) {
        ApiClient(this).editUnit(unit.uuid, name) {
            if (it != null) {
                runOnUiThread { errorDialog(this, it) }
            } else {
                unit.name = name
                DatabaseHelper(this).updateUnit(unit)
            }
        }
    }

    /**
     * Only the active device is shown, matched by MAC, and only after the signal-strength row has
     * been bound. Updates for other nearby locks are dropped.
     */
    override fun didUpdateRssi(noke: NokeDevice) {
        // When we get an rssi update for the active device, put the info in the ui
        if (noke.mac == device?.mac && signalStrengthIndex != null) {
            val nokeModel = NokeDeviceViewModel(noke, this)

            signalStrengthImage?.setImageDrawable(nokeModel.rssiDrawable())
            signalStrengthLabel?.setText(nokeModel.rssiString())
        }
    }

    /**
     * Confirms before checking the tenant out of this unit.
     */
    fun checkoutTapped() {
        val checkoutDialog = AlertDialog.Builder(this)
            .setTitle(R.string.checkout)
            .setMessage(R.string.checkout_confirm)

            .setPositiveButton(R.string.checkout) { _, _ -> checkout(unit.uuid) }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
        checkoutDialog.show()
    }

    /**
     * The API reply drives either the error dialog or the success dialog, and both are shown on
     * the UI thread.
     */
    fun checkout(unitUUID: String) {
        ApiClient(this).userCheckout(unitUUID) {
            if (it != null) {
                runOnUiThread { errorDialog(this, it) }
            } else {
                runOnUiThread { checkoutSuccessDialog() }
            }
        }
    }

    fun checkoutSuccessDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.success)
            .setMessage(R.string.checkout_success_message)

            .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
            .create()
        dialog.show()
    }

    /**
     * Device controller callback for a lock that can't be reached without Bluetooth. It is handed
     * on to the shared checkLockNoBluetooth helper.
     */
    override fun showBluetoothErrorDialog(mac: String) {
        checkLockNoBluetooth(this, mac)
    }

    /**
     * Device errors can arrive off the main thread, so the dialog is built and shown on the UI
     * thread.
     */
    override fun showErrorDialog(message: String) {
        runOnUiThread {
            val dialog = android.app.AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNegativeButton(R.string.ok) { _, _ -> }
                .create()
            // Showing is skipped when the activity is finishing. An exception from show() is
            // logged rather than raised, which covers a window token that is no longer valid.
            try {
                if (!this.isFinishing) { dialog.show() }
            } catch (e: Exception) {
                Log.e("DIALOG", "Bad Token Exception")
            }
        }
    }

    override fun showErrorDialog(error: SEError) {
        errorDialog(this, error)
    }

    override fun locationAccessNotGranted() {

    }

    /**
     * Saves the chosen method under the first device's MAC. The label is then refreshed from that
     * device's unlockMethod() only if the row has been bound.
     */
    override fun methodChanged(method: UnlockMethod) {
        SharedPreferencesHelper(this).setUnlockMethodForMac(method, devices.first().mac)
        if (unlockMethodIndex != null) {
            unlockMethodLabel?.setText(devices.firstOrNull()?.unlockMethod(this)?.let { stringValue(it, this) })
        }
    }

    /**
     * Locates the first device only, and only when it has a UUID. Tenants outside demo mode use
     * the self-locate API. Employees, and tenants in demo mode, use the employee locate API.
     */
    fun clickLocate() {
        debugLog("LOCATE", "Locate Tapped")
        devices.firstOrNull()?.let { device ->
            device.uuid?.let { deviceUUID ->
                    if (PermissionHelper(this).isClient() && !SharedPreferencesHelper(this).demoMode) {
                    // If we are a client, call this API
                    selfLockLocate(deviceUUID)
                } else {
                    // For normal employees, use this API
                    locateLock(deviceUUID)
                }
            }
        }
    }

    /**
     * Confirms before removing the manager share from this unit.
     */
    private fun declineShareDialog() {
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.decline_share)
                .setMessage(R.string.decline_share_confirm)
                .setPositiveButton(R.string.yes) { _, _ -> removeManagerShare() }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create()
        dialog.show()
    }

    /**
     * On success, the rows are rebuilt and a full refresh is posted to the UI thread, so the
     * decline row disappears once the reloaded unit no longer reports a share.
     */
    private fun removeManagerShare() {
        ApiClient(this).removeManagerShare(unit.uuid) {
            if (it != null) {
                errorDialog(this, it)
            } else {
                setRows()
                runOnUiThread {
                    refresh()
                }
            }
        }
    }

    /**
     * Employee locate. On success, a dialog tells the user the controller will beep, guarded
     * against a finishing activity as in showErrorDialog().
     */
    private fun locateLock(deviceUUID: String) {
        ApiClient(this).locateLock(deviceUUID) {
            if (it == null) {
                // If we don't have an error, show the dialog to the user
                runOnUiThread {
                    val dialog = android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.locating_unit)
                        .setMessage(R.string.unit_controller_beep)
                        .setNegativeButton(R.string.ok) { _, _ -> }
                        .create()
                    try {
                        if (!this.isFinishing) { dialog.show() }
                    } catch (e: Exception) {
                        Log.e("DIALOG", "Bad Token Exception")
                    }
                }
            } else {
                // If we have an error, show it to the user
                errorDialog(this, it)
            }
        }
    }

    /**
     * Tenant locate. It shows the same confirmation and guard as locateLock(), but calls the
     * self-lock endpoint.
     */
    private fun selfLockLocate(uuid: String) {
        ApiClient(this).selfLockLocate(uuid) {
            if (it == null) {
                // If we don't have an error, show the dialog to the user
                runOnUiThread {
                    val dialog = android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.locating_unit)
                        .setMessage(R.string.unit_controller_beep)
                        .setNegativeButton(R.string.ok) { _, _ -> }
                        .create()
                    try {
                        if (!this.isFinishing) { dialog.show() }
                    } catch (e: Exception) {
                        Log.e("DIALOG", "Bad Token Exception")
                    }
                }
            } else {
                // If we have an error, show it to the user
                errorDialog(this, it)
            }
        }
    }

    /**
     * With more than one device, the user picks which controller to replace, and the pick returns
     * as request 10. With exactly one device, that device goes straight into the replace flow.
     * With none, nothing happens.
     */
    private fun replaceUnitControllerTapped() {
        // Only display the select Unit Controller screen if we have more than 1 device. If exactly 1, just select and replace.
        if (devices.count() > 1) {
            val intent = Intent(this, UnitLocksActivity::class.java)
            intent.putExtra("selecting", true)
            intent.putExtra("unitUUID", unit.uuid)
            intent.putExtra("hideButtons", true)
            intent.putExtra("unitName", unit.name)
            intent.putExtra("rentalState", unit.rentalState?.ordinal)
            startActivityForResult(intent, 10)
        } else {
            devices.firstOrNull()?.let {
                replaceDevice(it)
            }
        }
    }

    /**
     * Starts the add-lock scan with the device to remove attached. Request 11 makes
     * onActivityResult() refresh the unit afterwards.
     */
    private fun replaceDevice(device: PersistedNokeDevice) {
        val intent = Intent(this, ScanLockActivity::class.java)
        intent.putExtra("mode", "Add")
        intent.putExtra("unitName", unit.name)
        intent.putExtra("deviceCount", devices.size)
        intent.putExtra("deviceToRemove", device)
        startActivityForResult(intent, 11)
    }

    /**
     * Only the is_exit switch is handled. The local unit and database copy change only after the
     * API accepts the new value.
     */
    override fun switchValueChanged(key: String, value: Boolean, index: IndexPath) {
        if (key == getString(R.string.is_exit)) {
            ApiClient(this).editUnit(unit.uuid, value) {
                if (it != null) {
                    errorDialog(this, it)
                } else {
                    unit.isExit = value
                    DatabaseHelper(this).updateUnit(unit)
                }
            }
        }
    }

    /**
     * An existing hold opens the hold actions. With no hold, the add-hold dialog opens for the
     * given lock. When both are null, nothing happens.
     */
    fun holdButtonTapped(hold: SEHold?, lockUUID: String?) {
        if (hold != null) {
            holdActionsDialog(hold)
        } else if (lockUUID != null) {
            addHoldDialog(lockUUID)
        }
    }

    /**
     * This activity receives the dialog's choices through holdOpenTapped(), setTimeTapped() and
     * setScheduleTapped().
     */
    private fun addHoldDialog(lockUUID: String) {
        val dialog = AddHoldDialog()
        dialog.setDelegate(this)
        dialog.setLockUUID(lockUUID)
        dialog.show(supportFragmentManager, "addHold")
    }

    /**
     * holdRemoved() is called back once the hold is removed, so the button can return to its Hold
     * Open state.
     */
    private fun holdActionsDialog(hold: SEHold) {
        val dialog = HoldActionsDialog()
        dialog.setHold(hold)
        dialog.setDelegate(this)
        dialog.show(supportFragmentManager, "holds")
    }

    /**
     * Re-reads the hold state instead of assuming none remains.
     */
    override fun holdRemoved() {
        updateHoldButton()
    }

    /**
     * Opens a hold with no end date supplied. The button is repainted only after the API reports
     * success.
     */
    override fun holdOpenTapped(lockUUID: String) {
        // If we tap Hold Open, we should call holdOpen
        ApiClient(this).holdOpen(lockUUID) {
            if (it != null) {
                // If we have an error, show it to the user
                errorDialog(this, it)
            } else {
                runOnUiThread {
                    updateHoldButton()
                }
            }
        }
    }

    /**
     * Not cancelable. The chosen end time comes back through endDateSelected().
     */
    override fun setTimeTapped(lockUUID: String) {
        val dialog = HoldDurationDialog()
        dialog.setCancelable(false)
        dialog.setLockUUID(lockUUID)
        dialog.setDelegate(this)
        dialog.show(supportFragmentManager, "holdDuration")
    }

    /**
     * Not cancelable. The chosen start and end come back through datesSelected().
     */
    override fun setScheduleTapped(lockUUID: String) {
        val dialog = ScheduleHoldDialog()
        dialog.setLockUUID(lockUUID)
        dialog.setDelegate(this)
        dialog.setCancelable(false)
        dialog.show(supportFragmentManager, "scheduleHold")
    }

    /**
     * Same as holdOpenTapped(), but with an end date, which makes it a timed hold.
     */
    override fun endDateSelected(lockUUID: String, date: Date) {
        ApiClient(this).holdOpen(lockUUID, date) {
            if (it != null) {
                errorDialog(this, it)
            } else {
                runOnUiThread {
                    updateHoldButton()
                }
            }
        }
    }

    /**
     * Schedules a hold between the two dates. updateHoldButton() then reads back the hold and,
     * when it is in the future, shows it in yellow as scheduled.
     */
    override fun datesSelected(lockUUID: String, startDate: Date, endDate: Date) {
        ApiClient(this).scheduleHold(lockUUID, startDate, endDate) {
            if (it != null) {
                errorDialog(this, it)
            } else {
                runOnUiThread {
                    updateHoldButton()
                }
            }
        }
    }

    /**
     * True as soon as any device allows a hold. This gates the Hold Open row in setRows().
     */
    private fun canAddHold(): Boolean {
        devices.forEach { device ->
            if (device.canAddHold(this)) {
                return true
            }
        }

        return false
    }

    /**
     * Looks up the hold on every device and calls the completion once per device. With several
     * devices, the button is repainted several times, and the last reply to arrive wins.
     */
    private fun hold(completion: ((hold: SEHold?) -> Unit)) {
        devices.forEach {
            it.hold(this) { hold -> completion(hold) }
        }
    }

    /**
     * Returns the first device that allows a hold. Its UUID becomes the lock for a new hold.
     */
    private fun getHoldDevice(context: Context): PersistedNokeDevice? {
        devices.forEach {
            if (it.canAddHold(context)) {
                return it
            }
        }

        return null
    }

    /**
     * Repaints the Hold Open button from the current hold. A future hold shows yellow with
     * "scheduled". An active hold shows green with "close". No hold shows red with "hold open".
     * Each repaint also rebinds the click to match.
     */
    private fun updateHoldButton() {
        hold { hold ->
            debugLog(TAG, "update hold button")
            runOnUiThread {
                // The captured hold decides the tap. With a hold present, the actions dialog
                // opens. Without one, the add dialog opens for the first hold-capable device.
                holdOpenButton?.setOnClickListener { holdButtonTapped(hold,getHoldDevice(this)?.uuid) }
                if (hold != null) {
                    if (hold.isInFuture) {
                        holdOpenButton?.background?.setColorFilter(getColorHelper(this, R.color.warningYellow), PorterDuff.Mode.SRC_ATOP)
                        holdOpenButton?.setText(R.string.scheduled)
                    } else {
                        holdOpenButton?.background?.setColorFilter(getColorHelper(this, R.color.unlockedGreen), PorterDuff.Mode.SRC_ATOP)
                        holdOpenButton?.setText(R.string.close)
                    }
                } else {
                    holdOpenButton?.background?.setColorFilter(getColorHelper(this,R.color.nokeRed), PorterDuff.Mode.SRC_ATOP)
                    holdOpenButton?.setText(R.string.hold_open)
                }
            }
        }
    }

    /**
     * Confirms before asking the unit's owner for manager access.
     */
    private fun clickRequestAccess() {
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.request_access)
                .setMessage(R.string.request_access_confirm)
                .setPositiveButton(R.string.yes) { _, _ -> requestAccess() }
                .setNegativeButton(R.string.cancel) { _, _ ->  }
                .create()
        dialog.show()
    }

    /**
     * Sends the request with the owner's user UUID and the unit UUID. The success dialog runs on
     * the UI thread.
     */
    private fun requestAccess() {
        ApiClient(this).requestManagerAccess(unit.userUUID, unit.uuid) {
            if (it != null) {
                errorDialog(this, it)
            } else {
                runOnUiThread { showSuccessDialog() }
            }
        }
    }

    private fun showSuccessDialog() {
        android.app.AlertDialog.Builder(this)
                .setTitle(R.string.success)
                .setMessage(R.string.access_requested)
                .setPositiveButton(R.string.ok) { _,_ -> }
                .create().show()
    }

    /**
     * Passes the whole unit object as an extra, where the other screens receive only its UUID.
     */
    private fun showUnitNotes() {
        val intent = Intent(this, UnitNotesActivity::class.java)
        intent.putExtra("unit", unit)
        startActivity(intent)
    }

    /**
     * Reached from the toolbar share button wired in fetchUnit(). It opens the add-user screen for
     * this unit.
     */
    private fun shareTapped() {
        val intent = Intent(this, AddUserActivity::class.java)
        intent.putExtra("unitUUID", unit.uuid)
        startActivity(intent)
    }
}
