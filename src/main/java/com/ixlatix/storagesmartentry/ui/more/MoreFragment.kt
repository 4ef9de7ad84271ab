/*
 * Shows a permission- and mode-dependent menu of row titles in a one-section RecyclerView, and
 * turns taps on those rows into activity launches, dialogs or API calls. The fragment is both data
 * source and delegate for its SectionedAdapter. settingsRows is the shared state: setupRows
 * rebuilds it asynchronously, numberOfRows and bindData read it by position, and itemTapped maps
 * the tapped title back to an action by comparing it with the same localized strings. onCreateView
 * starts the row build before the adapter exists, so the list first appears when the database
 * callbacks finish and notifyDataSetChanged runs.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.controllers.WeatherRefreshCache
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.account.AccountActivity
import com.ixlatix.storagesmartentry.ui.fobs.FobLookupScannerActivity
import com.ixlatix.storagesmartentry.ui.fobs.ScanFobActivity
import com.ixlatix.storagesmartentry.ui.install.InstallerResourcesActivity
import com.ixlatix.storagesmartentry.ui.login.LoginValidateActivity
import com.ixlatix.storagesmartentry.ui.notes.AddUnitNoteActivity
import com.ixlatix.storagesmartentry.ui.qrscanner.ScanQrActivity
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapSitesActivity
import com.ixlatix.storagesmartentry.ui.units.SelectDemoModeUnitActivity
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.BasicDetailCell
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL

class MoreFragment : Fragment(), AdapterDataSource, AdapterDelegate, SupportDialogFragment.SupportDialogListener {

    private lateinit var recyclerView: RecyclerView
    /**
     * Drives the notification accessory on the Settings row; checkAccountSetupStatus sets it and
     * removeSetupBadge clears it.
     */
    var showBadge: Boolean = false
    /**
     * Holds the progress HUD from showLoading so that hideLoading can dismiss it later.
     */
    var dialog: KProgressHUD? = null
    /**
     * Null until setViews runs with an attached activity, so every notify call goes through a safe
     * call.
     */
    var adapter: SectionedAdapter? = null
    /**
     * Each index in this list is the adapter position of that row, so bindData and itemTapped
     * depend on it not changing between a bind and a tap.
     */
    internal var settingsRows: ArrayList<String> = arrayListOf()

    companion object {

        fun newInstance(): MoreFragment {
            return MoreFragment()
        }
        val TAG: String = MoreFragment::class.java.simpleName
    }

    /**
     * Set in onAttach and cleared in onDetach; checkAccountSetupStatus reads it so that it does
     * nothing once the fragment has no host.
     */
    var contextAvailable = false
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_more, container, false)
        // The rows are built asynchronously, so starting before setViews is harmless: the adapter
        // is notified from the callback when it exists.
        setupRows()
        setViews(view)
        return view
    }

    override fun onResume() {
        debugLog("MORE", "ON RESUME")
        super.onResume()

        // Rebinds only the installer tools row so its badge picks up any change to
        // installChecklistNeeded made in another screen; the -1 guard covers users who have no
        // such row.
        val indexOf = settingsRows.indexOf(getString(R.string.installer_tools))
        if (indexOf != -1) {
            adapter?.notifyItemChanged(indexOf)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Rows are rebuilt each time the fragment is shown again, because permissions, demo mode
        // or installer mode may have changed while it was hidden.
        if (!hidden) {
            debugLog(TAG, "HIDDEN CHANGED TO NOT HIDDEN")
            setupRows()
            checkAccountSetupStatus()
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        contextAvailable = true
    }

    override fun onDetach() {
        super.onDetach()
        contextAvailable = false
    }
    private fun setViews(view: View) {
        activity?.let {
            recyclerView = view.findViewById(R.id.recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(it)

            // The fragment is passed as the data source and also set as delegate, so the row
            // count, cell creation, binding and taps all come back to this class.
            adapter = SectionedAdapter(
                    it,
                    this)
            adapter?.delegate = this

            recyclerView.adapter = adapter
        }
    }

    private fun setupRows() {
        activity?.let { context ->
            DatabaseHelper(context).getAlarmCount { count ->
                val db = DatabaseHelper(context)
                // Rebuilt on the UI thread, then shown, so a layout never sees the list half built.
                db.fetchAllMaps { siteMaps -> activity?.runOnUiThread {
                    // Clients start from a short fixed list and other users from a longer one;
                    // later steps insert or remove entries, and the sort below sets the final
                    // order.
                    settingsRows =
                        if (PermissionHelper(context).isClient())
                            arrayListOf(
                                getString(R.string.about),
                                getString(R.string.account),
                                getString(R.string.fobs),
                                getString(R.string.feedback),
                                getString(R.string.help_and_support),
                                getString(R.string.report_an_issue),
                            )
                        else
                            arrayListOf(
                                getString(R.string.about),
                                getString(R.string.account),
                                getString(R.string.help_and_support),
                                getString(R.string.settings),
                                getString(R.string.security),
                                getString(R.string.suggest_improvement),
                                getString(R.string.feedback),
                                getString(R.string.sync_fob_tenant),
                                getString(R.string.add_gateway),
                                getString(R.string.tutorials),
                                getString(R.string.lock_scanner)
                            )

                    // With no alarms the Security row is dropped; for clients it was never added,
                    // so remove does nothing.
                    if (count == 0) {
                        settingsRows.remove(getString(R.string.security))
                    }

                    // Cases: a client not in demo mode gets no demo row; a client in demo mode
                    // gets End Demo; any other user gets End Demo or Demo Mode depending on the
                    // current demoMode flag.
                    if (!(PermissionHelper(context).isClient() && !SharedPreferencesHelper(context).demoMode)) {
                        if (SharedPreferencesHelper(context).demoMode) {
                            settingsRows.add(2, getString(R.string.end_demo))
                        } else {
                            settingsRows.add(2, getString(R.string.demo_mode))
                        }
                    }

                    // The facility maps row appears only when the database holds at least one site
                    // map.
                    if (siteMaps.count() > 0)
                        settingsRows.add(getString((R.string.manage_facility_maps)))


                    if (!PermissionHelper(context).isClient()) {
                        if (PermissionHelper(context).has(PermissionHelper.Permission.SupportGetAccessCodes))
                            settingsRows.add(context.getString(R.string.access_codes))

                        if (PermissionHelper(context).has(PermissionHelper.Permission.ManageGateways))
                            // Index 5 is always in range here, because the non-client list holds
                            // at least ten entries at this point. The insert position does not
                            // matter, since sort reorders everything.
                            settingsRows.add(5, getString(R.string.gateways))

                        if (PermissionHelper(context).has(PermissionHelper.Permission.ViewInstallerTools))
                            settingsRows.add(5, getString(R.string.installer_tools))
                        if (PermissionHelper(context).has(PermissionHelper.Permission.ManageFobs)) {
                            settingsRows.add(5, getString(R.string.fob_lookup))
                        }


                        if (PermissionHelper(context).has(PermissionHelper.Permission.SyncSites))
                            // The sync row is added only if the selected site reports a non-empty
                            // syncId; a null site or empty syncId adds nothing.
                            SiteHelper.selectedSite(context) { site ->
                                if (site?.syncId?.isNotEmpty() == true)
                                    settingsRows.add(5, getString(R.string.sync_facility_details))
                            }

                        // Needs both the feature flag and the user permission.
                        if (FeatureFlagHelper(context).has(FeatureFlagHelper.Feature.ViewHubspotTickets)) {
                            if (PermissionHelper(context).has(PermissionHelper.Permission.ViewHubspotTickets))
                                settingsRows.add(getString(R.string.support_tickets))
                        }
                    } else {
                        // Clients get Settings here because their starting list lacks it.
                        settingsRows.add(2, getString(R.string.settings))
                    }

                    // Support users always get the installer view row; others get it only while
                    // simulated installer mode is on, so they can switch it off again.
                    if (PermissionHelper(context).isSupportUser()) {
                        settingsRows.add(getString(R.string.installer_view))
                    } else if (SharedPreferencesHelper(context).simulatedInstallerMode) {
                        settingsRows.add(getString(R.string.installer_view))
                    }

                    // Natural String order, which is case-sensitive and compares character codes,
                    // so the final row order follows the localized titles and changes with the
                    // device language.
                    settingsRows.sort()

                    // Logout is added after the sort so that it comes after the sorted rows and is
                    // not mixed in with them.
                    settingsRows.add(getString(R.string.logout))


                    SiteHelper.selectedSite(context, false) { }
                    adapter?.notifyDataSetChanged()
                } }
            }

        }
    }

    /**
     * Only runs when hosted by MainActivity. The account screen is started by that activity with
     * request code 120, so the result goes to MainActivity and not to this fragment.
     */
    private fun accountTapped() {
        if (activity is MainActivity) {
            val intent = Intent(activity as MainActivity, AccountActivity::class.java)
            (activity as MainActivity).startActivityForResult(intent, 120)

        }
    }

    private fun installerToolsTapped() {
        activity?.let {
            startActivity(Intent(it, InstallerResourcesActivity::class.java))
        }
    }

    private fun settingsTapped() {
        activity?.let {
            val intent = Intent(it, SettingsActivity::class.java)
            startActivity(intent)
        }
    }

    private fun feedbackTapped() {
        if (activity is MainActivity) {
            (activity as MainActivity).showFeedbackActivity()
        }
    }

    private fun syncFobTapped() {
        activity?.let { activity ->
            val intent = Intent(activity, ScanFobActivity::class.java).apply {
                // The scanner reads its mode from the enum constant's name, passed as a string
                // extra.
                putExtra("mode", ScanFobActivity.FobScanType.ManagerSync.name)
            }
            activity.startActivity(intent)
        }
    }

    /**
     * The HUD blocks the screen until the API callback returns. The callback hops to the UI
     * thread, hides the HUD, and then shows either the error or a success alert.
     */
    private fun syncSiteDetails() {
        activity?.let { activity ->
            showLoading()
            ApiClient(activity).syncUnitDetails { error ->
                activity.runOnUiThread {
                    hideLoading()
                    if(error !== null) {
                        activity.errorDialog(error)
                    } else {
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.success)
                            .setMessage(R.string.unit_details_sync_initiated)
                            .setPositiveButton(R.string.ok) { _, _ -> }
                            .create()
                            .show()
                    }
                    
                }
            }
        }
    }

    private fun showLoading() {
        activity?.let { activity ->
            activity.runOnUiThread {
                // Not cancellable, so the user cannot dismiss it; only hideLoading closes it.
                dialog = KProgressHUD.create(activity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                    .show()
            }
        }

    }
    internal fun hideLoading() {
        activity?.runOnUiThread {
            dialog?.dismiss()
        }
    }

    private fun addGatewayTapped() {
        activity?.let {
            val intent = Intent(it, ScanQrActivity::class.java).apply {
                // The QR scanner uses this string extra to treat the scanned code as a gateway.
                putExtra("scanType", "gateway")
            }
            it.startActivity(intent)
        }
    }

    private fun lockScannerTapped() {
        activity?.let {
            val intent = Intent(it, ScanLockActivity::class.java).apply {
                putExtra("mode", ScanLockActivity.ScanType.Scan.name)
            }
            it.startActivity(intent)
        }
    }

    private fun gatewaysTapped() {
        activity?.let {
            val intent = Intent(it, GatewaysActivity::class.java)
            it.startActivity(intent)
        }
    }

    private fun securityTapped() {
        activity?.let {
            val intent = Intent(it, SecurityActivity::class.java)
            it.startActivity(intent)
        }
    }

    private fun fobsTapped() {
        activity?.let {
            val intent = Intent(it, FobsActivity::class.java)
            it.startActivity(intent)
        }
    }

    private fun fobLookupTapped() {
        activity?.let {
            val intent = Intent(it, FobLookupScannerActivity::class.java)
            it.startActivity(intent)
        }
    }
    /**
     * Flips simulated installer mode and restarts MainActivity with CLEAR_TOP. The current
     * activity then finishes, so the menu and the rest of the UI are rebuilt for the new mode.
     */
    private fun installerViewTapped() {
        activity?.apply {
            SharedPreferencesHelper(this).simulatedInstallerMode = !SharedPreferencesHelper(this).simulatedInstallerMode

            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            this@MoreFragment.startActivity(intent)
            finish()
        }
    }

    private fun logoutTapped() {
        context?.let { context ->
            activity?.let {
                    // Nothing is cleared unless the user confirms. On Yes, the server is told the
                    // user is off site and the device is unregistered. Then local preferences, the
                    // selected site, the weather refresh time and the database are cleared, lock
                    // scanning stops, cached devices are dropped, and the login screen replaces
                    // the current activity.
                    val alertDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.logout)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            ApiClient(context).onSite(false)
                            ApiClient(context).unregisterDevice("TOKEN_NOT_REQUIRED")
                            val sharedPrefHelper = SharedPreferencesHelper(context)
                            val intent = Intent(context, LoginValidateActivity::class.java)

                            sharedPrefHelper.logout()
                            SiteHelper.clearSite()
                            WeatherRefreshCache.setLastRefreshTime(null)

                            DatabaseHelper(context).clearData()
                            NokeDeviceController.getInstance(context).stopScanning(context)
                            NokeDeviceController.getInstance(context).clearDevices()

                            it.startActivity(intent)
                            it.finish()

                        }
                        .setNegativeButton(R.string.no) { _, _ ->

                        }
                        .create()
                    alertDialog.show()
            }
        }
    }

    private fun hitLogoutUrl() {

        val urlConnection = URL("https://login.example/logout?client_id=YOUR_CLIENT_ID&redirect_uri=https%3A%2F%2Fbackend.example%2Fsso%2Fauthorization-code%2Fcallback&response_type=code&scope=openid&state=ApplicationState%7C100%7CYOUR_STATE_TOKEN%7CWeb%7Caws").openConnection() as HttpURLConnection

        try {
            val inVal = BufferedInputStream(urlConnection.inputStream)
        } finally {
            urlConnection.disconnect()
        }
    }
    /**
     * Clients go straight to the help screen. Other users get SupportDialogFragment with this
     * fragment as its delegate, and its choices come back through faqsTapped,
     * viewTenantSupportTapped, callSupportTapped, callFrontDeskTapped and submitTicketTapped.
     */
    private fun supportTapped() {
        activity?.apply {
            if (PermissionHelper(this).isClient()) {
                val intent = Intent(this, HelpAndSupportActivity::class.java)
                startActivity(intent)
            } else {
                val fragment = SupportDialogFragment()
                fragment.delegate = this@MoreFragment
                fragment.show(supportFragmentManager, "Support")
            }
        }
    }

    /**
     * Every row uses the same cell layout, whatever the viewType.
     */
    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.basic_detail_cell, parent, false)
        return BasicDetailCell(view)
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        // A holder of any other type is left unbound.
        val basicCell = holder as? BasicDetailCell ?: return
        val row = settingsRows[indexPath.row]
        basicCell.titleTextView.text = row
        // The accessory is reset first because holders are recycled; without this, a badge from an
        // earlier Settings or Installer Tools row could show on an unrelated row.
        basicCell.setAccessoryType(AccessoryType.None, indexPath)
        if (row == getString(R.string.settings)) {
            basicCell.setAccessoryType(if (showBadge) AccessoryType.Notification else AccessoryType.None, indexPath)
        }
        else if (row == getString(R.string.installer_tools)) {
            activity?.let {
                // The badge on Installer Tools shows while the install checklist flag in
                // preferences is set.
                basicCell.setAccessoryType(if (SharedPreferencesHelper(it).installChecklistNeeded) AccessoryType.Notification else AccessoryType.None, indexPath)
            }
        }
        basicCell.detailTextView.text = detailText(row)
    }

    /**
     * Matches on the localized title, so a row title with no branch, such as the installer view,
     * gets an empty subtitle.
     */
    private fun detailText(row: String): String = when (row) {
        getString(R.string.account) -> getString(R.string.account_tooltip)
        getString(R.string.about) -> getString(R.string.about_tooltip)
        getString(R.string.help_and_support) -> getString(R.string.help_and_support_tooltip)
        getString(R.string.settings) -> getString(R.string.settings_tooltip)
        getString(R.string.feedback) -> getString(R.string.feedback_tooltip)
        getString(R.string.sync_fob_tenant) -> getString(R.string.sync_fob_for_tenant_tooltip)
        getString(R.string.security) -> getString(R.string.security_tooltip)
        getString(R.string.add_gateway) -> getString(R.string.add_gateway_tooltip)
        getString(R.string.lock_scanner) -> getString(R.string.lock_scanner_tooltip)
        getString(R.string.logout) -> getString(R.string.logout_tooltip)
        getString(R.string.fobs) -> getString(R.string.fobs_tooltip)
        getString(R.string.gateways) -> getString(R.string.gateways_tooltip)
        getString(R.string.sync_facility_details) -> getString(R.string.sync_unit_details_tooltip)
        getString(R.string.installer_tools) -> getString(R.string.installer_tools_tooltip)
        getString(R.string.demo_mode) -> getString(R.string.demo_mode_tooltip)
        getString(R.string.end_demo) -> getString(R.string.end_demo_tooltip)
        getString(R.string.fob_lookup) -> getString(R.string.fob_lookup_tooltip)
        getString(R.string.view_eula) -> getString(R.string.view_eula_tooltip)
        getString(R.string.access_codes) -> getString(R.string.access_codes_tooltip)
        getString(R.string.tutorials) -> getString(R.string.tutorials_tooltip)
        getString(R.string.support_tickets) -> getString(R.string.support_tickets_tooltip)
        getString(R.string.suggest_improvement) -> getString(R.string.suggest_improvement_tooltip)
        getString(R.string.manage_facility_maps) -> getString(R.string.manage_facility_maps_tooltip)
        getString(R.string.installer_view) -> getString(R.string.installer_view_tooltip)
        getString(R.string.report_an_issue) -> getString(R.string.report_an_issue_tooltip)
        else -> ""
    }

    /**
     * The menu is always one section, so only indexPath.row is used in bind and tap.
     */
    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        return settingsRows.count()
    }

    override fun itemTapped(indexPath: IndexPath) {
        val row = settingsRows[indexPath.row]
        // Dispatch is by displayed text, not by resource id. If two of these strings translate to
        // the same text, the first matching branch wins for both rows.
        when (row) {
            getString(R.string.account) -> accountTapped()
            getString(R.string.about) -> aboutTapped()
            getString(R.string.help_and_support) -> supportTapped()
            getString(R.string.settings) -> settingsTapped()
            getString(R.string.feedback) -> feedbackTapped()
            getString(R.string.sync_fob_tenant) -> syncFobTapped()
            getString(R.string.security) -> securityTapped()
            getString(R.string.add_gateway) -> addGatewayTapped()
            getString(R.string.lock_scanner) -> lockScannerTapped()
            getString(R.string.logout) -> logoutTapped()
            getString(R.string.fobs) -> fobsTapped()
            getString(R.string.gateways) -> gatewaysTapped()
            getString(R.string.sync_facility_details) -> syncSiteDetails()
            getString(R.string.installer_tools) -> installerToolsTapped()
            // One branch handles both labels; demoModeTapped checks the stored flag to decide
            // whether to enter or leave demo mode.
            getString(R.string.demo_mode), getString(R.string.end_demo) -> demoModeTapped()
            getString(R.string.fob_lookup) -> fobLookupTapped()
            getString(R.string.view_eula) -> viewEulaTapped()
            getString(R.string.access_codes) -> accessCodesTapped()
            getString(R.string.tutorials) -> tutorialsTapped()
            getString(R.string.support_tickets) -> supportTicketsTapped()
            getString(R.string.suggest_improvement) -> suggestImprovementTapped()
            getString(R.string.manage_facility_maps) -> manageSiteMapsTapped()
            getString(R.string.installer_view) -> installerViewTapped()
            getString(R.string.report_an_issue) -> reportAnIssueTapped()
            else -> debugLog(TAG, "Unhandled settings row")
        }
    }

    private fun reportAnIssueTapped() {
        activity?.let {
                startActivity(Intent(it, AddUnitNoteActivity::class.java))
        }
    }


    /**
     * Entering demo mode only opens unit selection and does not set the flag here. Leaving clears
     * the flag and the demo units, shares and users, then restarts MainActivity and finishes the
     * current activity.
     */
    private fun demoModeTapped() {
        activity?.let { context ->
            if (!SharedPreferencesHelper(context).demoMode) {
                selectDemoUnit()
            } else {
                SharedPreferencesHelper(context).demoMode = false
                DatabaseHelper(context).clearDemoModeUnits()
                DatabaseHelper(context).deleteAllDemoModeShares()
                DatabaseHelper(context).deleteAllDemoModeUsers()
                context.startActivity(Intent(context, MainActivity::class.java))
                context.finish()
            }
        }
    }

    private fun selectDemoUnit() {
        activity?.let {
            it.startActivity(Intent(it, SelectDemoModeUnitActivity::class.java))
        }
    }

    override fun faqsTapped() {
        // Opens the flavor's support URL with ACTION_VIEW in whatever app handles it.
        val url = FlavorDefines.getSupportURL()
        context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun viewTenantSupportTapped() {
        activity?.apply {
            val intent = Intent(getActivity(), HelpAndSupportActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Only acts when hosted by MainActivity. The selected site's support number is preferred; if
     * it is null or empty, FlavorDefines.OrgNumber is used, and if that is null too, no call is
     * made. Example: a site number of "" falls back to the org number, giving "tel:" plus that
     * number.
     */
    override fun callSupportTapped() {
        val activity = activity as? MainActivity ?: return
        SiteHelper.selectedSite(activity, false) {
            val phoneNumber = if (!it?.supportPhoneNumber.isNullOrEmpty()) {
                it?.supportPhoneNumber
            } else {
                FlavorDefines.OrgNumber
            } ?: return@selectedSite
            val phone = "tel:${phoneNumber}"

            if (activity != null) {
                activity.call(phone)
            }

        }
    }

    override fun callFrontDeskTapped() {
        // Returns silently when SiteHelper holds no front desk number.
        val number = SiteHelper.number ?: return
        val phone = "tel:${number}"

            val activity = activity as? MainActivity

            if (activity != null) {
                activity.call(phone)
            }

    }

    private fun accessCodesTapped() {
        activity?.apply {
            val intent = Intent(getActivity(), AccessCodesActivity::class.java)
            startActivity(intent)
        }
    }

    private fun aboutTapped() {
        activity?.let {
            val intent = Intent(it, AboutActivity::class.java)


            it.startActivity(intent)
        }
    }

    /**
     * The EULA opens only if URLUtil.isValidUrl accepts the site's eulaUrl; otherwise the tap does
     * nothing visible.
     */
    private fun viewEulaTapped() {
        activity?.let {
            SiteHelper.selectedSite(it) { site ->
                debugLog(TAG, "VIEW EULA TAPPED" + site.eulaUrl)

                // The site callback may not run on the main thread, so the check and the launch
                // are posted to the UI thread.
                it.runOnUiThread {
                    if (URLUtil.isValidUrl(site.eulaUrl)) {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(site.eulaUrl)))
                    }
                }
            }
        }
    }

    private fun suggestImprovementTapped() {
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://forms.monday.com/forms/embed/YOUR_FORM_ID?r=use1"))
        startActivity(intent)
    }

    private fun manageSiteMapsTapped() {
        activity?.let {
            val intent = Intent(it, SiteMapSitesActivity::class.java)
            startActivity(intent)
        }
    }

    override fun submitTicketTapped() {
        activity?.let {
            val intent = Intent(it, CreateSupportTicketActivity::class.java)
            startActivity(intent)
        }
    }

    private fun tutorialsTapped() {
        activity?.let {
            val intent = Intent(it, TutorialsActivity::class.java)
            startActivity(intent)
        }
    }

    private fun supportTicketsTapped() {
        activity?.let {
            val intent = Intent(it, SupportTicketsActivity::class.java)
            startActivity(intent)
        }
    }

    private fun checkForAlarms() {
    }

    /**
     * Returns early when detached or not added, because the API callback needs a live activity.
     * The request is made only while the preferences flag asks for setup progress checks.
     */
    private fun checkAccountSetupStatus() {
        if (!contextAvailable || !isAdded)
            return

        activity?.let { context ->
            if (SharedPreferencesHelper(context).checkUserAccountSetupProgress) {
                ApiClient(context).getUserAccountSetupStatus { e, list ->
                    context.runOnUiThread {
                        // The badge shows if any setup step is incomplete; an empty list gives
                        // false, so no badge.
                        showBadge = list.map { it.complete }.contains(false)
                        val indexOf = settingsRows.indexOf(context.getString(R.string.settings))
                        adapter?.notifyItemChanged(indexOf)
                    }
                }
            }
        }
    }

    /**
     * Public, so other screens can clear the Settings badge once setup is done, without waiting
     * for a new status check.
     */
    fun removeSetupBadge() {
        activity?.let {
            showBadge = false
            val indexOf = settingsRows.indexOf(it.getString(R.string.settings))
            adapter?.notifyItemChanged(indexOf)
        }
    }
}
