/*
 * Hosts the app's four main tabs, which are added once and then switched by hiding and showing
 * them, and routes picks from the Add and Search dialogs and returned activity results to the
 * right screen or reload. onCreate adds every tab hidden, registers the badge receiver and starts
 * the first data loads; onStart then selects Home and starts lock scanning, but only on the first
 * start. The unit filter lists live here: UnitsFragment reads them back as query strings and a
 * sort clause built from preferences, and one registered listener is told when they change.
 */
package com.ixlatix.storagesmartentry.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.FeedbackController
import com.ixlatix.storagesmartentry.controllers.InternalNotificationsController
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.controllers.WeatherRefreshCache
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.helpers.NotificationHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.helpers.location.GeofenceHelper
import com.ixlatix.storagesmartentry.helpers.SortBy
import com.ixlatix.storagesmartentry.helpers.SortDirection
import com.ixlatix.storagesmartentry.models.Filter
import com.ixlatix.storagesmartentry.models.InstallChecklistStatus
import com.ixlatix.storagesmartentry.models.UnitFilter
import com.ixlatix.storagesmartentry.ui.activity.ActivityFiltersActivity
import com.ixlatix.storagesmartentry.ui.activity.ActivityFragment
import com.ixlatix.storagesmartentry.ui.activity.FilterType
import com.ixlatix.storagesmartentry.ui.feedback.FeedbackActivity
import com.ixlatix.storagesmartentry.ui.fobs.ScanFobActivity
import com.ixlatix.storagesmartentry.ui.fobs.SelectTenantActivity
import com.ixlatix.storagesmartentry.ui.home.HomeFragment
import com.ixlatix.storagesmartentry.ui.install.InstallChecklistDetailActivity
import com.ixlatix.storagesmartentry.ui.more.MoreFragment
import com.ixlatix.storagesmartentry.ui.more.ScanLockActivity
import com.ixlatix.storagesmartentry.ui.nav.AddItemFragment
import com.ixlatix.storagesmartentry.ui.nav.SearchFragment
import com.ixlatix.storagesmartentry.ui.units.FiltersChangedListener
import com.ixlatix.storagesmartentry.ui.units.UnitDetailActivity
import com.ixlatix.storagesmartentry.ui.units.UnitsForUserActivity
import com.ixlatix.storagesmartentry.ui.units.UnitsFragment
import com.ixlatix.storagesmartentry.ui.users.AddUserActivity
import com.ixlatix.storagesmartentry.ui.users.CreateUserActivity
import com.kaopiz.kprogresshud.KProgressHUD

/**
 * The main screen: Home, Units, Activity and More tabs (hidden and shown, so each sees onHiddenChanged),
 * the Add and Search dialogs, the More badge, and the unit filters the Units tab queries with.
 */
class MainActivity : AppCompatActivity(), AddItemFragment.AddFragmentListener, SearchFragment.SearchFragmentListener {
    /**
     * These instances are created once with the activity; select compares them by identity against
     * current and more, so they must not be replaced.
     */
    private val home = HomeFragment.newInstance()
    private val units = UnitsFragment.newInstance()
    private val activityLog = ActivityFragment.newInstance()
    private val more = MoreFragment.newInstance()
    /**
     * Maps each tab view id to its fragment. mapOf keeps insertion order, so the tabs are added
     * and marked in the order Home, Units, Activity, More.
     */
    private val tabs by lazy { mapOf(R.id.tab_home to home, R.id.tab_units to units, R.id.tab_activity to activityLog, R.id.tab_more to more) }
    /**
     * Stays null until the first select, which is how onStart tells a first start from a later
     * one.
     */
    private var current: Fragment? = null
    /**
     * Set by showLoading and cleared by hideLoading; hideLoading does nothing while it is null.
     */
    private var hud: KProgressHUD? = null
    /**
     * Nothing shown here resets it, so the sync prompt appears at most once for each instance of
     * this activity.
     */
    private var syncFobShown = false
    /**
     * Only one listener is held; a new call to setFiltersChangedListener replaces the old one.
     */
    private var filtersChangedListener: FiltersChangedListener? = null
    /**
     * Assigned in onCreate before badgeReceiver is registered, so onReceive can always use it.
     */
    private lateinit var moreBadge: View

    /**
     * Callers change these lists directly. unitFilter copies every list into arrays on each call,
     * so each query sees the current contents.
     */
    val rentalFilters = mutableListOf<Filter>()
    val hardwareFilters = mutableListOf<Filter>()
    val accessFilters = mutableListOf<Filter>()
    val deviceFilters = mutableListOf<Filter>()
    private val otherFilters = mutableListOf<Filter>()
    private val selectedZones = mutableListOf<PersistedSEZone>()

    /**
     * Reacts only when the extra "onFragment" is "more". A missing "show" extra reads as false and
     * hides the badge.
     */
    private val badgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("onFragment") == "more") {
                moreBadge.visibility = if (intent.getBooleanExtra("show", false)) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Order matters here: the badge view is found before the receiver that writes to it is
     * registered, and the tabs are added before their click listeners can select them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        moreBadge = findViewById(R.id.more_badge)
        // All tabs start hidden; onStart shows Home once the views exist, so its first show runs onHiddenChanged.
        supportFragmentManager.beginTransaction().apply {
            // Every tab is added to the same container and hidden in one transaction, so none is
            // visible until select shows one.
            tabs.values.forEach { add(R.id.main_fragment_container, it).hide(it) }
        }.commit()
        // Each tab view selects its own fragment from the map.
        tabs.forEach { (id, fragment) -> findViewById<View>(id).setOnClickListener { select(fragment) } }
        findViewById<View>(R.id.tab_add).setOnClickListener {
            // The delegate routes the chosen title back to onItemSelected(String), which uses the
            // "add" tag to find this dialog and dismiss it.
            AddItemFragment().also { it.delegate = this }.show(supportFragmentManager, "add")
        }
        // A picked search result comes back through onItemSelected(Any).
        findViewById<View>(R.id.tab_search).setOnClickListener {
            SearchFragment().also { it.delegate = this }.show(supportFragmentManager, "search")
        }
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(badgeReceiver, IntentFilter("ShowBadgeIntentFilter"))
        // Registers the phone for pushes (when Firebase is configured) and watches the selected site's geofence.
        if (FirebaseApp.getApps(this).isNotEmpty()) NotificationHelper().registerForNotifications(this)
        // The tabs show the user's units, locks and holds from the database: load them once at start.
        ApiClient(this).getLocksByUser()
        // The callback wraps the geofence start in runOnUiThread, so it does not assume it runs on
        // the main thread.
        SiteHelper.selectedSite(this) { site ->
            ApiClient(this).getSiteImage { }
            runOnUiThread { GeofenceHelper(this).startMonitoringSite(site.longitude, site.latitude, site.actualRadius) }
        }

        // An intent with this action opens the first incomplete install checklist straight after
        // launch.
        if (intent.action == "ShowInstallChecklistIntentFilter") showInstallChecklist()
    }

    /**
     * onStart runs again each time the activity returns to the foreground. The null check keeps
     * the tab the user was on and starts scanning only once.
     */
    override fun onStart() {
        super.onStart()
        if (current == null) {
            select(home)
            // Finds the user's locks for the unlock buttons; without location access this asks for it (result 200).
            NokeDeviceController.getInstance(this).startScanning()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(badgeReceiver)
    }

    /**
     * Selecting the tab that is already current does nothing. Otherwise the old tab is hidden and
     * the new one shown; for example, going from Home to Units hides home, shows units and marks
     * only tab_units as selected. Opening More also hides its badge.
     */
    private fun select(fragment: Fragment) {
        if (fragment == current) return
        supportFragmentManager.beginTransaction().apply { current?.let { hide(it) } }.show(fragment).commit()
        current = fragment
        tabs.forEach { (id, tab) -> findViewById<View>(id).isSelected = tab == fragment }
        if (fragment == more) moreBadge.visibility = View.GONE
    }

    /**
     * Lets other screens switch to the Units tab.
     */
    fun showUnits() = select(units)

    /**
     * The cancellable flag decides whether the user can dismiss the spinner.
     */
    fun showLoading(cancellable: Boolean) {
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(cancellable).show()
    }

    fun hideLoading() {
        hud?.dismiss()
        hud = null
    }

    /**
     * Opens the dialer with the string parsed unchanged as the intent's data URI; no call is
     * placed.
     */
    fun call(phone: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(phone)))
    }

    // ---- Feedback

    fun triggerEvent() {
        // When the controller decides enough events have been counted, it sets the shared
        // companion flag, which getShowFeedbackPrompt reads.
        FeedbackController(this).eventTriggered { showFeedbackPrompt = true }
    }

    fun getShowFeedbackPrompt() = showFeedbackPrompt

    fun showFeedbackActivity() {
        // The result comes back to onActivityResult under SUBMIT_FEEDBACK.
        startActivityForResult(Intent(this, FeedbackActivity::class.java), FeedbackController.SUBMIT_FEEDBACK)
    }

    // ---- Unit filters (read by UnitsFragment, set by the dashboard and the filters sheet)

    private fun unitFilter() = UnitFilter(rentalFilters.toTypedArray(), hardwareFilters.toTypedArray(), accessFilters.toTypedArray(),
        otherFilters.toTypedArray(), deviceFilters.toTypedArray(), arrayOf(), selectedZones.toTypedArray())

    /**
     * A new UnitFilter is built from snapshots of the filter lists on every call. Its sixth array
     * is always empty.
     */
    fun getQueryString(): String = unitFilter().getQueryString()

    /**
     * JvmName renames this property's getter, which would otherwise clash on the JVM with the
     * getQueryString function above.
     */
    val queryString: String @JvmName("queryStringValue") get() = getQueryString()

    /**
     * May return null, as deviceQueryString decides.
     */
    fun getDeviceQueryString(): String? = unitFilter().deviceQueryString()

    /**
     * Renamed for the same reason as queryString.
     */
    val deviceQueryString: String? @JvmName("deviceQueryStringValue") get() = getDeviceQueryString()

    /**
     * Returns the live list, so a caller's changes alter the filters directly.
     */
    fun getOtherFilters() = otherFilters

    fun getSelectedZones() = selectedZones

    /**
     * Each sort field keeps its own direction. For example, sorting by type with a descending
     * direction gives " ORDER BY units.iconType DESC", and any other choice sorts by name. The
     * leading space lets the clause be appended to a query.
     */
    fun getSortString(): String {
        val prefs = SharedPreferencesHelper(this)
        val byType = prefs.getSortBy() == SortBy.Type
        val direction = if (byType) prefs.getTypeSortDirection() else prefs.getNameSortDirection()
        return " ORDER BY units." + (if (byType) "iconType" else "name") + (if (direction == SortDirection.Descending) " DESC" else " ASC")
    }

    /**
     * Counts every selected filter and zone; for example, two rental filters and one zone give 3.
     */
    fun activeFilterCount() = rentalFilters.size + hardwareFilters.size + accessFilters.size + deviceFilters.size + otherFilters.size + selectedZones.size

    /**
     * Empties every list in place. The listener is not told; filtersChanged does that.
     */
    fun clearFilters() {
        listOf(rentalFilters, hardwareFilters, accessFilters, deviceFilters, otherFilters).forEach { it.clear() }
        selectedZones.clear()
    }

    /**
     * Passing null removes the listener.
     */
    fun setFiltersChangedListener(listener: FiltersChangedListener?) {
        filtersChangedListener = listener
    }

    /**
     * Does nothing when no listener is set.
     */
    fun filtersChanged() {
        filtersChangedListener?.filtersChanged()
    }

    // ---- Add and Search

    override fun onItemSelected(title: String) {
        (supportFragmentManager.findFragmentByTag("add") as? DialogFragment)?.dismiss()
        // Matches the dialog's title constants. Any other title opens the lock scanner in "Add"
        // mode, and fob scans pass their mode as the enum's name.
        startActivity(when (title) {
            AddItemFragment.ADD_USER -> Intent(this, AddUserActivity::class.java)
            AddItemFragment.ADD_FOB -> Intent(this, ScanFobActivity::class.java).putExtra("mode", ScanFobActivity.FobScanType.Tenant.name)
            AddItemFragment.ADD_TENANT_FOB -> Intent(this, SelectTenantActivity::class.java)
            AddItemFragment.ADD_SERVICE_USER -> Intent(this, CreateUserActivity::class.java)
            else -> Intent(this, ScanLockActivity::class.java).putExtra("mode", "Add")
        })
    }

    /**
     * Opens a unit's details or a user's units. Results of any other type are ignored.
     */
    override fun onItemSelected(item: Any) {
        when (item) {
            is SEUnitandDevices -> startActivity(Intent(this, UnitDetailActivity::class.java).putExtra("unitUUID", item.unit.uuid))
            is SEUser -> startActivity(Intent(this, UnitsForUserActivity::class.java).putExtra("userUUID", item.uuid)
                .putExtra("username", item.fullName).putExtra("email", item.email).putExtra("phone", item.phone))
        }
    }

    /**
     * Can be called from any thread. The flag is checked and set inside the UI-thread block, so
     * two posts in a row still show a single prompt.
     */
    fun showSyncFob() {
        runOnUiThread {
            if (syncFobShown) return@runOnUiThread
            syncFobShown = true
            AlertDialog.Builder(this)
                .setMessage(R.string.sync_fob_prompt)
                .setPositiveButton(R.string.ok) { _, _ ->
                    startActivity(Intent(this, ScanFobActivity::class.java).putExtra("mode", ScanFobActivity.FobScanType.ManagerSync.name))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Opens the first checklist whose status is not Complete; if every checklist is complete,
     * nothing opens.
     */
    private fun showInstallChecklist() {
        ApiClient(this).installChecklistRead { _, checklists ->
            checklists.firstOrNull { it.completeStatus != InstallChecklistStatus.Complete }?.let {
                startActivity(Intent(this, InstallChecklistDetailActivity::class.java).putExtra("checklist", it))
            }
        }
    }

    // ---- Results

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results return here, so no branch below runs for them.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            HomeFragment.SELECT_SITE_ACTIVITY -> siteChanged()
            // Account / advanced settings: a move-out names the unit to open.
            120 -> data?.getStringExtra("unitUUID")?.let { startActivity(Intent(this, UnitDetailActivity::class.java).putExtra("unitUUID", it)) }
            // Lists that are missing from the result become empty lists, so the activity log
            // always receives four lists.
            ActivityFiltersActivity.ACTIVITY_FILTERS -> data?.let {
                activityLog.filtersSelected((it.getSerializableExtra("selectedTypes") as? ArrayList<FilterType>).orEmpty(),
                    it.getStringArrayListExtra("selectedUserUUIDs").orEmpty(), it.getStringArrayListExtra("selectedUnitUUIDs").orEmpty(),
                    it.getStringArrayListExtra("selectedEntryUUIDs").orEmpty())
            }
            // The store rating dialog appears only when the feedback screen asks for it.
            FeedbackController.SUBMIT_FEEDBACK -> if (data?.getBooleanExtra("showRatingDialog", false) == true) FeedbackController(this).rateOnStoreDialog()
        }
    }

    /**
     * Clears the old site's weather time, image, daily code and stored data before fetching the
     * new site. Home is updated and SiteChangedIntentFilter is broadcast only after the locks
     * arrive, so listeners see the new data. The spinner cannot be cancelled, and only non-client
     * users get the check for internal notifications.
     */
    private fun siteChanged() {
        showLoading(false)
        WeatherRefreshCache.setLastRefreshTime(null)
        home.resetSiteImage()
        home.hideDailyAccessCodeView()
        DatabaseHelper(this).clearSiteData()
        ApiClient(this).getSiteImage { }
        ApiClient(this).getLocksByUser { runOnUiThread { home.updateUI(true); sendBroadcast(Intent("SiteChangedIntentFilter")) } }
        if (!PermissionHelper(this).isClient()) InternalNotificationsController.checkForNotifications(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 200: the location access asked for by locationAccessRequiredDialog; scanning needs it.
        if (requestCode == 200 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            NokeDeviceController.getInstance(this).startScanning()
        }
    }

    /**
     * This state is in the companion, so it is shared by all instances and outlives a recreated
     * activity for as long as the process lives.
     */
    companion object {
        /** Set when FeedbackController counts enough events; Home shows its prompt the next time it is built. */
        private var showFeedbackPrompt = false
    }
}
