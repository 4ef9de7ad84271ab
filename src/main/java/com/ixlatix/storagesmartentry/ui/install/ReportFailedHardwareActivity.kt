/*
 * A screen that lets the user pick one reason why a device failed and then report it to the
 * server. On create it reads the device from the intent and requests the list of reasons. The
 * reply is filtered by the device's hardware version, and then the section titles are built and a
 * sectioned adapter is attached on the UI thread. The adapter calls back into this activity for
 * counts, view types and binding, and every lookup is keyed on a section's title string. Tapping a
 * reason toggles the selection and redraws the list. Save posts a JSON body and, on success,
 * closes with RESULT_OK.
 */
package com.ixlatix.storagesmartentry.ui.install

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.extensions.alpha
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import com.ixlatix.storagesmartentry.models.FailedHardwareReason
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.BasicCell
import com.ixlatix.storagesmartentry.views.ButtonCell
import com.ixlatix.storagesmartentry.views.ButtonTappedDelegate
import com.ixlatix.storagesmartentry.views.FormCell
import org.json.JSONObject

class ReportFailedHardwareActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate,
    FormCell.FormCellDelegate, ButtonTappedDelegate {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    /**
     * Parcelable read from the "device" extra; while it is null, tapping save sends nothing.
     */
    private var deviceBeingReplaced: PersistedNokeDevice? = null
    /**
     * Reasons kept after filtering; empty until the fetch succeeds, so the reason section then has
     * no rows.
     */
    private var failureReasons = listOf<FailedHardwareReason>()
    /**
     * Section titles whose order gives the section index: 0 is the reason list, 1 is save. The
     * list is empty until setRows runs, so numberOfSections returns 0 until then.
     */
    private var sections: List<String> = listOf()
    private var selectedFailureReason: FailedHardwareReason? = null
    /**
     * Kept from bindData so requiredFieldDidChange can update the button's enabled state without
     * rebinding.
     */
    private var buttonCell: ButtonCell? = null
    private var hwType: String? = null
    private var dialog: KProgressHUD? = null
    /**
     * Last value passed to textDidChange.
     */
    private var otherReason: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_failed_hardware)

        setViews()

        getIntent()?.let { intent ->
            deviceBeingReplaced = intent.getParcelableExtra("device")
            // Fetched after the device is set because the filter reads the device's hardware
            // version.
            fetchReasons()
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    private fun setRows() {
        arrayOf(
            getString(R.string.failure_reason),
            getString(R.string.save)
        ).also {
            // Turns the array into the list type that the field holds.
            sections = it.map { it }
        }
    }


    /**
     * Runs only after reasons arrive, so the adapter never asks for rows before the data exists.
     */
    private fun setAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)
        recyclerView.adapter = adapter
    }

    private fun checkSaveEnabled(): Boolean {
        return selectedFailureReason != null
    }

    override fun numberOfSections(): Int {
        return sections.size
    }

    /**
     * Any section other than the reason list gets a button cell; FORM_CELL is never returned here.
     */
    override fun viewType(indexPath: IndexPath): Int {
        if (sections[indexPath.section] == getString(R.string.failure_reason)) {
            return BASIC_CELL
        }
        return BUTTON_CELL
    }

    /**
     * Example: with five matching reasons, section 0 has five rows and section 1 has one; an
     * unknown title has zero.
     */
    override fun numberOfRows(inSection: Int): Int {
        when (sections[inSection]) {
            getString(R.string.failure_reason) -> return failureReasons.size
            getString(R.string.save) -> return 1
        }
        return 0
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        when (viewType) {
            FORM_CELL -> {
                return FormCell(
                    layoutInflater.inflate(
                        R.layout.form_cell,
                        parent,
                        false
                    )
                )
            }
            BASIC_CELL -> {
                return BasicCell(
                    layoutInflater.inflate(
                        R.layout.basic_cell,
                        parent,
                        false
                    )
                )
            }
            else -> {
                // This branch covers BUTTON_CELL and any other view type.
                return ButtonCell(
                    layoutInflater.inflate(
                        R.layout.button_cell,
                        parent,
                        false
                    ),
                    getString(R.string.save),
                    getString(R.string.save)
                )
            }
        }
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        when (sections[indexPath.section]) {
            getString(R.string.failure_reason) -> {
                (holder as? BasicCell)?.apply {
                    // The row index maps straight into failureReasons, so the row count must match
                    // that list's size.
                    val row = failureReasons[indexPath.row]
                    this.textView.text = row.reason
                    this.textView.setTextColor(this@ReportFailedHardwareActivity.getColorHelper(R.color.nokeBlue))
                    // Equality with the stored selection decides which single row shows the check.
                    if (selectedFailureReason == row) {
                        setAccessoryType(AccessoryType.Check, indexPath)
                    } else {
                        setAccessoryType(AccessoryType.None, indexPath)
                    }
                }
            }

            getString(R.string.save) -> {
                (holder as? ButtonCell)?.apply {
                    // Rebinding replaces this reference with the cell currently shown.
                    buttonCell = this
                    // Save stays disabled until a reason is selected.
                    this.setEnabled(checkSaveEnabled())
                    this.setDelegate(this@ReportFailedHardwareActivity)
                }
            }
        }
    }

    override fun titleForHeader(inSection: Int): String? {
        // Only the reason section has a header; the save section returns null.
        return if (sections[inSection] == getString(R.string.failure_reason)) sections[inSection] else null
    }

    override fun itemTapped(indexPath: IndexPath) {
        if (sections[indexPath.section] == getString(R.string.failure_reason)) {
            failureReasons[indexPath.row].also {
                // Tapping the selected row clears it; tapping another row replaces the selection.
                selectedFailureReason = if (selectedFailureReason == it) {
                    null
                } else {
                    it
                }
            }
            // A full rebind refreshes every checkmark and the save button's enabled state
            // together.
            adapter.notifyDataSetChanged()
        }
    }

    override fun requiredFieldDidChange() {
        buttonCell?.setEnabled(checkSaveEnabled())
    }

    override fun textDidChange(key: String, value: String?) {
        otherReason = value
    }

    override fun buttonTapped() {
        // api
        deviceBeingReplaced?.let {
            // Body fields come from the stored device except reasonUUID, which comes from the
            // selection.
            val data = JSONObject().apply {
                put("mac", it.mac)
                put("hwType", hwType)
                put("fwVersion", it.fwVersionString)
                put("wpVersion", it.wpVersion)
                // The !! depends on save being disabled while no reason is selected.
                put("reasonUUID", selectedFailureReason!!.uuid)
                // The enum name is lowercased and its spaces are removed, so "Foo Bar" becomes
                // "foobar".
                put("lockType", it.hwType.name.lowercase().replace(" ", ""))
            }

            reportFailedHardware(data)
        }
    }

    private fun showLoading() {
        // Wrapped in runOnUiThread so it can be called from any thread.
        runOnUiThread {
            dialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .setBackgroundColor(getMainColor(this))
                .show()
        }
    }

    private fun hideLoading() {
        // Called from the API callback, so dismissal is posted to the UI thread.
        runOnUiThread {
            dialog?.dismiss()
        }
    }

    private fun reportFailedHardware(body: JSONObject) {
        showLoading()
        // On error a dialog is shown and the screen stays open for a retry; on success the result
        // is set before finish.
        ApiClient(this).reportFailedHardware(body) { error ->
            hideLoading()
            if (error != null) {
                this.errorDialog(error)
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun fetchReasons() {
        ApiClient(this).getFailedHardwareReasons { error, reasons ->
            if (error != null) {
                // A failed fetch leaves sections empty and no adapter attached, so the list stays
                // blank.
                this.errorDialog(error)
            } else {
                Log.d("FAILUREREASONS", "REASONS: $reasons")
                // Without a device the version string is empty.
                val currentHwVersion = deviceBeingReplaced?.hwVersionString ?: ""
                Log.d("FAILUREREASONS", "CURRENT HW VERSION $currentHwVersion")
                Log.d("FAILUREREASONS", "CURRENT HW VERSION ALPHA ${currentHwVersion.alpha()}")

                // Keeps reasons whose hwType contains the version's alpha() form.
                failureReasons = reasons.filter {
                    it.hwType.contains(currentHwVersion.alpha())
                }

                // The list views are built on the main thread because this callback may arrive on
                // another thread.
                runOnUiThread {
                    setRows()
                    setAdapter()
                }
            }
        }

    }

    /**
     * View-type ids passed between viewType and viewHolder; they only need to be distinct.
     */
    companion object {
        private const val BASIC_CELL = 3
        private const val FORM_CELL = 2
        private const val BUTTON_CELL = 4
    }
}
