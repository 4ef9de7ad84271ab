/*
 * Shows a site dashboard: tiles with counts of open units, low-battery units, units with a bad
 * gateway connection and users on site; a pie chart of rented, vacant, overlocked and other units;
 * and, when allowed, a daily access code line. onCreateView binds the views and listeners, then
 * starts DatabaseHelper and ApiClient queries whose callbacks post their results to the UI thread.
 * A receiver registered in onResume and removed in onPause reloads the data when locks, users or
 * the site change. Tapping a tile or slice opens SliceSelectedDialog, whose viewUnitsTapped
 * callback either lists on-site users or sets MainActivity's unit filters.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.extensions.locationAccessRequiredDialog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.models.UnitFilter
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.units.OnSiteUsersActivity
import com.ixlatix.storagesmartentry.ui.welcome.WelcomeIntroActivity
import com.ixlatix.storagesmartentry.views.SiteHealthView
import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener
import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

/**
 * Listens to pie chart touches, to the slice dialog's button and to NokeDeviceController errors,
 * so a single instance serves as the callback target for all three sources.
 */
class SiteManagerView : Fragment(), PieChartOnValueSelectListener, SliceSelectedDialog.SliceSelectedListener, NokeDeviceController.DeviceErrorDelegate {

    companion object {
        val TAG: String = SiteManagerView::class.java.simpleName
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Fragment Lifecycle
    // ******************************************************************************************

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The order matters: setViews assigns the lateinit views that setListeners and the fetch
        // and update calls below read, so it must run first.
        val view = inflater.inflate(R.layout.fragment_site_manager_view, container, false)
        setViews(view)
        setListeners()
        fetchChartData()
        updateHealthView()
        checkForDailyAccessCode()

        return view
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so broadcasts are received only while the fragment is resumed.
        activity?.unregisterReceiver(receiver)
        receiver = null
    }

    override fun onResume() {
        super.onResume()
        receiver = Receiver()
        // These action strings must match the senders exactly. Receiver refreshes only the on-site
        // count for UsersSavedIntentFilter and does a full reload for the other two.
        val intentFilter = IntentFilter().apply {
            addAction("LocksSavedIntentFilter")
            addAction("UsersSavedIntentFilter")
            addAction("SiteChangedIntentFilter")
        }
        activity?.registerReceiver(receiver, intentFilter)
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Visibility
    // ******************************************************************************************

    fun updatePieChartView() {
        activity?.let {
            val hasShowChartPermission = PermissionHelper(it).has(PermissionHelper.Permission.ViewRentalChart)
            // INVISIBLE rather than GONE keeps the chart's space in the layout, so the tiles do
            // not shift when the permission is missing.
            if (!hasShowChartPermission) {
                chartLayout.visibility = View.INVISIBLE
            } else {
                chartLayout.visibility = View.VISIBLE
            }
        }
    }

    fun updateOnSiteView() {
        activity?.let { activity ->
            onSiteHealthView.visibility = View.VISIBLE
            onSiteLabel.visibility = View.VISIBLE

            // The query answers through a callback, and the count is posted to the UI thread
            // before it touches the view.
            DatabaseHelper(activity).usersOnSite { users ->
                activity.runOnUiThread {
                    onSiteHealthView.setCountText(users.size)
                }
            }
        }
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Error Handling
    // ******************************************************************************************

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Each time the fragment is shown again, it registers itself once more as the controller's
        // error delegate, so device errors are reported on this screen.
        if (!hidden) {
            activity?.let {
                NokeDeviceController.getInstance(it).setErrorDelegate(this)
            }
        }
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ View Configuration
    // ******************************************************************************************

    private fun setViews(view: View) {
        // Views are assigned only while the fragment is attached to an activity. Without an
        // activity none of the lateinit fields are set, and setListeners would fail on first
        // access.
        activity?.let { activity ->
            NokeDeviceController.getInstance(activity).setErrorDelegate(this)

            batteryHealthView = view.findViewById(R.id.battery_health_view)
            dailyAccessCodeTextView = view.findViewById(R.id.daily_access_code_tv)
            gatewayHealthView = view.findViewById(R.id.gateway_health_view)
            unlockedHealthView = view.findViewById(R.id.unlocked_health_view)

            onSiteHealthView = view.findViewById(R.id.onsite_health_view)
            onSiteHealthView.setColorFilter(activity.getColorHelper(R.color.nokeBlue))
            onSiteHealthView.setCountText(0)
            onSiteLabel = view.findViewById(R.id.onsite_label)

            // Runs only after onSiteHealthView and onSiteLabel have been bound, because it makes
            // them visible and loads the count.
            updateOnSiteView() // sets visibility

            chartLayout = view.findViewById(R.id.chart_layout)
            chartView = view.findViewById(R.id.chart_view)
        }
    }

    private fun setListeners() {
        // Each tile passes the count it currently shows. Only the on-site tile passes button text,
        // which SliceSelectedDialog receives as buttonText.
        batteryHealthView.setOnClickListener { sliceSelected(getString(R.string.low_battery), batteryHealthView.count) }
        gatewayHealthView.setOnClickListener { sliceSelected(getString(R.string.bad_gateway_connection), gatewayHealthView.count) }
        unlockedHealthView.setOnClickListener { sliceSelected(getString(R.string.opened), unlockedHealthView.count) }
        onSiteHealthView.setOnClickListener { sliceSelected(getString(R.string.users_at_facility), onSiteHealthView.count, getString(R.string.view_users)) }
        chartView.setOnValueTouchListener(this)

        activity?.let { activity ->
            val client = ApiClient(activity)
            // Runs every time the view is created. On error it shows a dialog. A non-empty list
            // starts WelcomeIntroActivity with the list as parcelable extras under "tutorials". A
            // null or empty list does nothing.
            client.getTutorials { error, tutorialMetadataResponses ->
                if (error != null) {
                    activity.errorDialog(error)
                } else {
                    tutorialMetadataResponses?.let {
                        if (tutorialMetadataResponses.isNotEmpty()) {
                            val tutorialsIntent = Intent(activity, WelcomeIntroActivity::class.java)
                            tutorialsIntent.putParcelableArrayListExtra(
                                    "tutorials",
                                    ArrayList(tutorialMetadataResponses)
                            )
                            startActivity(tutorialsIntent)
                        }
                    }
                }
            }
        }
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Pie Chart
    // ******************************************************************************************

    private val sliceTypes = mutableListOf<String>()
    /**
     * Null until the first chart query returns. updateChart shows it in the centre circle as text.
     */
    private var totalUnitCount: Int? = null
    private var runningUnitCount = 0
    private var isUpdatingPie = false

    /**
     * Clears sliceTypes at once, before the query returns, so the chart can briefly show old
     * slices while the labels are empty. onValueSelected guards against this with its bounds
     * check.
     */
    internal fun fetchChartData() {
        val slices = mutableListOf<SliceValue>()
        sliceTypes.clear()
        totalUnitCount = null
        runningUnitCount = 0

        activity?.let { activity ->
            val databaseHelper = DatabaseHelper(activity)
            databaseHelper.chartData { chartResults ->
                val total = chartResults["total"] ?: 0
                val rented = chartResults["rented"] ?: 0
                val vacant = chartResults["vacant"] ?: 0
                val overlock = chartResults["overlock"] ?: 0
                val other = chartResults["other"] ?: 0

                // Update total unit count
                totalUnitCount = total

                // Handle rented slices data
                if (rented != 0) {
                    slices.add(SliceValue(rented.toFloat(), ContextCompat.getColor(activity, R.color.warningYellow)))
                    sliceTypes.add(activity.getString(R.string.rented))
                }

                // Handle vacant slices data
                if (vacant != 0) {
                    slices.add(SliceValue(vacant.toFloat(), ContextCompat.getColor(activity, R.color.nokeBlue)))
                    sliceTypes.add(activity.getString(R.string.vacant))
                }

                // Handle overlock slices data
                if (overlock != 0) {
                    slices.add(SliceValue(overlock.toFloat(), ContextCompat.getColor(activity, R.color.nokeRed)))
                    sliceTypes.add(activity.getString(R.string.overlock))
                }

                // Handle other slices data
                if (other != 0) {
                    slices.add(SliceValue(other.toFloat(), ContextCompat.getColor(activity, R.color.subtlePurple)))
                    sliceTypes.add(activity.getString(R.string.other))
                }

                updateChart(slices)
            }
        }
    }

    /**
     * The chart data is rebuilt on the UI thread after the permission check has set the layout's
     * visibility. The data is still assigned when the chart is hidden.
     */
    private fun updateChart(slices: MutableList<SliceValue>) {
        activity?.let {
            // runOnUiThread runs the block at once when called on the main thread; otherwise it
            // queues the block. Only in the first case does this catch cover exceptions thrown
            // while building the chart.
            try {
                it.runOnUiThread {
                    updatePieChartView()
                    val pieChart = PieChartData(slices).apply {
                        setHasLabels(false)
                        setSlicesSpacing(0)
                        // A centre circle at half the chart's radius leaves room for the total
                        // unit count as centre text.
                        setCenterCircleScale(0.5f)
                        setHasCenterCircle(true)
                        setCenterText1(totalUnitCount.toString())
                        setCenterText1Color(ContextCompat.getColor(it, R.color.nokeBlue))
                        setCenterText1FontSize(24)
                        setCenterText1Typeface(Typeface.create("opensans_regular", Typeface.BOLD))
                    }
                    chartView.pieChartData = pieChart
                    isUpdatingPie = false
                }
            } catch (e: Exception) {
                Log.e("CHART", "CAN'T UPDATE PIE")
                e.printStackTrace()
            }
        }
        isUpdatingPie = false
    }

    /**
     * Shared by the tiles and the pie slices. The type string the dialog receives is later handed
     * back to viewUnitsTapped.
     */
    private fun sliceSelected(type: String, count: Int, buttonText: String? = null) {
        val sliceSelectedDialog = SliceSelectedDialog().apply {
            setDelegate(this@SiteManagerView)
            this.buttonText = buttonText
            this.type = type
            this.count = count
            setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        }
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, instead of throwing. The fragment is added with no tag.
        activity?.supportFragmentManager?.beginTransaction()?.add(sliceSelectedDialog, null)?.commitAllowingStateLoss()
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Health View
    // ******************************************************************************************

    internal fun updateHealthView() {
        // The three count queries are independent, so their callbacks may update the tiles in any
        // order.
        activity?.let { activity ->
            debugLog(TAG, "update health view")
            val databaseHelper = DatabaseHelper(activity)
            databaseHelper.unitCountOpen {
                activity.runOnUiThread {
                    unlockedHealthView.count = it
                }
            }
            databaseHelper.unitCountLowBattery {
                activity.runOnUiThread {
                    batteryHealthView.count = it
                }
            }
            databaseHelper.unitCountBadGateway {
                activity.runOnUiThread {
                    gatewayHealthView.count = it
                }
            }
            // The on-site count is refreshed together with the other tiles.
            updateOnSiteView()
        }
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Slice Selection
    // ******************************************************************************************

    override fun onValueDeselected() {}

    override fun onValueSelected(position: Int, sliceValue: SliceValue?) {
        sliceValue?.let {
            // Position indexes the parallel sliceTypes list. The size check skips taps that arrive
            // after fetchChartData has cleared the list but before the chart is redrawn.
            if (sliceTypes.size > position) {
                val type = sliceTypes[position]
                sliceSelected(type, sliceValue.value.toInt())
            }
        }
    }

    /**
     * Types are compared to the same localized strings used to label the tiles and slices, so
     * matching works in any language.
     */
    override fun viewUnitsTapped(type: String) {
        val mainActivity = activity as? MainActivity ?: return
        // The on-site type opens the user list and leaves the filters alone.
        if (type == getString(R.string.users_at_facility)) {
            val intent = Intent(mainActivity, OnSiteUsersActivity::class.java)
            mainActivity.startActivity(intent)
        } else {
            // Any other type first clears every filter, so the unit list shows only the tapped
            // category. A type matched by no branch leaves the list unfiltered.
            mainActivity.clearFilters()
            when (type) {
                getString(R.string.low_battery) -> {
                    mainActivity.deviceFilters.add(UnitFilter.Device(mainActivity).lowBattery)
                }
                getString(R.string.opened) -> {
                    mainActivity.deviceFilters.add(UnitFilter.Device(mainActivity).opened)
                }
                getString(R.string.bad_gateway_connection) -> {
                    mainActivity.deviceFilters.add(UnitFilter.Device(mainActivity).gatewayDelinquent)
                }
                getString(R.string.rented) -> {
                    mainActivity.rentalFilters.add(UnitFilter.Rental(mainActivity).rented)
                }
                getString(R.string.vacant) -> {
                    mainActivity.rentalFilters.add(UnitFilter.Rental(mainActivity).vacant)
                }
                getString(R.string.overlock) -> {
                    mainActivity.rentalFilters.add(UnitFilter.Rental(mainActivity).overlock)
                }
                getString(R.string.other) -> {
                    mainActivity.rentalFilters.add(UnitFilter.Rental(mainActivity).other)
                }
            }
            debugLog(TAG, mainActivity.queryString + " " + mainActivity.deviceQueryString)
            // Shows the units using the filters added above.
            mainActivity.showUnits()
        }
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ NokeDeviceController Error Handler
    // ******************************************************************************************

    override fun showBluetoothErrorDialog(mac: String) {
        activity?.let {
            // Passes the lock's MAC address to the activity extension that handles the
            // no-Bluetooth case.
            it.checkLockNoBluetooth(mac)
        }
    }

    override fun showErrorDialog(message: String) {
        activity?.let { activity ->
            activity.runOnUiThread {
                // The dialog is built and shown on the UI thread because the controller may call
                // this from another thread.
                val dialog = AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setNegativeButton(R.string.ok) { _: DialogInterface, _: Int -> }
                        .create()
                try {
                    // Showing a dialog for a finishing activity, or one whose window is gone, can
                    // throw. The isFinishing check and the catch stop this from crashing the app.
                    if (!activity.isFinishing) {
                        dialog.show()
                    }
                } catch (e: Exception) {
                    Log.e("DIALOG", "Bad Token Exception")
                }
            }
        }
    }

    override fun showErrorDialog(error: SEError) {
        activity?.let {
            it.errorDialog(error)
        }
    }

    override fun locationAccessNotGranted() {
        // Does nothing unless the host is MainActivity, which provides the location dialog.
        val mainActivity = activity as? MainActivity ?: return
        mainActivity.locationAccessRequiredDialog()
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Daily Access Code
    // ******************************************************************************************

    private fun checkForDailyAccessCode() {
        activity?.let { activity ->
            val databaseHelper = DatabaseHelper(activity)
            // Three checks in turn: the site has a keypad, the user holds ManageAccessCodes, and
            // the API returns a code. If either of the first two fails, the text view keeps its
            // current visibility.
            databaseHelper.hasKeypad { exists ->
                if (exists) {
                    val permissionHelper = PermissionHelper(activity)
                    if (permissionHelper.has(PermissionHelper.Permission.ManageAccessCodes)) {
                        val client = ApiClient(activity)
                        client.checkForDailyAccessCode { code ->
                            activity.runOnUiThread {
                                // A null code hides the line. Otherwise it shows the localized
                                // label, a colon and the code.
                                if (code == null) {
                                    dailyAccessCodeTextView.visibility = View.GONE
                                } else {
                                    dailyAccessCodeTextView.visibility = View.VISIBLE
                                    val fullString = "${activity.getString(R.string.daily_access_code)}: $code"
                                    dailyAccessCodeTextView.text = fullString
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Public so that code outside this fragment can hide the access code line.
     */
    fun hideDailyAccessCodeView() {
        dailyAccessCodeTextView.visibility = View.GONE
    }

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Receiver
    // ******************************************************************************************

    private inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A users update changes only the on-site count. Any other registered action reloads
            // the access code, chart and health tiles, and clears the loading indicator on
            // MainActivity.
            if (intent?.action == "UsersSavedIntentFilter") {
                updateOnSiteView()
            } else {
                checkForDailyAccessCode()
                activity?.let { activity ->
                    activity.runOnUiThread {
                        (activity as MainActivity).hideLoading()
                    }
                }
                fetchChartData()
                updateHealthView()
            }
        }
    }

    /**
     * Non-null only between onResume and onPause. onPause sets it back to null after
     * unregistering.
     */
    private var receiver: Receiver? = null

    // ******************************************************************************************
    // ------------------------------------------------------------------------------------------ Properties
    // ******************************************************************************************

    private lateinit var batteryHealthView: SiteHealthView
    /**
     * All lateinit views below are assigned in setViews and must not be read before onCreateView
     * has run.
     */
    private lateinit var chartLayout: LinearLayout
    private lateinit var chartView: PieChartView
    private lateinit var dailyAccessCodeTextView: TextView
    private lateinit var gatewayHealthView: SiteHealthView

    private lateinit var onSiteHealthView: SiteHealthView
    private lateinit var onSiteLabel: TextView
    private lateinit var unlockedHealthView: SiteHealthView
}
