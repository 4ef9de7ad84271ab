/*
 * Shows one lock's configurable settings as a single-section list, with one row per setting and a
 * trailing resend button, and keeps them in step with the server. onCreate reads the device from
 * the intent, looks up its unit in the database to get the exit flag, builds the row list,
 * installs the adapter and fetches the current values. SectionedAdapter calls back into
 * numberOfRows, viewType, viewHolder and bindData to draw the rows. Each edit made through a cell
 * delegate writes into the shared settings object and then sends that whole object. Until the
 * first fetch succeeds, that object holds only the keys put into it by edits.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getOptionalBoolean
import com.ixlatix.storagesmartentry.extensions.getOptionalInt
import com.ixlatix.storagesmartentry.extensions.getOptionalJsonObject
import com.ixlatix.storagesmartentry.extensions.toast
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.AccessoryTappedDelegate
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.ButtonCell
import com.ixlatix.storagesmartentry.views.ButtonTappedDelegate
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.DetailCellDelegate
import com.ixlatix.storagesmartentry.views.SliderCell
import com.ixlatix.storagesmartentry.views.SwitchCell
import org.json.JSONObject

class LockSettingsActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate,
    DetailCellDelegate, SliderCell.SliderCellDelegate, SwitchCell.SwitchCellDelegate,
    ButtonTappedDelegate, AccessoryTappedDelegate {

    /**
     * View type codes returned by viewType and turned back into cell classes by viewHolder. Any
     * code other than slider, switch or button gets a DetailCell.
     */
    val DETAIL_CELL = 0
    val SWITCH_CELL = 1
    val SLIDER_CELL = 2
    val BUTTON_CELL = 3

    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var device: PersistedNokeDevice
    private lateinit var adapter: SectionedAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Lock values keyed by each setting's rawValue. A successful fetch replaces the whole object,
     * edits change it in place, and updateLockSettings sends it as is.
     */
    private var settings = JSONObject()
    /**
     * Empty until the database lookup in onCreate returns.
     */
    private var rows: List<LockSetting> = emptyList()

    companion object {
        val TAG = LockSettingsActivity::class.java.simpleName
    }

    /**
     * The extra row is the resend button at index rows.count(). For example, 5 settings give 6
     * rows, and row 5 is the button.
     */
    override fun numberOfRows(inSection: Int): Int {
        return rows.count() + 1
    }

    override fun numberOfSections(): Int {
        return 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_settings)
        recyclerView = findViewById(R.id.recycler_view)
        swipeContainer = findViewById(R.id.swipe_container)
        swipeContainer.setOnRefreshListener {
            swipeContainer.isRefreshing = false
        }
        // If the "device" extra is missing, the let block is skipped and no rows or adapter are
        // set up.
        val persistedDevice = intent.getParcelableExtra<PersistedNokeDevice>("device")

        persistedDevice?.let {
            // The lookup calls back on the database thread; the views are set up on the UI thread.
            DatabaseHelper(this).fetchUnitByUUID(persistedDevice.unitUUID) { unit -> runOnUiThread {
                // Must be assigned before setRows, which reads device.hwVersionString.
                device = persistedDevice
                // True only when the lookup returned a unit whose inner unit is non-null and
                // flagged as exit. A null result counts as not exit.
                val isExit = if (unit?.unit?.isExit == true) true else false
                setRows(isExit)
                setAdapter()
                // Runs after setAdapter because a successful fetch calls
                // adapter.notifyDataSetChanged on the lateinit adapter.
                fetchSettings(persistedDevice.uuid)
                swipeContainer.setOnRefreshListener {
                    fetchSettings(persistedDevice.uuid)
                }
            } }
        }
    }

    private fun setRows(isExit: Boolean) {
        // Which settings appear depends on the hardware version string and the exit flag, as
        // chosen by LockSetting.settings.
        rows = LockSetting.settings(device.hwVersionString, isExit)
    }

    private fun setAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The activity serves as both data source and delegate, so the row count, view types and
        // binding all come from this class.
        adapter = SectionedAdapter(this, this)
        recyclerView.adapter = adapter
    }

    /**
     * Sends the full settings object, not only the changed key. On error a dialog is shown. The
     * completion runs whether or not the call failed.
     */
    private fun updateLockSettings(completion: (() -> Unit)? = null) {
        ApiClient(this).setLockSettings(settings) { error ->
            if (error != null) {
                errorDialog(error)
            }
            completion?.invoke()
        }
    }

    override fun viewType(indexPath: IndexPath): Int {
        // An index equal to rows.count() is the button row added by numberOfRows.
        if (indexPath.row == rows.count()) {
            return BUTTON_CELL
        }
        val row = rows[indexPath.row]
        // This when is used as a value and has no else, so every LockSetting needs a branch here,
        // just as in title and tooltip.
        return when (row) {
            LockSetting.chargeCapOnWake, LockSetting.entryMotionMode, LockSetting.ignoreLockStatus,
            LockSetting.ignoreSchedules, LockSetting.lockLights, LockSetting.logMotionEvents,
            LockSetting.timeNotSetFailSecure, LockSetting.wakeOnMotion,
            LockSetting.ignoreAccessCodesLeadingZeros -> {
                SWITCH_CELL
            }
            LockSetting.radioStrength, LockSetting.bleTxPower -> {
                SLIDER_CELL
            }
            LockSetting.fireTime, LockSetting.capFireVoltage -> {
                DETAIL_CELL
            }
        }
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        if (viewType == SLIDER_CELL) {
            val itemView = layoutInflater.inflate(R.layout.slider_cell, parent, false)
            return SliderCell(itemView)
        }
        if (viewType == SWITCH_CELL) {
            val itemView = layoutInflater.inflate(R.layout.switch_cell, parent, false)
            return SwitchCell(itemView)
        }
        if (viewType == BUTTON_CELL) {
            val itemView = layoutInflater.inflate(R.layout.button_cell, parent, false)
            return ButtonCell(itemView, getString(R.string.resend_settings))
        }
        // Fallback for DETAIL_CELL and any unknown code.
        val itemView = layoutInflater.inflate(R.layout.detail_cell, parent, false)
        return DetailCell(itemView)
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        // The button row is re-enabled and re-wired every time it is bound.
        if (indexPath.row == rows.count()) {
            (holder as? ButtonCell)?.apply {
                setEnabled(true)
                setDelegate(this@LockSettingsActivity)
            }
            return
        }
        val row = rows[indexPath.row]
        when (row) {
            LockSetting.fireTime, LockSetting.capFireVoltage -> {
                val detailCell = (holder as? DetailCell)
                detailCell?.setAccessoryType(AccessoryType.Info, indexPath, this@LockSettingsActivity)
                // A value missing from settings is shown as "0".
                detailCell?.setup(row.rawValue, title(row), settings.getOptionalInt(row.rawValue)?.toString() ?: "0", this@LockSettingsActivity)
                detailCell?.setEditable(true)
                detailCell?.editText?.inputType = InputType.TYPE_CLASS_NUMBER
            }
            LockSetting.radioStrength, LockSetting.bleTxPower -> {
                val slider = (holder as? SliderCell)
                slider?.setAccessoryType(AccessoryType.Info, indexPath, this@LockSettingsActivity)
                slider?.textView?.text = title(row)
                // A missing value starts the slider at 0.
                slider?.cellSlider?.progress = settings.getOptionalInt(row.rawValue) ?: 0
                slider?.setup(minValue(row), maxValue(row))
                slider?.setDelegate(this@LockSettingsActivity, row.rawValue)
            }
            LockSetting.chargeCapOnWake, LockSetting.entryMotionMode, LockSetting.ignoreLockStatus,
            LockSetting.ignoreSchedules, LockSetting.lockLights, LockSetting.logMotionEvents,
            LockSetting.timeNotSetFailSecure, LockSetting.wakeOnMotion,
            LockSetting.ignoreAccessCodesLeadingZeros -> {
                val switch = (holder as? SwitchCell)
                switch?.setAccessoryType(AccessoryType.Info, indexPath, this@LockSettingsActivity)
                switch?.textView?.text = title(row)
                // A missing value shows the switch as off.
                switch?.setup(settings.getOptionalBoolean(row.rawValue) ?: false)
                switch?.setDelegate(this, row.rawValue)
            }
        }
    }

    private fun displayError(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ ->
                // NO-OP
            }
            .create()
            .show()
    }

    /**
     * The entered text is validated before it is stored. The title is turned back into a
     * LockSetting with valueOf, which throws if it is not an enum constant name.
     */
    override fun saveTapped(title: String, value: String) {
        val intValue = value.toIntOrNull()
        // The lower bound is a fixed 0, not minValue. For example, "300" for fireTime exceeds 255
        // and is rejected. Text such as "abc" gives null and is rejected too.
        if (intValue == null || intValue < 0 || intValue > maxValue(LockSetting.valueOf(title))) {
            val message = getString(R.string.value_outside_range)
            displayError(message)
            // Rebinding the rows puts the stored value back into the edited field, so the rejected
            // text is discarded.
            adapter.notifyDataSetChanged()
        } else {
            // Replaces any earlier value under this key before the whole object is sent.
            settings.put(title, intValue)
            updateLockSettings()
        }
    }

    override fun switchValueChanged(key: String, value: Boolean, indexPath: IndexPath) {
        settings.put(key, value)
        updateLockSettings()
    }

    override fun itemTapped(indexPath: IndexPath) {
        // NO-OP
    }

    /**
     * No range check happens here; the slider's own bounds come from setup(minValue, maxValue) in
     * bindData.
     */
    override fun sliderValueChanged(key: String, value: Int) {
        settings.put(key, value)
        updateLockSettings()
    }

    private fun fetchSettings(lockUUID: String) {
        // The callback may not be on the UI thread, so view updates are wrapped in runOnUiThread.
        ApiClient(this@LockSettingsActivity).getLockSettings(lockUUID) { error, response ->
            if (error != null) {
                // On a failed fetch the current settings and rows are left as they are; the
                // spinner stops and the error shows.
                runOnUiThread { swipeContainer.isRefreshing = false }
                errorDialog(error)
                return@getLockSettings
            }
            try {
                val json = JSONObject(response)
                // A response with no "data" object leaves settings empty, so every cell falls back
                // to its default of 0 or off.
                settings = json.getOptionalJsonObject("data") ?: JSONObject()
                runOnUiThread {
                    swipeContainer.isRefreshing = false
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                // A parse failure is only logged. Settings and the list stay as they were.
                Log.e(TAG, "JSON ERROR: $e")
            }
        }
    }

    private fun title(row: LockSetting) = when (row) {
        LockSetting.fireTime -> getString(R.string.fire_time)
        LockSetting.capFireVoltage -> getString(R.string.capacitor_fire_voltage)
        LockSetting.chargeCapOnWake -> getString(R.string.charge_capacitor_on_wake)
        LockSetting.entryMotionMode -> getString(R.string.entry_motion_mode)
        LockSetting.ignoreLockStatus -> getString(R.string.ignore_lock_state)
        LockSetting.ignoreSchedules -> getString(R.string.ignore_schedules)
        LockSetting.lockLights -> getString(R.string.lock_lights)
        LockSetting.logMotionEvents -> getString(R.string.log_motion_events)
        LockSetting.timeNotSetFailSecure -> getString(R.string.time_not_set_access)
        LockSetting.wakeOnMotion -> getString(R.string.wake_on_motion)
        LockSetting.radioStrength -> getString(R.string.radio_strength)
        LockSetting.bleTxPower -> getString(R.string.bt_transmit_power)
        LockSetting.ignoreAccessCodesLeadingZeros -> getString(R.string.ignore_leading_zeros)
    }

    /**
     * Help text that accessoryTapped shows under the setting's title.
     */
    private fun tooltip(row: LockSetting) = when (row) {
        LockSetting.fireTime -> getString(R.string.fire_time_tooltip)
        LockSetting.capFireVoltage -> getString(R.string.capacitor_fire_voltage_tooltip)
        LockSetting.chargeCapOnWake -> getString(R.string.charge_capacitor_on_wake_tooltip)
        LockSetting.entryMotionMode -> getString(R.string.entry_motion_mode_tooltip)
        LockSetting.ignoreLockStatus -> getString(R.string.ignore_lock_state_tooltip)
        LockSetting.ignoreSchedules -> getString(R.string.ignore_schedules_tooltip)
        LockSetting.lockLights -> getString(R.string.lock_lights_tooltip)
        LockSetting.logMotionEvents -> getString(R.string.log_motion_events_tooltip)
        LockSetting.timeNotSetFailSecure -> getString(R.string.time_not_set_access_tooltip)
        LockSetting.wakeOnMotion -> getString(R.string.wake_on_motion_tooltip)
        LockSetting.radioStrength -> getString(R.string.radio_strength_tooltip)
        LockSetting.bleTxPower -> getString(R.string.bt_transmit_power_tooltip)
        LockSetting.ignoreAccessCodesLeadingZeros -> getString(R.string.ignore_leading_zeros_tooltip)
    }

    /**
     * Every setting currently has a minimum of 0.
     */
    private fun minValue(row: LockSetting) = when (row) {
        LockSetting.capFireVoltage, LockSetting.fireTime, LockSetting.radioStrength,
        LockSetting.bleTxPower -> 0
        else -> 0
    }

    /**
     * Upper bounds used both by the slider setup and by saveTapped's check. Switch settings fall
     * to else and get 0, which nothing reads for them.
     */
    private fun maxValue(row: LockSetting) = when (row) {
        LockSetting.capFireVoltage -> 50
        LockSetting.fireTime -> 255
        LockSetting.radioStrength, LockSetting.bleTxPower -> 6
        else -> 0
    }

    /**
     * Resends the current settings unchanged. The completion runs even after an error, so the
     * toast appears alongside the error dialog.
     */
    override fun buttonTapped() {
        updateLockSettings {
            runOnUiThread {
                toast(getString(R.string.lock_settings_resent))
            }
        }
    }

    /**
     * Looks up the tapped row's setting and shows its title and tooltip in a basic dialog.
     */
    override fun accessoryTapped(indexPath: IndexPath) {
        val row = rows[indexPath.row]
        basicDialog(title(row), tooltip(row))
    }
}
