/*
 * Shows a client's storage units as a grid of cells, and each tap tries to open that unit's lock
 * through the NokeDeviceController instance. onCreateView calls setViews, which makes this
 * fragment the controller's delegate and error delegate, builds the grid and starts watching units
 * in the database. Each database emission is reshaped into cells and handed to the adapter.
 * Pull-to-refresh stops scanning, fetches locks from the API, then starts scanning again. A
 * broadcast receiver and onHiddenChanged refresh the banner of other users at the facility, and
 * the error callbacks show alerts, one at a time.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.FavoritesController
import com.ixlatix.storagesmartentry.controllers.HapticsController
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.locationAccessRequiredDialog
import com.ixlatix.storagesmartentry.extensions.remoteUnlockDialog
import com.ixlatix.storagesmartentry.extensions.toast
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.units.OnSiteUsersActivity
import com.ixlatix.storagesmartentry.views.RipplePulseLayout

/**
 * Implements both controller delegate interfaces so that device events and errors come back here.
 * setViews and onHiddenChanged set it as the delegate.
 */
class ClientGuideView : Fragment(), OnRecyclerViewItemClickListener<SEUnitandDevices>,
    NokeDeviceController.DeviceControllerDelegate,
    NokeDeviceController.DeviceErrorDelegate {

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    var favoritesController: FavoritesController? = null
    lateinit var favoritesBar: LinearLayout
    /**
     * Set by onItemClick only when the click passes a position.
     */
    private var currentPosition = 0
    private var displayingError = false
    lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>
    private lateinit var recyclerView: RecyclerView
    lateinit var onsiteUsersLayout: RelativeLayout
    lateinit var onsiteUsersTextView: TextView

    lateinit var pulseLayout: RipplePulseLayout
    lateinit var pulseView: ImageView

    /**
     * Non-null only between registerReceiver and onDestroyView, so the receiver is unregistered
     * once per view.
     */
    private var receiver: Receiver? = null

    /**
     * MAC of the last lock tapped while in the Discovered state, recorded just before connecting
     * to it.
     */
    private var selectedDeviceMac = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        var view = inflater.inflate(R.layout.fragment_client_guide_view, container, false)

        // setViews assigns the lateinit views only when an activity is attached. The listeners set
        // below read swipeRefreshLayout and onsiteUsersLayout, so they rely on that having
        // happened.
        setViews(view)

        activity?.let { activity ->

            if (PermissionHelper(activity).isClient) {
                debugLog("DEMOMODE", "REGISTERING RECEIVER")
                // Only clients register the receiver, so only they get the on-site users banner
                // refreshed when users are saved.
                registerReceiver()
            }

            // The favorites bar gets a controller only for clients with at least five units. With
            // 4 units favoritesController stays null, and the favoritesController?. call in
            // onItemClick does nothing.
            DatabaseHelper(activity).totalUnitCount { result ->
                if (PermissionHelper(activity).isClient && result >= 5) {
                    favoritesController = FavoritesController(activity, activity, favoritesBar)
                }
            }
            debugLog("FAV", "on create")

        }
        // In demo mode a pull only ends the spinner. Otherwise scanning stops and restarts with
        // 3000 only inside fetchUnits' completion, after the API call has returned. fetchUnits
        // also clears the spinner.
        swipeRefreshLayout.setOnRefreshListener {
            activity?.let { activity ->
                if (SharedPreferencesHelper(activity).demoMode) {
                    swipeRefreshLayout.isRefreshing = false
                } else {
                    NokeDeviceController.getInstance(activity).stopScanning(activity)
                    fetchUnits {
                        NokeDeviceController.getInstance(activity).startScanning(3000)
                    }
                }
            }
        }
        onsiteUsersLayout.setOnClickListener {
            onsiteUsersTapped()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The receiver registered for this view goes with it.
        receiver?.let { activity?.unregisterReceiver(it) }
        // Cleared so that a later onCreateView creates and registers a fresh receiver.
        receiver = null
    }

    /**
     * When the fragment is shown again, both delegates are set back to this fragment so the
     * controller's callbacks reach it while it is visible. When it is hidden, the ripple animation
     * stops.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            activity?.let {
                NokeDeviceController.getInstance(it).errorDelegate = this
                NokeDeviceController.getInstance(it).delegate = this

                // The instructions dialog appears only if the showNokeOneInstructions preference
                // is on, the user is a client and the device count for "A" is above zero. A null
                // count is treated as 0.
                DatabaseHelper(it).deviceCount("A") { count ->
                    if (SharedPreferencesHelper(it).showNokeOneInstructions) {
                        if (PermissionHelper(it).isClient && (count ?: 0) > 0) {
                            it.runOnUiThread {
                                // Uses the StopShowing action with no MAC or UUID and the hardware
                                // string "1A", and is added on the UI thread.
                                showWakeLockInstructions(WakeLockDialogFragment.WakeLockButtonAction.StopShowing, null, "1A", null)
                            }
                        }
                    }
                }

                setupOnsiteUsersView(it)
            }
        } else {
            pulseLayout.stopRippleAnimation()
        }
    }

    private fun setViews(view: View) {
        activity?.let { activity ->
            NokeDeviceController.getInstance(activity).errorDelegate = this
            NokeDeviceController.getInstance(activity).delegate = this
            adapter = RecyclerViewAdapter(java.util.ArrayList(), this, R.layout.home_grid_cell)
            adapter.headerString = activity.getString(R.string.no_items_found, getString(R.string.units))
            recyclerView = view.findViewById(R.id.recycler_view)
            swipeRefreshLayout = view.findViewById(R.id.swipe_container)
            onsiteUsersLayout = view.findViewById(R.id.onsite_users_layout)
            onsiteUsersTextView = view.findViewById(R.id.onsite_users_count_tv)
            pulseLayout = view.findViewById(R.id.pulse_layout)
            pulseView = view.findViewById(R.id.pulse_view)

            // Builds a 12-span grid. A header fills all 12 spans. Cells use 6 spans when itemCount
            // is 1 or 2 (two per row), 4 when it is 3 (three per row), and 3 otherwise (four per
            // row).
            val gridLayout = GridLayoutManager(activity, 12)

            // Headers take the full row; cells grow wider when there are only a few items
            gridLayout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {

                    return when (adapter.getItemViewType(position)) {
                        RecyclerViewAdapter.HEADER ->  12
                        RecyclerViewAdapter.CELL -> {
                            when (adapter.itemCount) {
                                1, 2 -> 6
                                3 -> 4
                                else -> 3
                            }
                        }
                        else -> 3
                    }
                }
            }

            recyclerView.layoutManager = gridLayout


            recyclerView.adapter = adapter

            favoritesBar = view.findViewById(R.id.favorites_bar)

            // Runs last because its observer writes adapter.items, and the adapter must already be
            // assigned.
            fetchData()
        }
    }

    /**
     * Leaves out the signed-in user. If nobody else is left, the banner is hidden. Otherwise the
     * list is narrowed to users whose onSiteUUID matches this site, and that count is shown. For
     * example, 3 other users with 1 on site gives a visible banner, the pulse, and a count of 1.
     */
    private fun setupOnsiteUsersView(activity: Activity) {
        DatabaseHelper(activity).fetchUsers(true) { users ->
            activity.runOnUiThread {

                // Shadows the callback parameter, so later filters work on this copy.
                var users = users.filter { u -> u.uuid != SharedPreferencesHelper(activity).userUUID }

                if (users.isEmpty()) {
                    onsiteUsersLayout.visibility = View.GONE
                } else {
                    onsiteUsersLayout.visibility = View.VISIBLE

                    users = users.filter { u -> u.onSiteUUID == SharedPreferencesHelper(activity).siteUUID }

                    if (users.isEmpty()) {
                        pulseView.visibility = View.GONE
                    } else {
                        pulseView.visibility = View.VISIBLE
                        pulseLayout.startSingleRippleAnimation()
                    }
                    onsiteUsersTextView.text = "${getString(R.string.shared_users_at_facility)}: ${users.count()}"
                }
            }
        }
    }

    private fun onsiteUsersTapped() {
        activity?.let {
            it.startActivity(Intent(it, OnSiteUsersActivity::class.java))
        }
    }

    /**
     * Handles a tap in three cases, all based on the first device of the tapped item: connect when
     * the lock is discovered, show locate instructions, or offer remote unlock.
     */
    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        if (position != null) {
            currentPosition = position
        }

        activity?.let {
            HapticsController(it).onButtonClickVibrate()

            val nokeDevice = item.getFirstDevice(it)
            if (nokeDevice != null) {
                // Only a Discovered lock is connected to for an unlock. The unit's useCount goes
                // up, the favorites controller is told to check the bar, and the unit is saved.
                if (nokeDevice.connectionState == ConnectionState.Discovered) {
                    selectedDeviceMac = nokeDevice.mac
                    NokeDeviceController.getInstance(it).connectToDevice(nokeDevice, it, NokeDeviceController.RequestType.Unlock)
                    item.unit.useCount++
                    favoritesController?.checkShouldUpdate()
                    DatabaseHelper(it).updateUnit(item.unit)
                } else if (!nokeDevice.isNokeOne || !FeatureFlagHelper(it).has(FeatureFlagHelper.Feature.TenantRemoteUnlock) || !SharedPreferencesHelper(it).hasOpenedEntry) {

                    if (item.unit.accessType == AccessType.Rentable && nokeDevice.connectionState == ConnectionState.Disconnected) {
                        showWakeLockInstructions(WakeLockDialogFragment.WakeLockButtonAction.Locate, nokeDevice.mac, nokeDevice.hwVersionString, nokeDevice.uuid)
                    }
                } else if (nokeDevice.connectionState != ConnectionState.Connected && nokeDevice.connectionState != ConnectionState.Connecting && nokeDevice.connectionState != ConnectionState.Unlocked) {
                    it.remoteUnlockDialog(nokeDevice.mac, nokeDevice.isNokeOne)
                }
            }
        }
    }

    /**
     * Adds a dialog that cannot be cancelled, under the tag "wakelock". commitAllowingStateLoss
     * lets the add go ahead even after the activity has saved its state, but then the dialog is
     * not restored.
     */
    fun showWakeLockInstructions(action: WakeLockDialogFragment.WakeLockButtonAction, mac: String?, hwVersion: String?, uuid: String?) {
        val wakeLockFragment = WakeLockDialogFragment()
        wakeLockFragment.buttonAction = action
        wakeLockFragment.mac = mac
        wakeLockFragment.hwVersion = hwVersion
        wakeLockFragment.uuid = uuid
        wakeLockFragment.isCancelable = false
        activity?.let { activity ->
            val ft = activity.supportFragmentManager.beginTransaction()
            ft.add(wakeLockFragment, "wakelock").commitAllowingStateLoss()
        }
    }

    /**
     * Demo mode lists only units flagged demoMode, observed with the activity as lifecycle owner.
     * Otherwise every unit from observeAllNoAlarm is observed with the view's lifecycle owner and
     * reshaped before display.
     */
    private fun fetchData() {
        activity?.let { activity ->
            activity.runOnUiThread {
                if (SharedPreferencesHelper(activity).demoMode) {
                    val sqlQuery =
                        SimpleSQLiteQuery("SELECT * FROM units WHERE demoMode == 1")
                    DatabaseHelper(activity).unitsWithFilter(sqlQuery) { livedata ->
                        livedata?.let {
                            activity.runOnUiThread {
                                livedata.observe(activity) {
                                    adapter.items = it ?: listOf()
                                }
                            }
                        }
                    }
                } else {
                    AppDatabase.getAppDatabase(activity).seUnitDao().observeAllNoAlarm().observe(
                        viewLifecycleOwner
                    ) { result ->
                        result?.let {

                            var units = ArrayList<SEUnitandDevices>()
                            for (unit in result) {
                                // Site units with devices stay one cell. Other units with several
                                // devices become one cell per device, each with its own copy of the
                                // unit named after that device. Units with no devices are dropped.
                                if (unit.unit.accessType == AccessType.Site && unit.devices.isNotEmpty()) {
                                    units.add(unit)
                                } else {
                                    if (unit.devices.size > 1) {
                                        for (device in unit.devices) {
                                            var newUnit = SEUnitandDevices()
                                            // The Gson round trip gives each cell its own SEUnit,
                                            // so renaming it leaves the shared unit untouched. For
                                            // example, a storage unit with devices named X and Y
                                            // becomes two cells named X and Y, each holding one
                                            // device.
                                            newUnit.unit = Gson().fromJson(Gson().toJson(unit.unit), SEUnit::class.java)
                                            newUnit.unit.name = device.device.name

                                            newUnit.devices = listOf(device)
                                            units.add(newUnit)
                                        }
                                    } else if (unit.devices.isNotEmpty()) {
                                        units.add(unit)
                                    }
                                }
                            }

                            // Each emission replaces the adapter's whole list.
                            adapter.items = units
                        }
                    }
                }
            }
        }
    }

    /**
     * A fob that is already added prompts MainActivity to sync it. The cast here is unchecked, so
     * the host must be MainActivity.
     */
    override fun didDiscover(noke: NokeDevice, type: DeviceType) {
        if (noke.isAdded && type == DeviceType.Fob) {
            activity?.let {
                (it as MainActivity).showSyncFob()
            }
        }
    }

    /**
     * The completion runs on the UI thread when getLocksByUser calls back, whatever the callback
     * was passed. The completion runs first, then the spinner stops.
     */
    private fun fetchUnits(completion: (() -> Unit)? = null ) {
        activity?.let { activity ->
            ApiClient(activity).getLocksByUser {
                activity.runOnUiThread {
                    completion?.invoke()
                    swipeRefreshLayout.isRefreshing = false
                }

            }
        }
    }

    /**
     * These controller events need no action on this screen.
     */
    override fun didConnect(noke: NokeDevice) {}
    override fun didUnlock(noke: NokeDevice) {}
    override fun didDisconnect(noke: NokeDevice) {}
    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {}

    /**
     * The Bluetooth check for this MAC is left to the activity extension.
     */
    override fun showBluetoothErrorDialog(mac: String) {
        activity?.let { activity ->
            activity.checkLockNoBluetooth(mac)
        }
    }

    override fun didDismissError() {}

    override fun showErrorDialog(message: String) {
        debugLog("NokeDeviceController", "ERROR DELEGATE ALERT")
        // This flag keeps a second error alert from stacking on one already showing. It is cleared
        // when the alert closes, by OK, back or an outside tap.
        if (!displayingError) {

            activity?.let { activity ->
                activity.runOnUiThread {
                    // Dismissing by OK, back or a tap outside all clear the flag through these
                    // listeners.
                    val alertDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setNegativeButton(R.string.ok) { _, _ ->
                            displayingError = false
                        }
                        .setOnDismissListener { displayingError = false }
                        .create()

                    // The flag is set only after show() returns. An exception from show() is only
                    // logged, which leaves the flag false so a later error can still show an
                    // alert.
                    try {
                        if (!activity.isFinishing) {
                            alertDialog.show()
                            displayingError = true
                        }
                    } catch (e: Exception) {
                        Log.e("DIALOG", "Bad Token Exception")
                    }
                }
            }
        }
    }

    /**
     * Errors of type SEError go to the shared errorDialog extension, without the displayingError
     * check.
     */
    override fun showErrorDialog(error: SEError) {
        activity?.let {
            it.errorDialog(error)
        }
    }

    /**
     * If the host is not MainActivity, the cast gives null and no dialog is shown.
     */
    override fun locationAccessNotGranted() {
        (activity as? MainActivity)?.locationAccessRequiredDialog()
    }

    /**
     * An inner class, so it can reach this fragment's context and activity.
     */
    private inner class Receiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent?.action == "maketoast") {
                this@ClientGuideView.context?.toast("THIS IS A TOAST")
            }

            // A users-saved broadcast rebuilds the on-site users banner from the database.
            if (intent?.action == "UsersSavedIntentFilter") {
                activity?.let {activity ->
                    setupOnsiteUsersView(activity)
                }
            }
        }
    }

    /**
     * The filter lists only the "UsersSavedIntentFilter" action.
     */
    private fun registerReceiver() {
        activity?.let {
            receiver = Receiver()
            it.registerReceiver(receiver, IntentFilter("UsersSavedIntentFilter"));
        }
    }
}
