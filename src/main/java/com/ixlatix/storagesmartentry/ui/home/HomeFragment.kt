/*
 * Builds the home screen: it inflates the layout, binds every view in setViews, and places one
 * lower fragment in main_container, chosen by the user's PermissionHelper role: client guide,
 * installer or site manager. Site details, entry or unit counts, QR-lock visibility, weather and
 * the site image load through callbacks or LiveData, and each callback moves back to the UI thread
 * before touching views. A private Receiver listens on both the global and the local broadcast
 * channel and reruns the matching refresh when an image is downloaded or sites are saved. The view
 * fields are lateinit and assigned only in setViews, so any method that reads them must run after
 * onCreateView has called setViews.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixlatix.storagesmartentry.BuildConfig
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.FeedbackController
import com.ixlatix.storagesmartentry.controllers.InternalNotificationsController
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.controllers.ReleaseNotesController
import com.ixlatix.storagesmartentry.controllers.WeatherRefreshCache
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.extensions.addingMinutes
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getDrawableHelper
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.login.InstallerSiteSelectionActivity
import com.ixlatix.storagesmartentry.ui.qrscanner.QRLocksActivity
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapActivity
import com.ixlatix.storagesmartentry.views.FeedbackPromptView
import com.ixlatix.storagesmartentry.views.WeatherWidget
import java.util.Date

/**
 * Implements the feedback prompt delegate and the internal notification delegate, so
 * FeedbackPromptView taps and notification count updates arrive here. Several view fields are
 * internal rather than private, so other code in the module can read or change them directly.
 */
class HomeFragment : Fragment(), FeedbackPromptView.FeedbackPromptViewDelegate,
    InternalNotificationsController.InternalNotificationDelegate {
    /**
     * Holds the fragment that setViews put into main_container. onHiddenChanged uses it to hide
     * and show that fragment along with this one, and updateUI and hideDailyAccessCodeView call
     * type-specific methods on it. It stays null if setViews ran with no attached activity.
     */
    private var lowerFragment: Fragment? = null
    internal lateinit var qrLayout: LinearLayout
    private lateinit var viewQrButton: TextView
    private lateinit var paymentImage: ImageView
    internal lateinit var switchSiteButton: ImageView
    private lateinit var transitionLayout: LinearLayout
    private lateinit var downloadButton: TextView
    private lateinit var transitionImage: ImageView
    private lateinit var transitionTitle: TextView
    private lateinit var transitionDetail: TextView

    internal lateinit var siteHours: TextView
    internal lateinit var siteName: TextView
    internal lateinit var paymentView: LinearLayout
    private lateinit var paymentLabel: TextView
    private lateinit var paymentIndicator: TextView
    internal lateinit var siteAddress: TextView
    internal lateinit var sitePhone: TextView
    internal lateinit var entriesView: LinearLayout
    private lateinit var siteMapView: LinearLayout
    internal lateinit var entriesLabel: TextView
    private lateinit var entryIcon: ImageView
    private lateinit var mainContainer: FrameLayout
    private lateinit var feedbackPromptView: FeedbackPromptView
    private lateinit var weatherWidget: WeatherWidget
    internal lateinit var siteImage: ImageView
    internal lateinit var openStatus: TextView
    internal lateinit var statusSeparator: TextView
    internal lateinit var holidayHoursInfoButton: ImageView
    private lateinit var refreshBtn : ImageButton
    private lateinit var toolbarGradient: ImageView

    /**
     * Created and registered in onCreateView. onDestroy checks that it is non-null before
     * unregistering it from both channels.
     */
    private var receiver: Receiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.home_fragment, container, false)

        // setViews must run first, because every call after it reads the lateinit view fields that
        // setViews assigns.
        setViews(view)
        updateUI()
        showFeedbackPrompt()
        fetchData()

        // Registration happens only while an activity is attached. Without one, the receiver is
        // never created and onDestroy skips unregistering.
        activity?.apply {
            val filter = IntentFilter()
            filter.addAction("ImageDownloadedIntentFilter")
            filter.addAction("SitesSavedIntentFilter")
            receiver = Receiver()
            // The same Receiver instance is registered both for system-wide broadcasts on the
            // activity and with LocalBroadcastManager, so either channel triggers it.
            registerReceiver(receiver, filter)
            // DatabaseHelper.saveSites sends SitesSavedIntentFilter through LocalBroadcastManager.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver!!, filter)

            // Non-client users get the notification and release-notes checks. A client instead
            // sees the one-touch dialog, but only when the OneStepUnlock flag is on and the stored
            // "has seen" flag is false; oneTouchUnlockDialog sets that flag, so the dialog appears
            // at most once.
            if (!PermissionHelper(this).isClient()) {
                // Registers this fragment so that didUpdateCount receives notification count
                // updates from the controller.
                InternalNotificationsController.setDelegate(this@HomeFragment)
                InternalNotificationsController.checkForNotifications(this)
                ReleaseNotesController.checkForFeatures(this)
            } else if (FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.OneStepUnlock) && SharedPreferencesHelper(this).getHasSeenOneTouchDialog() == false) {
                oneTouchUnlockDialog()
            }
        }

        checkQrLocks()
        setSiteImage()
        updateColors()

        return view
    }

    override fun onResume() {
        super.onResume()

        // Re-reads the selected site and the QR lock count, so changes made while another activity
        // was in front appear when the user returns.
        updateSiteUI()
        checkQrLocks()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters from both channels, mirroring the two registrations in onCreateView. If the
        // activity is already gone, neither unregister call runs.
        if (receiver != null) {
            activity?.apply {
                unregisterReceiver(receiver)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
            }
        }
    }

    override fun onHiddenChanged(hidden : Boolean) {
        super.onHiddenChanged(hidden)

        // The lower fragment is added to the activity's supportFragmentManager, not to a child
        // manager, so hiding this fragment does not hide it. This block mirrors the hidden state
        // onto it by hand. Hide and show do not trigger onResume, so the show path also refreshes
        // the weather and the QR locks.
        lowerFragment?.let { lower ->
            this@HomeFragment.activity?.apply {
                if (hidden) {
                    supportFragmentManager.beginTransaction().hide(lower).commit()
                } else {
                    fetchSiteWeather()
                    checkQrLocks()
                    supportFragmentManager.beginTransaction().show(lower).commit()
                }
            }
        }
    }

    /**
     * Shows qrLayout only for non-client users whose local database holds at least one QR lock: a
     * count of 0 gives GONE and 2 gives VISIBLE. For clients nothing is changed, so the layout
     * keeps the visibility set in the XML. The count arrives in a callback, so the change is
     * posted to the UI thread.
     */
    fun checkQrLocks() {
        activity?.apply {
            if (!PermissionHelper(this).isClient()) {
                val db = DatabaseHelper(this)
                db.qrLockCount { count ->
                    runOnUiThread {
                        qrLayout.visibility = if (count > 0) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

    /**
     * Binds each view and wires its click listener, then picks the lower fragment by priority:
     * client first, then installer mode for users who are not support users, and otherwise the
     * site manager. For example, an installer-mode user who is also a support user falls through
     * to SiteManagerView.
     */
    private fun setViews(view: View) {
        qrLayout = view.findViewById(R.id.qr_layout)
        viewQrButton = view.findViewById(R.id.view_qr_button)
        paymentImage = view.findViewById(R.id.payment_image)
        holidayHoursInfoButton = view.findViewById(R.id.holiday_hours_info_button)
        siteImage = view.findViewById(R.id.site_image)
        // Set in code, so it overrides any scale type declared in the layout.
        siteImage.scaleType = ImageView.ScaleType.FIT_CENTER

        siteName = view.findViewById(R.id.site_name)
        siteAddress = view.findViewById(R.id.site_address)
        sitePhone = view.findViewById(R.id.site_phone)
        siteHours = view.findViewById(R.id.site_hours)
        statusSeparator = view.findViewById(R.id.status_separator)
        openStatus = view.findViewById(R.id.open_status)
        paymentView = view.findViewById(R.id.payment_view)
        paymentIndicator = view.findViewById(R.id.payment_indicator)
        paymentLabel = view.findViewById(R.id.payment_label)
        siteMapView = view.findViewById(R.id.site_map_view)
        entriesView = view.findViewById(R.id.entries_view)
        entriesLabel = view.findViewById(R.id.entry_label)
        entryIcon = view.findViewById(R.id.entries_icon)
        mainContainer = view.findViewById(R.id.main_container)
        feedbackPromptView = view.findViewById(R.id.feedback_prompt_view)
        // Routes rateOnStoreTapped and provideFeedbackTapped from the prompt back to this
        // fragment.
        feedbackPromptView.setDelegate(this)

        switchSiteButton = view.findViewById(R.id.switch_site_button)
        switchSiteButton.setOnClickListener { clickSelectSite() }
        weatherWidget = view.findViewById(R.id.weather_widget)

        // The tap does something only when the host is MainActivity; in any other host the click
        // is ignored.
        siteImage.setOnClickListener {
            val activity = activity as? MainActivity ?: return@setOnClickListener
            activity.triggerEvent()
        }

        holidayHoursInfoButton.setOnClickListener { holidayHoursInfoTapped() }

        refreshBtn = view.findViewById(R.id.refresh_btn)
        refreshBtn.setOnClickListener { clickRefresh() }

        entriesView.setOnClickListener { entriesTapped() }
        sitePhone.setOnClickListener { callNumber() }
        siteHours.setOnClickListener { siteHoursTapped() }
        siteAddress.setOnClickListener { openMaps() }
        siteMapView.setOnClickListener { openSiteMap() }

        transitionLayout = view.findViewById(R.id.app_transition_layout)
        downloadButton = view.findViewById(R.id.download_button)
        transitionImage = view.findViewById(R.id.app_transition_image)
        transitionTitle = view.findViewById(R.id.app_transition_title)
        transitionDetail = view.findViewById(R.id.app_transition_detail)

        // Must come after the five transition views above are bound, because setupTransitionLayout
        // reads them.
        setupTransitionLayout()

        activity?.apply {
            if (PermissionHelper(this).isClient()) {
                val clientGuideView = ClientGuideView()
                lowerFragment = clientGuideView
                // replace removes any fragment already in main_container, so only one lower
                // fragment is ever present there.
                supportFragmentManager
                        .beginTransaction()
                        ?.replace(R.id.main_container, clientGuideView)
                        ?.commit()
            } else if (PermissionHelper(this).installerModeEnabled() && !PermissionHelper(this).isSupportUser()) {
                val installerView = InstallerView()
                lowerFragment = installerView
                supportFragmentManager
                        .beginTransaction()
                        ?.replace(R.id.main_container, installerView)
                        ?.commit()
            } else {
                val siteManagerView = SiteManagerView()
                lowerFragment = siteManagerView
                supportFragmentManager
                        .beginTransaction()
                        ?.replace(R.id.main_container, siteManagerView)
                        ?.commit()
            }

            // This only reveals the site map row. updateUI also requires the ViewSiteMaps
            // permission and can hide the row again.
            if (FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.SiteMap)) {
                siteMapView.visibility = View.VISIBLE
            }
        }

        activity?.apply {
            // When this build flavor cannot take payments, the payment row starts as a web "my
            // pages" entry. updatePaymentView later sets its final look for the user's role.
            if (!FlavorDefines.canMakePayment) {
                paymentImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.web_icon))
                paymentLabel.text = getString(R.string.my_pages)
            }

            viewQrButton.setOnClickListener { viewQrUnits() }
        }

        toolbarGradient = view.findViewById(R.id.toolbar_gradient)
        // Raises the gradient above its sibling views in the same parent, so it draws over them.
        toolbarGradient.bringToFront()

        updateColors()
    }

    /**
     * Tints the site name text and the refresh and switch-site icons with getMainColor. It runs at
     * creation, after updateUI and setSiteImage, and for any receiver action other than the two
     * handled ones.
     */
    fun updateColors() {
        activity?.apply {
            siteName.setTextColor(getMainColor(this))
            refreshBtn.setColorFilter(getMainColor(this))
            switchSiteButton.setColorFilter(getMainColor(this))
        }
    }

    /**
     * Does nothing in demo mode. Otherwise it shows the loader, stops device scanning, and asks
     * for the user's shares. When that request completes, the loader is hidden and scanning
     * restarts through startScanning(3000).
     */
    private fun clickRefresh() {
        debugLog(SiteManagerView.TAG, "REFRESH!!!!")
        val activity = activity ?: return
        if (SharedPreferencesHelper(activity).getDemoMode()) { return }

        showLoading()
        val deviceController = NokeDeviceController.getInstance(activity)
        deviceController.stopScanning(activity)
        refreshUnits {
            hideLoading()
            NokeDeviceController.getInstance(activity).startScanning(3000)
        }
    }

    /**
     * Looks up the selected site and shows an error dialog when paymentUrl is null or fails
     * URLUtil.isValidUrl. A valid URL goes to makePaymentDialog, and any exception thrown while
     * building that dialog shows the same error.
     */
    private fun makePaymentTapped() {
        debugLog(TAG, "MAKE PAYMENT TAPPED")
        activity?.apply {
            SiteHelper.selectedSite(this) { site ->
                val validURL = URLUtil.isValidUrl(site.paymentUrl)

                if ((site.paymentUrl == null) || !validURL) {
                    basicDialog(this, getString(R.string.error), getString(R.string.online_payment_not_supported))
                } else {
                    try {
                        makePaymentDialog(site.paymentUrl)
                    } catch (e: Exception) {
                        basicDialog(this, getString(R.string.error), getString(R.string.online_payment_not_supported))
                    }
                }
            }
        }
    }

    /**
     * Warns that an external website is about to open, naming the app. Only OK parses the string
     * into a Uri and starts an ACTION_VIEW intent; Cancel just dismisses the dialog.
     */
    private fun makePaymentDialog(urlString: String) {
        activity?.apply {
            val appLabel = getString(R.string.opening_external_website, getString(R.string.app_name))
            val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(appLabel)
                    .setPositiveButton(R.string.ok) { dialog, which ->
                        run {
                            val url = Uri.parse(urlString)
                            val intent = Intent(Intent.ACTION_VIEW, url)
                            this@HomeFragment.startActivity(intent)
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, which -> }
                    .create()

            dialog.show()
        }
    }

    /**
     * Requires the host to be MainActivity, because the cast is unchecked; showLoading is called
     * with false.
     */
    private fun showLoading() {
        activity?.apply {
            (activity as MainActivity).showLoading(false)
        }
    }

    /**
     * Like showLoading, this requires a MainActivity host.
     */
    private fun hideLoading() {
        activity?.apply {
            (activity as MainActivity).hideLoading()
        }
    }

    /**
     * Shows the entries sheet as non-cancelable, so back presses and outside taps do not dismiss
     * it; the sheet must close itself.
     */
    private fun entriesTapped() {
        activity?.apply {
            val fragment = EntriesBottomFragment()
            fragment.isCancelable =  false
            fragment.show(supportFragmentManager, "entries")
        }
    }

    /**
     * Requests the user's shares through ApiClient and runs completion on the UI thread when the
     * callback fires. With no attached activity nothing is requested and completion never runs.
     */
    private fun refreshUnits(completion: (() -> Unit)? = null) {
        activity?.apply {
            ApiClient(this).sharesForUser {
                runOnUiThread {
                    completion?.invoke()
                }
            }
        }
    }

    /**
     * Posts to the UI thread, so callers on background callbacks, such as setSiteImage's fetch,
     * can use it.
     */
    fun resetSiteImage() {
        activity?.apply {
            runOnUiThread {
                siteImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_site_image))
            }
        }
    }

    /**
     * Refreshes the site text, hides the host's loader, and shows the switch-site button only when
     * there are two or more sites (a count of 1 gives GONE). It then sets site-map visibility from
     * both the feature flag and the permission, and refreshes the lower fragment according to its
     * concrete type. The Receiver calls it with true after sites are saved.
     */
    fun updateUI(checkSchedule: Boolean = false) {
        val activity = activity ?: return

        updateSiteUI(checkSchedule)

        activity.runOnUiThread {
            (activity as? MainActivity)?.hideLoading()
        }

        SiteHelper.siteCount(activity) { count ->
            activity.runOnUiThread {
                switchSiteButton.visibility = if (count > 1) View.VISIBLE else View.GONE
            }
        }

        if (FeatureFlagHelper(activity).has(FeatureFlagHelper.Feature.SiteMap) && PermissionHelper(activity).has(PermissionHelper.Permission.ViewSiteMaps)) {
            siteMapView.visibility = View.VISIBLE
        } else {
            siteMapView.visibility = View.GONE
        }

        // Copied into a local val so the `is` checks below can smart-cast; a mutable property
        // cannot be smart-cast.
        val lowerFragment = lowerFragment

        if (lowerFragment is SiteManagerView) {
            lowerFragment.fetchChartData()
            lowerFragment.updateHealthView()
        } else if (lowerFragment is InstallerView) {
            lowerFragment.updateCounts()
        }
        updateColors()
    }

    /**
     * Fills the name, address and phone from the selected site on the UI thread. The phone text
     * comes from SiteHelper.formattedNumber rather than from the site object.
     */
    fun updateSiteUI(checkSchedule: Boolean = false) {
        activity?.apply {
            debugLog("SiteHelper", "UPDATING SITE UI")
            SiteHelper.selectedSite(this, true) { site ->
                runOnUiThread {
                    siteName.text = site.name
                    siteAddress.text = site.fullAddress()
                    sitePhone.text = SiteHelper.formattedNumber()
                }
            }
        }
    }

    /**
     * Delegate callback from FeedbackPromptView. It opens the store rating dialog through a new
     * FeedbackController.
     */
    override fun rateOnStoreTapped() {
        activity?.apply {
            var feedbackController = FeedbackController(this)
            feedbackController.openPlayStoreDialog()
        }
    }

    override fun provideFeedbackTapped() {
        (activity as? MainActivity)?.showFeedbackActivity()
    }

    /**
     * Shows the prompt only when MainActivity asks for it and the user has not yet interacted with
     * it; the saved prompt state is applied before the prompt becomes visible. In a host other
     * than MainActivity, the prompt stays hidden.
     */
    private fun showFeedbackPrompt() {
        activity?.apply {
            val mainActivity = activity as? MainActivity ?: return

            if (mainActivity.getShowFeedbackPrompt() && !SharedPreferencesHelper(this).getInteractedWithPrompt()) {
                feedbackPromptView.setState(SharedPreferencesHelper(this).getPromptState())
                feedbackPromptView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Clients get their rentable units and everyone else gets the site entries. Both paths also
     * drive updatePaymentView.
     */
    private fun fetchData() {
        activity?.apply {
            if (PermissionHelper(this).isClient()) {
                fetchUnits()
            } else {
                fetchEntries()
            }
        }
    }

    /**
     * Sets the unit icon. In demo mode the count comes from a single database callback and the
     * payment row is not updated. Otherwise it observes Rentable units with viewLifecycleOwner, so
     * updates stop when the view is destroyed. Each emission recomputes the label and whether any
     * unit is in Overlock. For example, three units with one in Overlock give count_units with "3"
     * and overlock true.
     */
    private fun fetchUnits() {
        activity?.apply {
            runOnUiThread {
                entryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.unit_icon))

                if (SharedPreferencesHelper(this).getDemoMode()) {
                    val db = DatabaseHelper(this)
                    db.getDemoModeUnitCount { count ->
                        runOnUiThread {
                            // Exactly one uses the singular string. Zero and larger counts use the
                            // count format, so 0 gives count_units with "0".
                            if (count == 1) {
                                entriesLabel.text = getString(R.string.one_unit)
                            } else {
                                entriesLabel.text = getString(R.string.count_units, count.toString())
                            }
                        }
                    }
                } else {
                    val db = AppDatabase.getAppDatabase(this)
                    db.seUnitDao().observeAllOfAccessType(AccessType.Rentable).observe(viewLifecycleOwner) { units ->
                        units ?: return@observe
                        runOnUiThread {
                            val count = units.size

                            var overlock = false

                            if (PermissionHelper(this).isClient()) {
                                entriesLabel.text = getString(R.string.locate_unit)
                            } else {
                                if (count == 1) {
                                    entriesLabel.text = getString(R.string.one_unit)
                                } else {
                                    entriesLabel.text = getString(R.string.count_units, count.toString())
                                }
                            }

                            // Any single Overlock unit is enough to set the flag; an empty list
                            // leaves it false.
                            for (model in units) {
                                if (model.unit.rentalState == RentalState.Overlock) {
                                    overlock = true
                                }
                            }

                            updatePaymentView(overlock)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the gate icon and observes units of the Site access type, again tied to
     * viewLifecycleOwner. One entry gives one_entry, and any other count, including zero, gives
     * count_entries. The payment row always receives false here.
     */
    private fun fetchEntries() {
        activity?.apply {
            runOnUiThread {
                entryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gate_icon))

                val db = AppDatabase.getAppDatabase(this)

                db.seUnitDao().observeAllOfAccessType(AccessType.Site).observe(viewLifecycleOwner) { entries ->
                    entries?.apply {
                        val count = this.size

                        if (count == 1) {
                            entriesLabel.text = getString(R.string.one_entry)
                        } else {
                            entriesLabel.text = getString(R.string.count_entries, count.toString())
                        }

                        updatePaymentView(false)
                    }
                }
            }
        }
    }

    /**
     * Has three outcomes. In a flavor without payments, clients get a "my pages" link to
     * makePaymentTapped and everyone else gets the notifications bell. With payments and a client
     * user, the row becomes make payment, or overdue when overlock is set. With payments and any
     * other user, it becomes the notifications bell. For example, a client with overlock true gets
     * a visible indicator and payment_overdue in nokeRed.
     */
    private fun updatePaymentView(overlock: Boolean) {
        activity?.apply {
            if (!FlavorDefines.canMakePayment) {
                if (PermissionHelper(this).isClient()) {
                    paymentView.setOnClickListener { makePaymentTapped() }
                    paymentImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.web_icon))
                    paymentLabel.text = getString(R.string.my_pages)
                } else {
                    paymentLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                    paymentLabel.text = getString(R.string.notifications)
                    paymentImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notification_bell))
                    paymentView.setOnClickListener { showNotificationsView() }
                }

                return
            }

            if (PermissionHelper(this).isClient()) {
                paymentView.setOnClickListener { makePaymentTapped() }

                if (overlock) {
                    paymentIndicator.visibility = View.VISIBLE
                    paymentLabel.text = getString(R.string.payment_overdue)
                    paymentLabel.setTextColor(ContextCompat.getColor(this, R.color.nokeRed))
                } else {
                    paymentIndicator.visibility = View.INVISIBLE
                    paymentLabel.text = getString(R.string.make_payment)
                    paymentLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                }

                return
            }

            // For non-client users, the indicator's visibility and text are left to
            // didUpdateCount.
            paymentLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            paymentLabel.text = getString(R.string.notifications)
            paymentImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notification_bell))
            paymentView.setOnClickListener { showNotificationsView() }
        }
    }

    /**
     * Adds the non-cancelable hours sheet with commitAllowingStateLoss, so the tap does not throw
     * if state has already been saved. Outside MainActivity it does nothing.
     */
    private fun siteHoursTapped() {
        (activity as? MainActivity)?.apply {
            val fragment = SiteHoursBottomFragment()
            fragment.isCancelable =  false
            supportFragmentManager.beginTransaction()?.add(fragment, "sitehours")?.commitAllowingStateLoss()
        }
    }

    /**
     * The dialog title shows the formatted number, while the dial string passed to the host's call
     * uses the raw site.phone. When formattedNumber returns null, no dialog is shown.
     */
    private fun callNumber() {
        (activity as? MainActivity)?.apply {
            SiteHelper.selectedSite(this) { site ->

                val number = SiteHelper.formattedNumber() ?: return@selectedSite
                val title = getString(R.string.call) + " " + number

                android.app.AlertDialog.Builder(this)
                        .setTitle(title)
                        .setPositiveButton(R.string.call) { dialog, which ->
                            call("tel:" + site.phone)
                        }
                        .setNegativeButton(R.string.cancel) { dialog, which -> }
                        .create()
                    .show()
            }
        }
    }

    private fun openSiteMap() {
        activity?.apply {
            val intent = Intent(this, SiteMapActivity::class.java)
            this@HomeFragment.startActivity(intent)
        }
    }

    /**
     * Starts QRLocksActivity with the extra fromHome set to true.
     */
    private fun viewQrUnits() {
        activity?.apply {
            val intent = Intent(this, QRLocksActivity::class.java)
            intent.putExtra("fromHome", true)
            this@HomeFragment.startActivity(intent)
        }
    }

    /**
     * Builds a geo URI with coordinates 0,0 and the encoded full address as the query, so a map
     * app searches for the address. For example, "1 Main St" becomes "geo:0,0?q=1%20Main%20St".
     */
    private fun openMaps() {
        (activity as? MainActivity)?.apply {
            SiteHelper.selectedSite(this, false) { site ->
                val uri = Uri.parse("geo:0,0?q=" + Uri.encode(site.fullAddress()))
                this@HomeFragment.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    /**
     * Chooses installer site selection, with setResult true, or SelectSiteActivity, and starts
     * either one with request code SELECT_SITE_ACTIVITY (3). Inside apply, startActivityForResult
     * resolves to the activity's method, so the result is delivered to the activity's
     * onActivityResult, not to this fragment's.
     */
    private fun clickSelectSite() {
        activity?.apply {
            if (PermissionHelper(this).shouldShowInstallerSiteSelection()) {
                val intent = Intent(this, InstallerSiteSelectionActivity::class.java)
                intent.putExtra("setResult", true)
                startActivityForResult(intent, SELECT_SITE_ACTIVITY)
            } else {
                startActivityForResult(Intent(this, SelectSiteActivity::class.java), SELECT_SITE_ACTIVITY)
            }
        }
    }

    /**
     * Loads the stored site image from DatabaseHelper. A non-null image shows its bitmap; null
     * restores the default drawable. It runs at creation and when ImageDownloadedIntentFilter
     * arrives.
     */
    private fun setSiteImage() {
        updateColors()
        activity?.apply {
            DatabaseHelper(this).fetchSiteImage { image ->
                runOnUiThread {
                    if (image != null) {
                        siteImage.setImageBitmap(image.bitmap())
                    } else {
                        resetSiteImage()
                    }
                }
            }
        }
    }

    /**
     * Fetches when no refresh time is cached, when more than 30 minutes have passed since the last
     * refresh, or when the force flag is set. The flag is cleared only on that second path. For
     * example, with a last refresh at 10:00 and the flag false, nothing is fetched at 10:20, but a
     * fetch happens at 10:31.
     */
    private fun fetchSiteWeather() {
        activity?.apply {
            val lastRefreshTime = WeatherRefreshCache.lastRefreshTime
            if (lastRefreshTime == null) {
                weatherWidget.fetchSiteWeather(this)
            } else if (Date() > addingMinutes(lastRefreshTime, 30) || SharedPreferencesHelper(this).getForceTempUpdate()) {
                weatherWidget.fetchSiteWeather(this)
                SharedPreferencesHelper(this).setForceTempUpdate(false)
            }
        }
    }

    // Notifications delegate
    override fun didUpdateCount(count: Int) {
        // A count of zero hides the badge completely (GONE), and any other count shows it. The
        // number is written to the badge text even when the badge is hidden.
        activity?.apply {
            runOnUiThread {
                if (count == 0) {
                    paymentIndicator.visibility = View.GONE
                } else {
                    paymentIndicator.visibility = View.VISIBLE
                }

                paymentIndicator.text = count.toString()
            }
        }
    }

    /**
     * Returns early when no activity is attached. The non-cancelable sheet is added with
     * commitAllowingStateLoss, like the site hours sheet.
     */
    private fun showNotificationsView() {
        debugLog(TAG, "SHOW NOTIFICATIONS VIEW")

        activity ?: return
        val fragment = NotificationsBottomFragment()
        fragment.isCancelable =  false
        activity?.supportFragmentManager?.beginTransaction()?.add(fragment, "notifications")?.commitAllowingStateLoss()
    }

    /**
     * Maps the build's application id to a target package, and an unmatched id gives an empty
     * package id. It first tries a market: URI, then a Play Store web URL, then shows a toast.
     * resolveActivity checks that each intent has a handler before it is started.
     */
    private fun downloadTapped() {
        activity?.apply {
            val appPackageName = when {
                BuildConfig.APPLICATION_ID == "com.ixlatix.extraspace" -> "com.extraspace.aspen"
                BuildConfig.APPLICATION_ID == "com.ixlatix.onguardstorage" -> "com.ixlatix.nokeaccess"
                else -> ""
            }

            val uri = Uri.parse("market://details?id=" + appPackageName)
            debugLog("ESSAPPTRANS", "GOT URI: $uri")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // Opens the store in its own document task and keeps it out of the history stack.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            if (goToMarket.resolveActivity(packageManager) != null) {
                this@HomeFragment.startActivity(goToMarket)
            } else {
                val goToBrowser = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
                )
                if (goToBrowser.resolveActivity(packageManager) != null) {
                    this@HomeFragment.startActivity(goToBrowser)
                } else {
                    Toast.makeText(
                        this,
                        "No Play Store or Browser App",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }

    /**
     * The "has seen" flag is saved right after show, not inside a button handler, so the dialog
     * counts as seen even if it is dismissed. Only Enable turns one-touch on.
     */
    private fun oneTouchUnlockDialog() {
        activity?.apply {
            val title = getString(R.string.enable_one_touch_confirm)
            val message = getString(R.string.enable_one_touch_description)

            val dialog = android.app.AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.enable) { dialog, which -> SharedPreferencesHelper(this).setOneTouchEnabled(true) }
                    .setNegativeButton(R.string.cancel) { dialog, which -> }
                    .create()

            dialog.show()

            SharedPreferencesHelper(this).setHasSeenOneTouchDialog(true)
        }
    }

    /**
     * Always wires the download button. For the first matched build id, the banner shows only when
     * the EssAppTransition flag is on, the user is a client, and defaultCompanyUUID equals the
     * fixed value. For the second matched id, it always shows, with its own image and texts. Other
     * builds keep the layout's default visibility.
     */
    private fun setupTransitionLayout() {
        downloadButton.setOnClickListener { downloadTapped() }
        activity?.apply {
            if (BuildConfig.APPLICATION_ID == "com.ixlatix.extraspace") {
                transitionLayout.visibility = if((FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.EssAppTransition)) && PermissionHelper(this).isClient() && FlavorDefines.defaultCompanyUUID == "2") View.VISIBLE else View.GONE
            } else if (BuildConfig.APPLICATION_ID == "com.ixlatix.onguardstorage") {
                transitionLayout.visibility = View.VISIBLE
                transitionImage.setImageDrawable(getDrawableHelper(this, R.drawable.sse_icon))
                transitionTitle.text = getString(R.string.app_transition_title)
                transitionDetail.text = getString(R.string.app_transition_detail)
            }
        }
    }

    private fun holidayHoursInfoTapped() {
        activity?.apply {
            android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.holiday_hours)
                    .setPositiveButton(R.string.ok) { dialog, which ->  }
                    .create()
                    .show()
        }
    }

    /**
     * Forwards the call only when the lower fragment is a SiteManagerView; with the other fragment
     * types it does nothing.
     */
    fun hideDailyAccessCodeView() {
        val lowerFragment = lowerFragment
        if (lowerFragment is SiteManagerView) {
            lowerFragment.hideDailyAccessCodeView()
        }
    }

    /**
     * TAG labels debug logs. SELECT_SITE_ACTIVITY is the request code that clickSelectSite uses.
     */
    companion object {
        fun newInstance() : HomeFragment {
            return HomeFragment()
        }

        val TAG = HomeFragment::class.java.simpleName
        const val SELECT_SITE_ACTIVITY = 3
    }

    /**
     * Declared inner so it can call this fragment's methods. A null intent is ignored.
     * ImageDownloadedIntentFilter reloads the site image, SitesSavedIntentFilter runs
     * updateUI(true) and the weather check, and any other action only reapplies the colors.
     */
    private inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return

            when(intent.action) {
                "ImageDownloadedIntentFilter" -> {
                    setSiteImage()
                }

                "SitesSavedIntentFilter" -> {
                    updateUI(true)
                    fetchSiteWeather()
                }
                else -> updateColors()
            }
        }
    }
}
