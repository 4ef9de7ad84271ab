/*
 * Shows a list of choices of the kind named by the "selectType" intent extra, then hands the pick
 * back to the caller as an activity result. Zones and roles are loaded through ApiClient, while
 * hardware and location choices are fixed lists built from string resources. The adapter calls
 * back into this activity to bind each row (bindData) and to report taps (onItemClick). In
 * single-select mode a tap writes the result and finishes the activity at once. In multi-select
 * mode taps toggle zones in selectedZones, bindData draws checkmarks from that list, and the done
 * button returns the collected zones.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.Role
import com.ixlatix.storagesmartentry.models.SEZone
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.TitleCell

class SelectItemActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<Any>, DataBinder<Any> {
    private lateinit var selectType: SelectType
    private var rows: List<String> = listOf()
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<Any>
    private lateinit var doneButton: TextView
    private var multiSelect = false
    private val selectedZones = ArrayList<SEZone>()
    private var hwVersion = ""
    var dialog: KProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_item)

        // Get arguments from intent
        intent?.let {
            // "selectType" must be present and must match an enum name exactly, or the non-null
            // assertion or valueOf throws, so every caller has to set it.
            selectType = SelectType.valueOf(it.getStringExtra("selectType")!!)
            if (it.hasExtra("hwVersion")) {
                // When the extra is absent, hwVersion stays empty, which falls to the else branch
                // in setRows and gives the full twelve-item hardware list.
                hwVersion = it.getStringExtra("hwVersion") ?: ""
            }
            multiSelect = it.getBooleanExtra("multiSelect", false)
        }

        // Setup menu buttons
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        doneButton = findViewById<TextView>(R.id.done_button)
        doneButton.setOnClickListener { doneTapped() }
        // The button is only shown in multi-select mode, because in single-select mode a tap on a
        // row already finishes the activity.
        doneButton.visibility = if (!multiSelect) View.INVISIBLE else View.VISIBLE

        // Setup recyclerview
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The list starts empty and is filled later, either by the fetch callbacks or by setRows;
        // this activity acts as both the click listener and the binder.
        adapter = RecyclerViewAdapter(
            ArrayList(),
            this,
            R.layout.title_cell,
            this
        )
        recyclerView.adapter = adapter

        // Set the adapter data based on the select type
        when (selectType) {
            SelectType.Zone -> fetchZones()
            SelectType.Role -> fetchRoles()
            else -> {
                setRows()
            }
        }
    }

    private fun fetchZones() {
        showLoading()
        // The callback may arrive off the UI thread, hence runOnUiThread. The spinner is hidden
        // even when zones is null, in which case the list just stays empty.
        ApiClient(this).getZones { _, zones ->
            hideLoading()
            zones?.let {
                debugLog("TAG", "ZONE ADAPTER: " + it.size)
                runOnUiThread { adapter.setItems(it.toList()) } }
        }
    }

    private fun fetchRoles() {
        showLoading()
        ApiClient(this).fetchRoles { _, roles ->
            hideLoading()
            runOnUiThread { adapter.setItems(roles) }
        }
    }

    private fun setRows() {
        val items = when (selectType) {
            SelectType.Hardware -> {
                // For example, "3K" or "4K" gives seven entries starting with gate, "1A" and "2A"
                // give unit, demo and sample, and any other value gives the full list.
                when (hwVersion) {
                    "1A" -> listOf(
                        getString(R.string.unit),
                        getString(R.string.demo),
                        getString(R.string.sample)
                    )
                    "2A" -> listOf(
                        getString(R.string.unit),
                        getString(R.string.demo),
                        getString(R.string.sample)
                    )
                    "3K", "4K" -> listOf(
                        getString(R.string.gate),
                        getString(R.string.exitgate),
                        getString(R.string.door),
                        getString(R.string.sliding_door),
                        getString(R.string.elevator),
                        getString(R.string.sample),
                        getString(R.string.demo)
                    )
                    else -> listOf(
                        getString(R.string.unit),
                        getString(R.string.gate),
                        getString(R.string.exitgate),
                        getString(R.string.door),
                        getString(R.string.sliding_door),
                        getString(R.string.elevator),
                        getString(R.string.padlock),
                        getString(R.string.alarm),
                        getString(R.string.repeater),
                        getString(R.string.temperature),
                        getString(R.string.sample),
                        getString(R.string.demo)
                    )
                }
            }
            SelectType.Location -> {
                listOf(
                    getString(R.string.indoor),
                    getString(R.string.outdoor),
                    getString(R.string.indoor_climate_control),
                    getString(R.string.unknown)
                )
            }
            else -> listOf()
        }
        rows = items
        adapter.setItems(rows)
    }

    /**
     * Single select returns the chosen item
     * Multi select toggles zone checkmarks
     */
    override fun onItemClick(item: Any, position: Int?) {
        // The intent is built even in multi-select mode, but it is only delivered in single-select
        // mode (see the check below).
        val intent = Intent()
        intent.putExtra("selectType", selectType.name)
        when (selectType) {
            SelectType.Zone -> {
                val zone = item as? SEZone
                if (zone != null) {
                    if (multiSelect) {
                        // contains and remove rely on SEZone's equals, so tapping the same zone
                        // twice adds it and then removes it again.
                        if (selectedZones.contains(zone))
                            selectedZones.remove(zone)
                        else
                            selectedZones.add(zone)
                        if (position != null) {
                            // Only the tapped row is redrawn, so bindData can update its
                            // checkmark.
                            adapter.notifyItemChanged(position)
                        }
                    }
                    else {
                        intent.putExtra("selectedZoneUUID", zone.uuid)
                        intent.putExtra("selectedZoneName", zone.name)
                    }
                }
            }
            SelectType.Role -> {
                if (item is Role) {
                    // Role has to be Parcelable or Serializable for this putExtra overload.
                    intent.putExtra("selectedRole", item)
                }
            }
            SelectType.Hardware -> {
                if (item is String) {
                    // The shown label is turned into a server key, e.g. the R.string.sliding_door
                    // label becomes "slidingdoor".
                    intent.putExtra("selectedType", serverDeviceType(item))
                }
            }
            SelectType.Location -> {
                if (item is String) {
                    intent.putExtra("selectedLocation", item)
                }
            }
        }
        // In multi-select mode the activity stays open until doneTapped runs.
        if (!multiSelect) {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun doneTapped() {
        val intent = Intent()
        intent.putExtra("selectType", selectType.name)
        // The zones are copied into a new ArrayList, so the result holds a snapshot of the current
        // selection.
        intent.putParcelableArrayListExtra("selectedZones", ArrayList(selectedZones))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<Any>, item: Any, position: Int?) {
        holder.cell.showData(item)
        if (multiSelect) {
            // Rows that are not zones skip the accessory step entirely.
            val zone = item as? SEZone ?: return
            // Both states are set on every bind, so a recycled cell does not keep a previous row's
            // checkmark. A null position falls back to 0.
            if (selectedZones.contains(zone)) {
                (holder.cell as? TitleCell)?.setAccessoryType(AccessoryType.Check, IndexPath(0, position ?: 0))
            }
            else {
                (holder.cell as? TitleCell)?.setAccessoryType(AccessoryType.None, IndexPath(0, position ?: 0))
            }
        }
    }

    private fun showLoading() {
        // Creates a non-cancellable spinner and shows it. Each call makes a new HUD and replaces
        // dialog, and hideLoading dismisses whichever one dialog holds.
        dialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .setBackgroundColor(getMainColor(this))
            .show()
    }

    fun hideLoading() {
        // The dismissal is posted to the UI thread because this is called from the API callbacks.
        runOnUiThread { dialog?.dismiss() }
    }

    private fun serverDeviceType(fromString: String): String {
        // Matches against the strings of the current locale, so the input must be one of the
        // labels from setRows. Location labels and any unmatched text give "".
        return when(fromString) {
            getString(R.string.unit) -> "unit"
            getString(R.string.gate) -> "gate"
            getString(R.string.door) -> "door"
            getString(R.string.sliding_door) -> "slidingdoor"
            getString(R.string.elevator) -> "elevator"
            getString(R.string.padlock) -> "padlock"
            getString(R.string.alarm) -> "alarm"
            getString(R.string.repeater) -> "repeater"
            getString(R.string.sample) -> "sample"
            getString(R.string.demo) -> "demo"
            getString(R.string.temperature) -> "temperature"
            getString(R.string.exitgate) -> "exitgate"
            else -> ""
        }
    }
}
