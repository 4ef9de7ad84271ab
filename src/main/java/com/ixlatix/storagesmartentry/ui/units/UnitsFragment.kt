/*
 * Shows a sortable, filterable list of storage units fed by Room LiveData queries, and handles the
 * hold and unlock actions that come from its cells. onCreateView binds the views, restores the
 * sort toggles from shared preferences, installs listeners and starts observing. When MainActivity
 * supplies a device query, DevicesObserver watches devices and rebuilds the unit query from their
 * linked unit uuids. Otherwise units are observed directly. UnitsObserver sorts each result by the
 * saved choice and pushes it into the adapter. Cell callbacks open dialogs or call ApiClient, and
 * failed calls end in error dialogs.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.SEHold
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.locationAccessRequiredDialog
import com.ixlatix.storagesmartentry.extensions.remoteUnlockDialog
import com.ixlatix.storagesmartentry.helpers.AlphanumComparator
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SortBy
import com.ixlatix.storagesmartentry.helpers.SortDirection
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.models.UnitFilter
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.views.ClientUnitCellDelegate
import com.ixlatix.storagesmartentry.views.RemoteUnlockDelegate
import com.ixlatix.storagesmartentry.views.ToggleView

import java.util.Date

/**
 * The fragment is its own listener for list clicks, filter changes, device errors, cell buttons,
 * hold dialogs and remote unlock, so each dialog or controller it hands `this` to calls back into
 * the methods below.
 */
class UnitsFragment : Fragment(), OnRecyclerViewItemClickListener<SEUnitandDevices>, FiltersChangedListener, DatabaseHelper.UnitsChangedListener,
    NokeDeviceController.DeviceErrorDelegate, ClientUnitCellDelegate, AddHoldDelegate, HoldDurationDelegate, ScheduleHoldDelegate, RemoteUnlockDelegate {

    /**
     * Kept so stopObserving and stopObservingUnits can detach old observers before a new query
     * replaces them; null until the first query's callback has run on the UI thread.
     */
    private var unitLiveData: LiveData<List<SEUnitandDevices>>? = null
    /**
     * Assigned only on the device route of observeUnits; it keeps its last value after a later
     * query takes the unit route.
     */
    private var deviceLiveData: LiveData<List<PersistedNokeDevice>>? = null

    /**
     * Both observers are lateinit and are created fresh each time a query's LiveData arrives.
     */
    private lateinit var unitsObserver: UnitsObserver
    private lateinit var devicesObserver: DevicesObserver

    private lateinit var nameToggleView: ToggleView
    private lateinit var typeToggleView: ToggleView
    private lateinit var filterView: ToggleView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Order matters: setViews must run first because every later step reads the lateinit views or
     * the adapter assigned there.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_units, container, false)

        setViews(view)
        setUpToggleViews()
        setListeners()
        setUpObserver()
        setFilterViewText()
        (activity as? MainActivity)?.setFiltersChangedListener(this)

        return view
    }

    /**
     * Undoes the listener registration made in onCreateView.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as? MainActivity)?.setFiltersChangedListener(null)
    }

    /**
     * NokeDeviceController is reached through getInstance, so the error delegate is set again each
     * time this fragment resumes; notifyDataSetChanged then rebinds every cell with the current
     * items.
     */
    override fun onResume() {
        super.onResume()
        activity?.let {
            NokeDeviceController.getInstance(it).setErrorDelegate(this)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Only the shown transition matters: the delegate is reclaimed and filtersChanged refreshes
     * both the label and the query, since filters may have changed while the fragment was hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden == false) {
            activity?.let {
                NokeDeviceController.getInstance(it).setErrorDelegate(this)
                filtersChanged()
            }
        }
    }

    /**
     * Every assignment sits inside activity?.let. The adapter starts with an empty list and gets
     * its items only from the observers or unitsChanged.
     */
    private fun setViews(view: View) {
        activity?.let {
            nameToggleView = view.findViewById(R.id.name_sort)
            typeToggleView = view.findViewById(R.id.type_sort)
            filterView = view.findViewById(R.id.filter)
            recyclerView = view.findViewById(R.id.units_recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(it)
            swipeRefreshLayout = view.findViewById(R.id.swipe_container)
            adapter = RecyclerViewAdapter(arrayListOf(), this, R.layout.client_unit_cell)
            adapter.remoteUnlockDelegate = this
            adapter.clientCellDelegate = this
            adapter.headerString = it.getString(R.string.no_items_found, getString(R.string.units))
            recyclerView.adapter = adapter

            // Users for whom PermissionHelper reports isClient get no filter button.
            if (PermissionHelper(it).isClient == true) {
                filterView.visibility = View.GONE
            }

            NokeDeviceController.getInstance(it).setErrorDelegate(this)
        }
    }

    /**
     * Any saved SortBy other than Type, including Name, activates the name toggle. Both directions
     * are applied no matter which toggle is active, so each toggle keeps its own last direction
     * when the user switches between them.
     */
    private fun setUpToggleViews() {
        activity?.let {
            val sharedPrefsHelper = SharedPreferencesHelper(it)

            when (sharedPrefsHelper.getSortBy()) {
                SortBy.Type -> {
                    typeToggleView.setActive(true)
                    nameToggleView.setActive(false)
                }
                else -> {
                    nameToggleView.setActive(true)
                    typeToggleView.setActive(false)
                }
            }

            nameToggleView.sortDirection = sharedPrefsHelper.getNameSortDirection()
            typeToggleView.sortDirection = sharedPrefsHelper.getTypeSortDirection()
        }
    }

    /**
     * Runs from MainActivity through the registered listener and from onHiddenChanged; the label
     * and the observed query are both rebuilt.
     */
    override fun filtersChanged() {
        setFilterViewText()
        setUpObserver()
        debugLog("ZONEFILTER", "FILTERS CHANGED")
    }

    /**
     * With a count of 0 the label is the plain filters string and the toggle is inactive; with 3
     * it reads that string plus " (3)" and is shown active.
     */
    private fun setFilterViewText() {
        (activity as? MainActivity)?.let {
            val count = it.activeFilterCount()
            val countSuffix = if (count < 1) "" else " ($count)"
            filterView.text = this.getString(R.string.filters) + countSuffix
            filterView.setActive(count > 0)
        }
    }

    //region Observer
    private fun setUpObserver() {
        (activity as? MainActivity)?.let {
            // Demo mode passes no device query, so observeUnits takes its unit-only route, where
            // the sort string is appended.
            if (SharedPreferencesHelper(it).getDemoMode() == true) {
                val unitQueryString = "SELECT * FROM units WHERE demoMode "
                observeUnits(unitQueryString, null)
            } else {
                // getDeviceQueryString may return null, which also sends observeUnits down the
                // unit-only route.
                val unitQueryString = it.getQueryString()
                val deviceQueryString = it.getDeviceQueryString()
                debugLog(TAG, "Query String: $unitQueryString, Device Query String: $deviceQueryString")
                observeUnits(unitQueryString, deviceQueryString)
            }
        }
    }

    //region Listeners
    fun setListeners() {
        nameToggleView.setOnClickListener { nameSortTapped() }
        typeToggleView.setOnClickListener { typeSortTapped() }
        filterView.setOnClickListener { filterTapped() }
        // A pull to refresh stops scanning, fetches from the API, and restarts scanning with 3000
        // only in the completion; fetchUnits clears the spinner.
        swipeRefreshLayout.setOnRefreshListener {
            activity?.let {
                NokeDeviceController.getInstance(it).stopScanning(it)
                fetchUnits {
                    NokeDeviceController.getInstance(it).startScanning(3000)
                }
            }
        }
    }

    /**
     * Tapping the active name toggle flips its direction. Tapping it while inactive makes Name the
     * sort key and keeps its saved direction. The toggles are then redrawn and the query rerun, so
     * both the SQL sort string and sortUnits read the new preference.
     */
    private fun nameSortTapped() {
        activity?.let { DatabaseHelper(it).testZoneReferences() }

        activity?.let {
            val sharedPrefsHelper = SharedPreferencesHelper(it)

            if (nameToggleView.active) {
                when (sharedPrefsHelper.getNameSortDirection()) {
                    SortDirection.Ascending -> sharedPrefsHelper.setNameSortDirection(SortDirection.Descending)
                    SortDirection.Descending -> sharedPrefsHelper.setNameSortDirection(SortDirection.Ascending)
                }
            } else {
                sharedPrefsHelper.setSortBy(SortBy.Name)
            }
        }

        setUpToggleViews()
        setUpObserver()
    }

    /**
     * Same rules as nameSortTapped, applied to the type toggle and the type direction.
     */
    private fun typeSortTapped() {
        activity?.let {
            val sharedPrefsHelper = SharedPreferencesHelper(it)

            if (typeToggleView.active) {
                when (sharedPrefsHelper.getTypeSortDirection()) {
                    SortDirection.Ascending -> sharedPrefsHelper.setTypeSortDirection(SortDirection.Descending)
                    SortDirection.Descending -> sharedPrefsHelper.setTypeSortDirection(SortDirection.Ascending)
                }
            } else {
                sharedPrefsHelper.setSortBy(SortBy.Type)
            }
        }

        setUpToggleViews()
        setUpObserver()
    }

    /**
     * The filters dialog cannot be dismissed by back or an outside tap, only through its own
     * controls.
     */
    private fun filterTapped() {
        activity?.let {
            val filtersFrag = FiltersFragment()
            filtersFrag.isCancelable = false
            filtersFrag.show(it.supportFragmentManager, "filters")
        }
    }
    //endregion

    //region UnitsChangedListener
    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        // Client users can open only units whose iconType is HardwareType.Unit. Because let is
        // inline, the return leaves onItemClick itself, so the logging below is skipped too. The
        // detail screen gets the unit uuid under the "unitUUID" key.
        val unit = item.unit
        activity?.let {
            if (PermissionHelper(it).isClient == true && unit.iconType != HardwareType.Unit) {
                return
            } else {
                val intent = Intent(it, UnitDetailActivity::class.java)
                intent.putExtra("unitUUID",unit.uuid)
                it.startActivity(intent)
            }
        }

        debugLog(TAG, item.devices.map { it.device }.firstOrNull()?.connectionState.toString())
        debugLog("TAG", "TAPPED UNIT")
    }

    /**
     * Applies the alphanumeric order alone, not the saved sort choice that sortUnits applies for
     * observer updates.
     */
    override fun unitsChanged(units: List<SEUnitandDevices>) {
        Log.d("CRAZYBUTTONS", "UNITS CHANGED")
        adapter.items = units.sortedWith(AlphanumComparator())
    }

    /**
     * Type sorts by iconType's natural ordering in either direction. Name uses AlphanumComparator,
     * and Descending reverses that result. sortedWith is stable, so units with equal iconType keep
     * the order the SQL sort string gave them. Without an activity, the list comes back unchanged.
     */
    private fun sortUnits(units: List<SEUnitandDevices>): List<SEUnitandDevices> {
        activity?.also {
            val sharedPrefsHelper = SharedPreferencesHelper(it)
            when (sharedPrefsHelper.getSortBy()) {
                SortBy.Type -> {
                    when (sharedPrefsHelper.getTypeSortDirection()) {
                        SortDirection.Ascending -> return units.sortedWith(compareBy { it.unit.iconType })
                        SortDirection.Descending -> return units.sortedWith(compareByDescending { it.unit.iconType })
                    }
                }

                SortBy.Name -> {
                    when (sharedPrefsHelper.getNameSortDirection()) {
                        SortDirection.Ascending -> return units.sortedWith(AlphanumComparator())
                        SortDirection.Descending -> return units.sortedWith(AlphanumComparator()).reversed()
                    }
                }

            }
            // Reached only when the saved SortBy matches neither branch.
            return units
        } ?: return units
    }
    //endregion

    private fun fetchUnits(completion: (()-> Unit)? = null) {
        // The two API calls run one after the other: getLocksByUser starts only inside
        // sharesForUser's callback. The completion and the spinner reset run through runOnUiThread
        // after the second callback.
        activity?.let {
            ApiClient(it).sharesForUser {
                val client = ApiClient(it)
                client.getLocksByUser {
                    it.runOnUiThread {
                        completion?.invoke()
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }
        }
    }

    /**
     * There are two routes. With a device query, devices are observed and DevicesObserver derives
     * the unit query from them. Without one, the unit query plus the sort string is observed
     * directly. LiveData.observe must be called on the main thread, so assignment and observe
     * happen inside runOnUiThread. Observers are registered with the activity as owner.
     */
    private fun observeUnits(unitQueryString: String?, deviceQueryString: String?) {
        stopObserving()

        activity?.let {
            if (deviceQueryString != null) {
                val query = SimpleSQLiteQuery(deviceQueryString)
                DatabaseHelper(it).devicesWithFilter(query) { liveData ->
                    it.runOnUiThread {
                        deviceLiveData = liveData
                        devicesObserver = DevicesObserver()
                        liveData.observe(it, devicesObserver)
                    }
                }
            } else {
                val query = SimpleSQLiteQuery(unitQueryString + (context as? MainActivity)?.getSortString())
                debugLog(TAG, "QUERY STRING: " + unitQueryString + (context as? MainActivity)?.getSortString())
                DatabaseHelper(it).unitsWithFilter(query) { liveData ->
                    it.runOnUiThread {
                        unitLiveData = liveData
                        unitsObserver = UnitsObserver()
                        liveData.observe(it, unitsObserver)
                    }
                }
            }
        }
    }

    /**
     * Removes every observer on both stored LiveData objects for the activity owner, matching the
     * owner used when they were registered.
     */
    private fun stopObserving() {
        debugLog(TAG, "STOP OBSERVING")
        activity?.let {
            deviceLiveData?.let {
                debugLog(TAG, "REMOVE DEVICE OBSERVER")
                deviceLiveData?.removeObservers(activity as LifecycleOwner)
            }

            unitLiveData?.let {
                debugLog(TAG, "REMOVE UNITS OBSERVER")
                unitLiveData?.removeObservers(activity as LifecycleOwner)
            }
        }
    }

    /**
     * Detaches only the unit observers, so a running DevicesObserver stays attached while it swaps
     * in a new unit query.
     */
    fun stopObservingUnits() {
        activity?.let {
            unitLiveData?.let {
                debugLog(TAG, "REMOVE UNITS OBSERVER")
                unitLiveData?.removeObservers(activity as LifecycleOwner)
            }
        }
    }

    /**
     * Null emissions are ignored, and updates that arrive while detached from an activity are
     * dropped. Otherwise the list is sorted by the saved preference before it replaces the
     * adapter's items.
     */
    inner class UnitsObserver(): Observer<List<SEUnitandDevices>> {
        override fun onChanged(units: List<SEUnitandDevices>?) {
            units?.let {
                activity?.let {
                    Log.d("CRAZYBUTTONS", "UNITS OBSERVER")
                    val sortedUnits = sortUnits(units)
                    adapter.items = sortedUnits
                }
            }
        }
    }

    /**
     * Builds a unit query from the device list. Devices with unitUUID "a1", "" and "b2" give
     * ["a1", "b2"], and with no zones selected the query gains " uuid IN (?, ?)" bound to those
     * two values. With the noUnitController filter it becomes NOT IN instead, listing units with
     * no linked device.
     */
    inner class DevicesObserver(): Observer<List<PersistedNokeDevice>> {
        override fun onChanged(devices: List<PersistedNokeDevice>?) {
            debugLog(TAG, "Device Changed")
            devices?.let {
                val unitUUIDs = devices.map { it.unitUUID }.filterNot { it == "" }

                (activity as? MainActivity)?.let {
                    var query = it.getQueryString()

                    if (unitUUIDs.isNotEmpty()) {
                        // The keyword is appended with no leading space, so the string from
                        // getQueryString must already end in whitespace.
                        query += if (!query.contains("WHERE")) "WHERE" else "AND"

                        var uuidString = "("
                        unitUUIDs.forEach {
                            uuidString += "?, "
                        }
                        // Removes the trailing ", " and closes the list, e.g. ["a1", "b2"] gives
                        // "(?, ?)", which the query binds to the uuids.
                        uuidString = uuidString.dropLast(2) + ")"

                        // When zones are selected, the column is written as units.uuid rather than
                        // the bare uuid.
                        query += if (it.getOtherFilters().contains(UnitFilter.Other(it).noUnitController)) {
                            if (it.getSelectedZones().isNotEmpty()) " units.uuid NOT IN $uuidString" else " uuid NOT IN $uuidString"
                        } else {
                            if (it.getSelectedZones().isNotEmpty()) " units.uuid IN $uuidString" else " uuid IN $uuidString"
                        }

                        // The sort string goes last, after the uuid condition.
                        query += it.getSortString()
                        debugLog(TAG, query)

                        // Only unit observers are removed; this observer keeps watching devices
                        // and repeats the rebuild on each device change.
                        this@UnitsFragment.stopObservingUnits()
                        DatabaseHelper(it).unitsWithFilter(SimpleSQLiteQuery(query, unitUUIDs.toTypedArray())) { liveData ->
                            it.runOnUiThread {
                                unitLiveData = liveData
                                unitsObserver = UnitsObserver()
                                liveData.observe(it, unitsObserver)
                            }
                        }

                    } else {
                        // With no device-linked units, "IN ()" matches no rows in SQLite, so the
                        // list empties, and with the noUnitController filter "NOT IN ()" matches
                        // every unit. The column is named as above.
                        query += if (!query.contains("WHERE")) "WHERE" else "AND"
                        query += if (it.getOtherFilters().contains(UnitFilter.Other(it).noUnitController)) {
                            if (it.getSelectedZones().isNotEmpty()) " units.uuid NOT IN ()" else " uuid NOT IN ()"
                        } else {
                            if (it.getSelectedZones().isNotEmpty()) " units.uuid IN ()" else " uuid IN ()"
                        }

                        this@UnitsFragment.stopObservingUnits()
                        DatabaseHelper(it).unitsWithFilter(SimpleSQLiteQuery(query)) { liveData ->
                            it.runOnUiThread {
                                unitLiveData = liveData
                                unitsObserver = UnitsObserver()
                                liveData.observe(it, unitsObserver)
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region DeviceErrorDelegate
    override fun showBluetoothErrorDialog(mac: String) {
        // Passes the MAC address on to the activity's checkLockNoBluetooth extension.
        activity?.let {
            it.checkLockNoBluetooth(mac)
        }
    }

    /**
     * Builds and shows the dialog on the UI thread. It is skipped when the activity is finishing,
     * and any exception from show is only logged.
     */
    override fun showErrorDialog(message: String) {
        activity?.let {
            it.runOnUiThread {
                val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.error).setMessage(message).setNegativeButton(R.string.ok) {_,_ -> }.create()

                try {
                    if (!it.isFinishing) {
                        dialog.show()
                    }
                } catch (e: Exception) {
                    Log.e("DIALOG", "Bad Token Exception")
                }
            }
        }
    }

    /**
     * Passes the SEError on to the activity's errorDialog extension.
     */
    override fun showErrorDialog(error: SEError) {
        activity?.let {
            it.errorDialog(error)
        }
    }

    /**
     * Shown only when the host is a MainActivity.
     */
    override fun locationAccessNotGranted() {
        (activity as? MainActivity)?.let {
            it.locationAccessRequiredDialog()
        }
    }
    //endregion

    //region ClientUnitCellDelegate
    override fun holdButtonTapped(hold: SEHold?, lockUUID: String?) {
        // An existing hold opens the actions dialog. Without one, a non-null lockUUID opens the
        // add-hold dialog, and when both are null nothing happens.
        hold?.let {
            holdActionsDialog(hold)
        } ?: run {
            lockUUID?.let {
                addHoldDialog(it)
            }
        }
    }

    /**
     * The dialog gets this fragment as its delegate and the lock's uuid before it is shown.
     */
    private fun addHoldDialog(lockUUID: String) {
        activity?.let {
            val dialog = AddHoldDialog()
            dialog.delegate = this
            dialog.lockUUID = lockUUID
            dialog.show(it.supportFragmentManager, "addHold")
        }
    }

    /**
     * The hold actions dialog gets the hold but no delegate from here.
     */
    private fun holdActionsDialog(hold: SEHold) {
        activity?.let {
            val dialog = HoldActionsDialog()
            dialog.hold = hold
            dialog.show(it.supportFragmentManager, "holds")
        }
    }

    override fun holdOpenTapped(lockUUID: String) {
        holdOpen(lockUUID)
    }

    /**
     * An error with code 130 offers a forced retry, but only when the user has the ForceHoldOpen
     * permission. Every other error, and 130 without that permission, is shown through
     * errorDialog. No end date is passed, unlike endDateSelected.
     */
    private fun holdOpen(lockUUID: String, forceOpen: Boolean = false) {
        activity?.let {
            ApiClient(it).holdOpen(lockUUID, null, forceOpen) {error ->
                error?.let { error ->
                    if (error.code == 130 && PermissionHelper(it).has(PermissionHelper.Permission.ForceHoldOpen))
                        it.runOnUiThread {
                            forceHoldOpenDialog(lockUUID)
                        }
                    else
                        it.errorDialog(error)
                }
            }
        }
    }

    /**
     * The positive button calls holdOpen again with forceOpen true, and cancel does nothing.
     * requireContext throws if the fragment is no longer attached.
     */
    internal fun forceHoldOpenDialog(lockUUID: String) {
        val alert = AlertDialog.Builder(requireContext())
            .setMessage(R.string.hold_outside_site_hours)
            .setPositiveButton(R.string.force_open) {_, _ ->
                holdOpen(lockUUID, true)
            }
            .setNegativeButton(R.string.cancel) {_, _ -> }
            .create()
        alert.show()
    }

    /**
     * Not cancelable. The chosen duration comes back through a delegate method on this fragment
     * together with the lock uuid.
     */
    override fun setTimeTapped(lockUUID: String) {
        activity?.let {
            val dialog = HoldDurationDialog()
            dialog.isCancelable = false
            dialog.lockUUID = lockUUID
            dialog.delegate = this
            dialog.show(it.supportFragmentManager, "holdDuration")
        }
    }

    /**
     * Not cancelable. The chosen start and end dates come back through datesSelected.
     */
    override fun setScheduleTapped(lockUUID: String) {
        activity?.let {
            val dialog = ScheduleHoldDialog()
            dialog.lockUUID = lockUUID
            dialog.delegate = this
            dialog.isCancelable = false
            dialog.show(it.supportFragmentManager, "scheduleHold")
        }
    }

    /**
     * Holds the lock open until the chosen date, never forced. Only a non-null error produces a
     * dialog.
     */
    override fun endDateSelected(lockUUID: String, date: Date) {
        activity?.let {
            ApiClient(it).holdOpen(lockUUID, date, false) { error ->
                error?.let { error ->
                    it.errorDialog(error)
                }
            }
        }
    }

    /**
     * Sends both dates to scheduleHold. A non-null error is shown through errorDialog, and success
     * shows nothing.
     */
    override fun datesSelected(lockUUID: String, startDate: Date, endDate: Date) {
        activity?.let {
            ApiClient(it).scheduleHold(lockUUID, startDate, endDate) { error ->
                error?.let { error ->
                    it.errorDialog(error)
                }
            }
        }
    }
    //endregion

    override fun remoteUnlockTapped(mac: String, isNokeOne: Boolean) {
        // Hands the MAC address and the isNokeOne flag to the activity's remoteUnlockDialog
        // extension.
        activity?.let {
            it.remoteUnlockDialog(mac, isNokeOne)
        }
    }

    companion object {
        /**
         * Log tag used by the debugLog calls in this class.
         */
        val TAG = "UnitsFragment"

        /**
         * Returns a new fragment with no arguments set.
         */
        fun newInstance(): UnitsFragment {
            return UnitsFragment()
        }
    }
}
