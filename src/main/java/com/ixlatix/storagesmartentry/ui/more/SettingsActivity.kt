/*
 * Presents a settings screen whose single-section list of rows is built in onCreate from the
 * environment and the user's client permission. A SectionedAdapter renders the list and calls back
 * into this activity for counts, view types, cell creation, binding and taps. Row titles are the
 * only key: viewType, bindData, switchValueChanged and editTapped all match on the same title
 * strings, so a title must agree across all of them. Switch changes are written to
 * SharedPreferencesHelper. Language and temperature choices come back from picker activities and
 * are pushed to the server, together with the site-time flag, by setSettings. Each resume
 * refreshes the account setup progress banner.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.Environment
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.AccountSetupProgressItem
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.DetailCellDelegate
import com.ixlatix.storagesmartentry.views.NextCell
import com.ixlatix.storagesmartentry.views.SwitchCell
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SettingsActivity : AppCompatActivity(), AdapterDataSource, SwitchCell.SwitchCellDelegate, DetailCellDelegate,
    AdapterDelegate {

    // VARS

    private var siteTimeSwitch: SwitchCompat? = null
    /**
     * Edit text of the bound temperature row, captured in bindData so that onActivityResult can
     * write the picked value and getTemperature can read it. It stays null until that row is
     * bound, and for non-client users it is never bound because the row is removed.
     */
    private var selectedTemperature: EditText? = null
    /**
     * Plays the same role as selectedTemperature for the notification language row;
     * getLanguageString falls back to english while it is null.
     */
    private var selectedLanguage: EditText? = null
    /**
     * Backing list for the only section. indexPath.row indexes it directly, so its order is the
     * on-screen order.
     */
    private var rows: MutableList<DetailObject> = mutableListOf()
    /**
     * View type codes returned by viewType and matched in viewHolder; any value other than
     * BASIC_CELL or SWITCH_CELL builds a DetailCell.
     */
    private var DETAIL_CELL = 0
    private var BASIC_CELL = 1
    private var SWITCH_CELL = 2

    // LATEINIT VARS

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter

    // VIEWS

    private lateinit var buildDate: TextView
    private lateinit var version: TextView
    private lateinit var setupAccountTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var setupAccountLayout: LinearLayout

    companion object {
        /**
         * Log tag passed to debugLog.
         */
        val TAG: String = SettingsActivity::class.java.simpleName
        /**
         * Request codes for startActivityForResult, dispatched again in onActivityResult.
         */
        val SELECT_TEMPERATURE = 1
        val SELECT_LANGUAGE = 2
    }

    // OVERRIDES

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Each row holds a title, a flag and a value; only the two rows with flag true carry a
        // value, which is the current preference, capitalized.
        val notifications = DetailObject(getString(R.string.notifications), false, "")
        val notifLanguage = DetailObject(getString(R.string.notif_language), true, SharedPreferencesHelper(this).getNotificationLanguage().capitalize())
        val displayTime = DetailObject(getString(R.string.display_time), false, "")
        val oneTouch = DetailObject(getString(R.string.one_touch_unlock), false, "")
        val showFirmware = DetailObject(getString(R.string.show_firmware_version), false, "")
        val tempDisplay = DetailObject(getString(R.string.temp_display), true, SharedPreferencesHelper(this).getTemperatureDisplay().capitalize())

        rows = mutableListOf(notifications, notifLanguage, displayTime, oneTouch, showFirmware, tempDisplay)
        // Swaps the notifications switch row for a notification settings row at the top. The
        // removal matches a newly built object against the stored one, so it relies on
        // DetailObject equality comparing these fields.
        rows.remove(DetailObject(getString(R.string.notifications), false, ""))
        rows.add(0, DetailObject(getString(R.string.notification_settings), false, ""))

        // Outside Environment.Main a force online unlocks switch is appended.
        if (SharedPreferencesHelper(this).getEnvironment() != Environment.Main) {
            rows.add(DetailObject(getString(R.string.force_online_unlocks), false, ""))
        }

        // Clients keep every row except the firmware switch. Other users lose the temperature, one
        // touch, language and site time rows and keep the firmware switch. The arguments to remove
        // rebuild the rows from the same preference reads as above, so they match as long as those
        // preferences do not change during onCreate.
        val isClient = PermissionHelper(this).isClient()
        if (isClient) {
            rows.remove(DetailObject(getString(R.string.show_firmware_version), false, ""))
        } else {
            rows.remove(DetailObject(getString(R.string.temp_display), true, SharedPreferencesHelper(this).getTemperatureDisplay().capitalize()))
            rows.remove(DetailObject(getString(R.string.one_touch_unlock), false, ""))
            rows.remove(DetailObject(getString(R.string.notif_language), true, SharedPreferencesHelper(this).getNotificationLanguage().capitalize()))
            rows.remove(DetailObject(getString(R.string.display_time), false, ""))
        }

        // Added after the permission step, so it always ends the list. For a client outside Main
        // the final order is: notification settings, language, site time, one touch, temperature,
        // force online unlocks, checklist timer.
        if (SharedPreferencesHelper(this).getEnvironment() != Environment.Main) {
            rows.add(DetailObject("5 Minute Checklist Timer", false, ""))
        }

        // setViews must run first because setListeners uses setupAccountLayout, which is assigned
        // there.
        setViews()
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from AccountSetupProgressActivity shows the updated
        // progress.
        checkUserAccountSetup()
    }

    // FUNCTIONS

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        // This activity is passed as both data source and delegate, so the adapter gets counts,
        // types, holders and binding from here and reports taps to itemTapped.
        adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        buildDate = findViewById(R.id.build_date)
        version = findViewById(R.id.version)
        version.text = "7.1.2"

        // Build timestamp in milliseconds
        val date = Date(1671673062962L)
        // Formats the build timestamp in the device locale as an abbreviated month, day and year.
        val sdf = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        buildDate.text = sdf.format(date)

        setupAccountTextView = findViewById(R.id.setup_account_tv)
        setupAccountLayout = findViewById(R.id.setup_account_layout)
        progressBar = findViewById(R.id.progress_bar)
    }

    private fun setListeners() {
        setupAccountLayout.setOnClickListener { this.setupAccountTapped() }
    }

    // RECYCLER VIEW

    // ADAPTER DATA SOURCE

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val holder: RecyclerView.ViewHolder
        if (viewType == BASIC_CELL) {
            val view = inflater.inflate(R.layout.next_cell, parent, false)
            holder = NextCell(view)
        } else if (viewType == SWITCH_CELL) {
            val view = inflater.inflate(R.layout.switch_cell, parent, false)
            holder = SwitchCell(view)
        } else {
            val view = inflater.inflate(R.layout.detail_cell, parent, false)
            holder = DetailCell(view)
        }

        return holder
    }

    /**
     * Chooses a holder type from the row title. This must stay consistent with bindData, whose as?
     * casts silently skip binding when the holder is of another class.
     */
    override fun viewType(indexPath: IndexPath): Int {
        val item = rows[indexPath.row]

        return if (item.title == getString(R.string.notifications) ||
            item.title == getString(R.string.display_time) ||
            item.title == getString(R.string.show_firmware_version) ||
            item.title == getString(R.string.one_touch_unlock) ||
            item.title == getString(R.string.force_online_unlocks) ||
            item.title == "5 Minute Checklist Timer") {
            SWITCH_CELL
        } else if (item.title == getString(R.string.notification_settings)) {
            BASIC_CELL
        } else {
            DETAIL_CELL
        }
    }

    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        return rows.size
    }

    /**
     * Each switch branch sets the text and the switch state from the matching preference, then
     * registers this activity with the title as the key handed back to switchValueChanged.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val data = rows[indexPath.row]
        debugLog(TAG, "TITLE: " + data.title)
        if (data.title == getString(R.string.notifications)) {
            val cell = holder as? SwitchCell
            cell?.let {
                cell.textView.text = data.title
                val onOff = SharedPreferencesHelper(this).getNotificationsOn()
                cell.setup(onOff)
                cell.setDelegate(this, data.title)
            }
        } else if (data.title == getString(R.string.display_time)) {
            val cell = holder as? SwitchCell
            cell?.let {
                cell.textView.text = data.title
                val onOff = SharedPreferencesHelper(this).getUseSiteTime()
                cell.setup(onOff)
                cell.setDelegate(this, data.title)
                // Kept so that getUseSiteTime reads the live switch state when settings are sent.
                siteTimeSwitch = cell.cellSwitch
            }
        } else if (data.title == getString(R.string.show_firmware_version)) {
            val cell = holder as? SwitchCell
            cell?.let {
                cell.textView.text = data.title
                val onOff = SharedPreferencesHelper(this).getShowFirmwareVersion()
                cell.setup(onOff)
                cell.setDelegate(this, data.title)
            }
        } else if (data.title == getString(R.string.force_online_unlocks)) {
            val cell = holder as? SwitchCell
            cell?.let {
                cell.textView.text = data.title
                val onOff = SharedPreferencesHelper(this).getForceOnlineUnlocks()
                cell.setup(onOff)
                cell.setDelegate(this, data.title)
            }
        }else if (data.title == getString(R.string.notif_language)) {
            val cell = holder as? DetailCell
            cell?.let {
                cell.setup(data, this,  false)
                // Captured so that a picked language can be written into this field and later read
                // back by getLanguageString.
                selectedLanguage = cell.editText
            }
        } else if (data.title == getString(R.string.temp_display)) {
            val cell = holder as? DetailCell
            cell?.let {
                cell.setup(data, this, false)
                selectedTemperature = cell.editText
            }
        } else if (data.title == getString(R.string.notification_settings)) {
            val cell = holder as? NextCell
            cell?.let {
                cell.textView.text = rows[indexPath.row].title
            }
        } else if (data.title == getString(R.string.one_touch_unlock)) {
            val cell = holder as? SwitchCell
            cell?.let {
                cell.textView.text = data.title
                val onOff = SharedPreferencesHelper(this).getOneTouchEnabled()
                cell.setup(onOff)
                cell.setDelegate(this, data.title)
            }
        } else if (data.title == "5 Minute Checklist Timer") {
            val cell = holder as? SwitchCell
            cell?.let {
                cell.textView.text = data.title
                val onOff = SharedPreferencesHelper(this).getFiveMinuteChecklistTimer()
                cell.setup(onOff)
                cell.setDelegate(this, data.title)
            }
        }
    }

    /**
     * Only the notification settings row navigates. Switches and edit buttons report through their
     * own delegate methods instead.
     */
    override fun itemTapped(indexPath: IndexPath) {
        val item = rows[indexPath.row]
        if (item.title == getString(R.string.notification_settings)) {
            startActivity(Intent(this, NotificationSettingsActivity::class.java))
        }
    }

    // SWITCH CELL DELEGATE

    override fun switchValueChanged(key: String, value: Boolean, index: IndexPath) {
        // The key is the row title registered in bindData. Site time is stored locally and then
        // sent with language and temperature by setSettings. The other switches are stored only
        // locally.
        if (key == getString(R.string.show_firmware_version)) {
            SharedPreferencesHelper(this).setShowFirmwareVersion(value)
        } else if (key == getString(R.string.notifications)) {
            setUserNotificationsActive(value)
        } else if (key == getString(R.string.display_time)) {
            SharedPreferencesHelper(this).setUseSiteTime(value)
            setSettings()
        } else if (key == getString(R.string.one_touch_unlock)) {
            SharedPreferencesHelper(this).setOneTouchEnabled(value)
        } else if (key == getString(R.string.force_online_unlocks)) {
            SharedPreferencesHelper(this).setForceOnlineUnlocks(value)
        } else if (key == "5 Minute Checklist Timer") {
            SharedPreferencesHelper(this).setFiveMinuteChecklistTimer(value)
        }
    }

    private fun setUserNotificationsActive(value: Boolean) {
        val apiClient = ApiClient(this)
        // The notification state is stored only after the server accepts the change. On error,
        // runOnUiThread posts the dialog from the callback to the UI thread.
        apiClient.setUserNotificationsActive(value) { error: SEError? ->
            if (error != null) {
                runOnUiThread {
                    errorDialog(error)
                }
            } else {
                SharedPreferencesHelper(this).setNotificationsOn(value)
            }
        }
    }

    // DETAIL CELL DELEGATE

    override fun editTapped(title: String) {
        // Opens the picker for the tapped row; its result returns to onActivityResult under the
        // matching request code.
        if (title == getString(R.string.notif_language)) {
            val selectLanguageIntent = Intent(this, SelectNotifLanguageActivity::class.java)
            startActivityForResult(selectLanguageIntent, SELECT_LANGUAGE)
        }
        if (title == getString(R.string.temp_display)) {
            val selectUnitsIntent = Intent(this, SelectTemperatureDisplayActivity::class.java)
            startActivityForResult(selectUnitsIntent, SELECT_TEMPERATURE)
        }
    }

    override fun saveTapped(title: String, value: String) {
    }

    // ACTIVITY RESULT

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed picker changes nothing.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            SELECT_LANGUAGE -> if (data != null) {
                if (data.hasExtra("selectedType")) {
                    val selectedLang = data.getStringExtra("selectedType")
                    // The picked string must be written into the row's edit text before
                    // setSettings runs, because setSettings reads the values back from those edit
                    // texts.
                    selectedLanguage?.setText(selectedLang)
                    setSettings()
                }
            }
            SELECT_TEMPERATURE -> if (data != null) {
                if (data.hasExtra("selectedType")) {
                    val selectedTemp = data.getStringExtra("selectedType")
                    selectedTemperature?.setText(selectedTemp)
                    // Sets a forced temperature refresh flag in preferences before the new setting
                    // is sent.
                    SharedPreferencesHelper(this).setForceTempUpdate(true)
                    setSettings()
                }
            }
            else -> debugLog(TAG, "Unhandled request code $requestCode")
        }
    }

    // API

    fun setSettings() {
        // Gathers all four values from the current views and the device, not from preferences.
        val language = getLanguageString()
        val timeZone = getTimeZone()
        val temperature = getTemperature()
        val useSiteTime = getUseSiteTime()

        val apiClient = ApiClient(this)
        // On success, language and temperature are cached in preferences, and the site time flag
        // is first reset and then set only when the sent string is "true". An error shows a dialog
        // directly from the callback.
        apiClient.userSettings(language, timeZone, temperature, useSiteTime) { error: SEError? ->
            if (error == null) {
                SharedPreferencesHelper(this).setNotificationLanguage(language)
                SharedPreferencesHelper(this).setTemperatureDisplay(temperature)
                SharedPreferencesHelper(this).setUseSiteTime(false)
                if (useSiteTime == "true") {
                    SharedPreferencesHelper(this).setUseSiteTime(true)
                }
            } else {
                errorDialog(error)
            }
        }
    }

    fun getLanguageString(): String {
        // Maps the localized text of the language row to a fixed lowercase key, and falls back to
        // english when nothing matches. For example, if selectedLanguage is null, text.toString()
        // yields "null", which matches nothing, so "english" is returned.
        val selected = selectedLanguage?.text.toString()
        var language = "english"
        if (selected == getString(R.string.english)) {
            language = "english"
        } else if (selected == getString(R.string.french)) {
            language = "french"
        } else if (selected == getString(R.string.german)) {
            language = "german"
        } else if (selected == getString(R.string.swedish)) {
            language = "swedish"
        } else if (selected == getString(R.string.spanish)) {
            language = "spanish"
        }
        return language
    }

    fun getTimeZone(): String {
        // ID of the device's default time zone, sent as is.
        return TimeZone.getDefault().id
    }

    fun getTemperature(): String {
        // Uses the same mapping approach for units and defaults to fahrenheit when the text is
        // unmatched or the edit text is absent.
        val selected = selectedTemperature?.text.toString()
        var tempDisp = "fahrenheit"
        if (selected == getString(R.string.celsius)) {
            tempDisp = "celsius"
        } else if (selected == getString(R.string.fahrenheit)) {
            tempDisp = "fahrenheit"
        }
        return tempDisp
    }

    fun getUseSiteTime(): String {
        // Returns a string because setSettings sends it and compares it with "true". A switch that
        // has not been bound yet gives "false".
        siteTimeSwitch?.let {
            return if (it.isChecked) {
                "true"
            } else {
                "false"
            }
        }
        return "false"
    }

    // ACCOUNT SETUP

    private fun checkUserAccountSetup() {
        // Queries the server only when the preference asks for it. The error argument is not
        // examined; the returned list alone decides the banner.
        if (SharedPreferencesHelper(this).getCheckUserAccountSetupProgress()) {
            ApiClient(this).getUserAccountSetupStatus { error: SEError?, list: List<AccountSetupProgressItem> ->
                runOnUiThread {
                    // The banner shows while any item is incomplete, with the bar's max set to the
                    // item count and its progress to the completed count. For example, 5 items
                    // with 3 complete gives 3 of 5. An empty list contains no false, so the banner
                    // is hidden.
                    if (list.map { it.complete }.contains(false)) {
                        progressBar.max = list.size
                        progressBar.progress = list.filter { it.complete }.size
                        setupAccountLayout.visibility = View.VISIBLE
                    } else {
                        setupAccountLayout.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Opens the detailed progress screen; onResume refreshes the banner on return.
     */
    private fun setupAccountTapped() {
        val intent = Intent(this, AccountSetupProgressActivity::class.java)
        startActivity(intent)
    }
}
