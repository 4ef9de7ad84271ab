/*
 * Shows and edits the user's notification preferences as a sectioned list. Section 0 holds one
 * master switch, and each later section holds the delivery-method switches for one allowed
 * preference type. The activity is both the SectionedAdapter's data source and each SwitchCell's
 * delegate. fetchPreferences loads the preferences, filters them by permission and feature flag,
 * and derives the master state from them. Every adapter callback reads notificationPreferences and
 * notificationsEnabled, so section counts and indexes follow those two fields. Switch changes edit
 * the preference objects in place, then updatePreferences sends the whole set to the server.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.HeaderType
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.NotificationPreference
import com.ixlatix.storagesmartentry.models.NotificationPreferenceType
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.views.NotificationPreferenceViewHolder
import com.ixlatix.storagesmartentry.views.SwitchCell

import org.json.JSONArray
import org.json.JSONObject

class NotificationSettingsActivity: AppCompatActivity(), AdapterDataSource, SwitchCell.SwitchCellDelegate {
    lateinit var swipeContainer: SwipeRefreshLayout

    private lateinit var adapter: SectionedAdapter
    private lateinit var recyclerView: RecyclerView

    /**
     * Holds only the allowed types, in server order. Section n (n ≥ 1) maps to index n - 1, so
     * every section lookup subtracts one.
     */
    private var notificationPreferences: List<NotificationPreference> = listOf()

    /**
     * One-shot request taken from the launching intent. It is cleared only after a successful
     * fetch has acted on it.
     */
    private var shouldEnableTenantNotifications = false
    /**
     * Master switch state. While false, only section 0 is listed. After a fetch it is true exactly
     * when some preference reports enabled().
     */
    private var notificationsEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification_settings)

        setViews()
        setListeners()

        // Check if we should enable tenant notifications
        intent?.let {
            // Read before fetchPreferences so that the first fetch's callback can act on it.
            shouldEnableTenantNotifications = it.getBooleanExtra("shouldEnableTenantNotifications", false)
        }

        fetchPreferences()
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SectionedAdapter(this, this)
        recyclerView.adapter = adapter

        swipeContainer = findViewById(R.id.swipe_container)
    }

    private fun setListeners() {
        swipeContainer.setOnRefreshListener {
            // fetchPreferences invokes the completion on both the error and the success path, so
            // the spinner always stops.
            fetchPreferences { runOnUiThread { swipeContainer.isRefreshing = false } }
        }
    }

    private fun preferenceTooltipDialog(preference: NotificationPreference) {
        val alert = AlertDialog.Builder(this)
            .setMessage(preference.tooltip(this))
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create()
        alert.show()
    }

    /**
     * Example: with 3 allowed preferences and the master on there are 4 sections; with the master
     * off there is only the single switch section.
     */
    override fun numberOfSections(): Int = if (notificationsEnabled) {
        1 + notificationPreferences.size
    } else 1

    override fun numberOfRows(inSection: Int): Int {
        // "Notifications on" section always has just one cell
        if (inSection == 0) return 1

        val preference = notificationPreferences[inSection - 1]

        // Targeted notifications get a single push row. Every other type gets three rows in the
        // order SMS, email, push, and bindData and switchValueChanged must use the same row order.
        return when (preference.type) {
            NotificationPreferenceType.TargetedNotifications -> 1
            else -> 3
        }
    }

    /**
     * Every row uses the same switch cell layout, whatever viewType is passed.
     */
    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.switch_cell, parent, false)
        return SwitchCell(view)
    }

    override fun bindHeaderData(holder: RecyclerView.ViewHolder, section: Int) {
        // Only holders created by viewForHeader are bound; any other holder is left untouched.
        val headerHolder = holder as? NotificationPreferenceViewHolder ?: return
        val preference = notificationPreferences[section - 1]

        headerHolder.title.text = notificationPreferences[section - 1].type.displayValue(this)
        // Client users see just two titles, replacing displayValue: OtherNotifications shows the
        // generic notifications label and every other type shows facility messages.
        if (PermissionHelper(this).isClient()) {
            when(preference.type) {
                NotificationPreferenceType.OtherNotifications -> headerHolder.title.text = getString(R.string.notifications)
                else -> headerHolder.title.text = getString(R.string.facility_messages)
            }
        }

        // The tooltip uses the preference captured for this section at bind time.
        headerHolder.infoButton.setOnClickListener { preferenceTooltipDialog(preference) }
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val switchCell = holder as? SwitchCell ?: return

        // This is an override case
        if (indexPath.section == 0) {
            switchCell.textView.text = getString(R.string.notifications)
            switchCell.setup(notificationsEnabled)
            // The delegate key is only a label here; switchValueChanged tells the master switch
            // apart by section 0, not by this key.
            switchCell.setDelegate(this, "notifications", indexPath)

        } else {
            val preference = notificationPreferences[indexPath.section - 1]

            // Targeted notifications have only one method: in-app
            if (preference.type == NotificationPreferenceType.TargetedNotifications) {
                switchCell.textView.text = getString(R.string.push)
                switchCell.setup(preference.pushEnabled)
                switchCell.setDelegate(this, preference.type.rawValue, indexPath)

            } else {
                // Row 0 is SMS and row 1 is email. Any other row falls through to push, matching
                // the three rows counted in numberOfRows.
                when (indexPath.row) {
                    0 -> {
                        switchCell.textView.text = getString(R.string.sms)
                        switchCell.setup(preference.smsEnabled)
                        switchCell.setDelegate(this, preference.type.rawValue, indexPath)
                    }
                    1 -> {
                        switchCell.textView.text = getString(R.string.email)
                        switchCell.setup(preference.emailEnabled)
                        switchCell.setDelegate(this, preference.type.rawValue, indexPath)
                    }
                    else -> {
                        switchCell.textView.text = getString(R.string.push)
                        switchCell.setup(preference.pushEnabled)
                        switchCell.setDelegate(this, preference.type.rawValue, indexPath)
                    }
                }
            }
        }
    }

    override fun viewForHeader(context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.notification_preference_header, parent, false)
        return NotificationPreferenceViewHolder(view)
    }

    /**
     * Section 0 has no header, which is why titleForHeader returns null for it.
     */
    override fun headerType(inSection: Int): HeaderType  = if (inSection == 0) {
        HeaderType.None
    } else HeaderType.Custom

    /**
     * Applies the same client title override as bindHeaderData so that both header paths agree.
     */
    override fun titleForHeader(inSection: Int): String? {
        if (inSection == 0) return null

        val preferenceType = notificationPreferences[inSection - 1].type
        if (PermissionHelper(this).isClient()) {
            return when(preferenceType) {
                NotificationPreferenceType.OtherNotifications -> getString(R.string.notifications)
                else -> getString(R.string.facility_messages)
            }
        }

        return notificationPreferences[inSection - 1].type.displayValue(this)
    }

    // SwitchCellDelegate

    override fun switchValueChanged(key: String, value: Boolean, index: IndexPath?) {
        // Changes without an index path are ignored because the section and row are needed to find
        // the flag.
        if (index == null) return

        // The only switch in the first section is the one that enables or disables the rest of the switches
        if (index.section == 0) {
            // Turning the master on only reveals the sections and saves nothing. Turning it off
            // saves with notificationsOn false, but the per-method flags on each preference stay
            // as they were.
            notificationsEnabled = value
            if (!value) {
                updatePreferences()
            }

        } else {
            val preference = notificationPreferences[index.section - 1]

            // Targeted notifications have only one method: in-app
            if (preference.type == NotificationPreferenceType.TargetedNotifications) {
                // Edits the shared preference object directly, so the later updatePreferences call
                // sends the new value.
                preference.pushEnabled = value

            } else {
                when (index.row) {
                    0 -> preference.smsEnabled = value
                    1 -> preference.emailEnabled = value
                    else -> preference.pushEnabled = value
                }
            }

            // Switching off the last enabled method also turns the master off. After the refresh
            // the list collapses to section 0.
            if (!deliveryMethodEnabled()) {
                notificationsEnabled = false
            }

            updatePreferences()
        }

        // A full refresh is needed because the section count can change with the master state.
        adapter.notifyDataSetChanged()
    }

    // API

    private fun fetchPreferences(completion: (() -> Unit)? = null) {
        // The adapter refresh below is posted to the UI thread with runOnUiThread.
        ApiClient(this).getNotificationPreferences { e: SEError?, preferences: List<NotificationPreference> ->
            if (e != null) {
                errorDialog(e)
            } else {
                // Filtering happens before any index is used, so section indexes always refer to
                // the filtered list.
                notificationPreferences = filterPreferences(preferences)
                // Example: if every preference has all methods off on the server, the master shows
                // off and only section 0 is listed.
                notificationsEnabled = deliveryMethodEnabled()
                runOnUiThread { adapter.notifyDataSetChanged() }

                // If requested, set tenant notification preference to true
                if (shouldEnableTenantNotifications) {
                    // Because the flag is cleared here, later pull-to-refresh fetches do not
                    // re-enable anything. After a failed fetch the flag stays set, so the next
                    // successful fetch still applies it.
                    enableTenantNotifications()
                    shouldEnableTenantNotifications = false
                }
            }

            completion?.invoke()
        }
    }

    private fun updatePreferences() {
        val preferencesJson = JSONObject()
        // The payload is the master flag plus every filtered preference's toJson(). Disallowed
        // types are never sent.
        preferencesJson.put("notificationsOn", notificationsEnabled)

        val sectionPreferencesJson = JSONArray()
        notificationPreferences.forEach {
            sectionPreferencesJson.put(it.toJson())
        }
        preferencesJson.put("userNotificationsSettings", sectionPreferencesJson)

        // Errors are only shown in a dialog; the local switch state is not rolled back.
        ApiClient(this).setNotificationPreferences(preferencesJson) { e: SEError? ->
            if (e != null) {
                errorDialog(e)
            }
        }
    }

    // Utils

    private fun filterPreferences(preferences: List<NotificationPreference>): List<NotificationPreference> {
        val allowedPreferences = allowedPreferences()
        // Keeps the server's order; only types missing from the allowed list are dropped.
        return preferences.filter { allowedPreferences.contains(it.type) }
    }

    private fun allowedPreferences(): List<NotificationPreferenceType> {
        // With the site permission the list starts with seven types, gains temperature behind the
        // feature flag, and gains three gateway or offline types with SupportViewGateways. Without
        // the site permission only Other and Targeted are allowed.
        return if (PermissionHelper(this).has(PermissionHelper.Permission.ReceiveSiteNotifications)) {
            val siteList = mutableListOf(
                NotificationPreferenceType.MotionNotifications,
                NotificationPreferenceType.EntryNotifications,
                NotificationPreferenceType.UnitNotifications,
                NotificationPreferenceType.RepoNotifications,
                NotificationPreferenceType.ManualNotifications,
                NotificationPreferenceType.TargetedNotifications,
                NotificationPreferenceType.OtherNotifications
            )

            if (FeatureFlagHelper(this).has(FeatureFlagHelper.Feature.TemperatureNotifications)) {
                siteList.add(NotificationPreferenceType.TemperatureNotifications)
            }

            if (PermissionHelper(this).has(PermissionHelper.Permission.SupportViewGateways)) {
                siteList.addAll(listOf(
                    NotificationPreferenceType.GatewayOfflineNotifications,
                    NotificationPreferenceType.UnitOfflineNotifications,
                    NotificationPreferenceType.LowBatteryNotifications
                ))
            }

            siteList
        } else {
            mutableListOf(
                NotificationPreferenceType.OtherNotifications,
                NotificationPreferenceType.TargetedNotifications
            )
        }
    }

    private fun deliveryMethodEnabled(): Boolean {
        // True when any preference's enabled() is true. An empty list gives false, which keeps the
        // master off.
        val allStates = notificationPreferences.map { it.enabled() }
        return allStates.contains(true)
    }

    private fun enableTenantNotifications() {
        // If no OtherNotifications preference survived filtering, nothing is changed or saved,
        // although the caller still clears the request flag.
        val tenantPreference = notificationPreferences.firstOrNull { it.type == NotificationPreferenceType.OtherNotifications }
        tenantPreference?.let {
            it.pushEnabled = true
            notificationsEnabled = true
            updatePreferences()
        }
    }

}
