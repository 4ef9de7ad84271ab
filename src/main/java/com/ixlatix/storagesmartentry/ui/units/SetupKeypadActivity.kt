/*
 * Collects the details of a newly found keypad in a one-section form list and submits them to
 * create it. onCreate takes the serial, MAC and hardware version from the intent and stores them,
 * with defaults, in keypadData. Every edit path then writes to that JSON object: text fields
 * through textDidChange, the exit switch through switchValueChanged, and picker rows through
 * onActivityResult when SelectItemActivity returns. The list is built only after SiteHelper
 * delivers the selected site, and the row names in rows decide each cell's view type and content.
 * Save stays disabled until a keypad name is present; then createKeypad sends keypadData and the
 * screen either returns the new uuid or opens MainActivity.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.extensions.getOptionalBoolean
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.FormItem
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.views.ButtonCell
import com.ixlatix.storagesmartentry.views.ButtonTappedDelegate
import com.ixlatix.storagesmartentry.views.FormCell
import com.ixlatix.storagesmartentry.views.SetupUnitHeaderCell
import com.ixlatix.storagesmartentry.views.SwitchCell
import org.json.JSONObject

class SetupKeypadActivity : AppCompatActivity(), AdapterDataSource, SwitchCell.SwitchCellDelegate, ButtonTappedDelegate, FormCell.FormCellDelegate {

    /**
     * Read only by the header cell, which shows this site's name.
     */
    private var currentSite: SESite? = null
    /**
     * Holds the most recent progress HUD so hideLoading can dismiss it.
     */
    private var dialog: KProgressHUD? = null

    /**
     * When the intent's setResult extra is true, saving returns the new keypad's uuid to the
     * caller and finishes. Otherwise it opens MainActivity and finishes.
     */
    private var setResult = false

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter

    /**
     * Display name of the chosen zone, kept apart from the zone uuid stored in keypadData. While
     * null, the zone row shows the default_zone string.
     */
    private var zoneName: String? = null

    /**
     * Request body for createKeypad. Its keys match the row names so formItem and the delegates
     * can read and write by row key.
     */
    private var keypadData = JSONObject()

    /**
     * Kept from bindData so requiredFieldDidChange can toggle Save without rebinding the list.
     */
    private var buttonCell: ButtonCell? = null

    /**
     * Row order of the single section. Each name picks the cell type in viewType and the content
     * in bindData, so adding a row means handling its name in both.
     */
    private var rows = listOf("header", "keypadMac", "keypadName", "type", "installLocation", "zoneUUID", "isExit", "comments", "save")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_keypad)

        // With Android's org.json, put with a null value removes the key, so a missing serial, mac
        // or hwVersion extra leaves that key out rather than storing null.
        intent?.let {
            setResult = it.getBooleanExtra("setResult", false)

            keypadData.put("serial", it.getStringExtra("serial"))
            keypadData.put("keypadMac", it.getStringExtra("mac"))
            keypadData.put("installLocation", "unknown")
            keypadData.put("type", "gate")
            keypadData.put("accessType", "site")
            keypadData.put("hwVersion", it.getStringExtra("hwVersion"))
            keypadData.put("isExit", false)
        }

        // The recycler view and adapter are created only inside this callback, so the header can
        // show the site name from its first bind.
        SiteHelper.selectedSite(this@SetupKeypadActivity, false) {
            currentSite = it
            setViews()
            setAdapter()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results from the picker launched by selectItem are handled; a cancel or a missing
        // intent leaves keypadData unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_TYPE && data != null) {

            val selectType = data.getStringExtra("selectType")
            if (selectType == SelectType.Zone.name) {
                zoneName = data.getStringExtra("selectedZoneName")
                keypadData.put("zoneUUID", data.getStringExtra("selectedZoneUUID"))
            }
            else if (selectType == SelectType.Location.name) {
                val location = data.getStringExtra("selectedLocation")
                // The picker returns the localized label, which is turned back into a server key.
                // For example, the text of R.string.outdoor is stored as "outdoor". A label that
                // matches none of the four gives null, and the key is removed.
                keypadData.put("installLocation", locationServerKey(location))
            }
            else if (selectType == SelectType.Hardware.name) {
                keypadData.put("type", data.getStringExtra("selectedType"))
            }

            // Rebinding every row lets formItem reread keypadData and zoneName, so the picker rows
            // show the new choice.
            adapter.notifyDataSetChanged()

        }
    }

    private fun setViews() {
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
    }

    private fun setAdapter() {
        adapter = SectionedAdapter(this@SetupKeypadActivity, this@SetupKeypadActivity)

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@SetupKeypadActivity)
            adapter = this@SetupKeypadActivity.adapter
        }
    }

    private fun isSaveEnabled(): Boolean {
        // Only the name is checked. The MAC is shown but not editable, and the other fields either
        // start with defaults or are optional.
        return keypadData.getOptionalString("keypadName") != null
    }

    /**
     * Builds the form content for one row name from the current keypadData. It returns null for
     * rows not drawn as a FormCell, and bindData then leaves that cell unset.
     */
    private fun formItem(row: String): FormItem? {
        return when (row) {
            "keypadName" -> {
                FormItem(
                    key = row,
                    title = getString(R.string.name),
                    value = keypadData.getOptionalString(row),
                    placeholder = getString(R.string.name),
                    keyboardType = InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                    required = true,
                    showChevron = true
                )
            }
            "keypadMac" -> {
                FormItem(
                    key = row,
                    title = getString(R.string.mac),
                    value = keypadData.getOptionalString(row),
                    showChevron = false,
                    isEnabled = false
                )
            }
            "comments" -> {
                FormItem(
                    key = row,
                    title = getString(R.string.comments),
                    value = keypadData.getOptionalString(row),
                    showChevron = false,
                    focusView = true
                )
            }
            "type" -> {
                FormItem(
                    key = row,
                    title = getString(R.string.device_type),
                    value = localizedDeviceType(keypadData.getOptionalString(row)),
                    showChevron = false
                )
            }
            "installLocation" -> {
                FormItem(
                    key = row,
                    title = getString(R.string.location),
                    value = localizedLocation(keypadData.getOptionalString(row)),
                    showChevron = false
                )
            }
            "zoneUUID" -> {
                // The row's key is zoneUUID, but it shows the zone's name, since the uuid itself
                // is not readable text.
                FormItem(
                    key = row,
                    title = getString(R.string.zone),
                    value = zoneName ?: getString(R.string.default_zone),
                    showChevron = false
                )
            }
            else -> {
                null
            }
        }
    }

    /**
     * Inverse of localizedLocation. It compares against the current locale's strings, so both must
     * cover the same four locations.
     */
    private fun locationServerKey(location: String?): String? {
        return when (location) {
            getString(R.string.indoor) -> {
                "indoor"
            }
            getString(R.string.outdoor) -> {
                "outdoor"
            }
            getString(R.string.indoor_climate_control) -> {
                "indoor_climate_control"
            }
            getString(R.string.unknown) -> {
                "unknown"
            }
            else -> null
        }
    }

    /**
     * Maps a server device type to its localized label, for example "slidingdoor" to
     * R.string.sliding_door. Any other value gives null.
     */
    private fun localizedDeviceType(deviceType: String?): String? {
        return when (deviceType) {
            "gate" -> {
                getString(R.string.gate)
            }
            "door" -> {
                getString(R.string.door)
            }
            "unit" -> {
                getString(R.string.unit)
            }
            "padlock" -> {
                getString(R.string.padlock)
            }
            "exitgate" -> {
                getString(R.string.exitgate)
            }
            "slidingdoor" -> {
                getString(R.string.sliding_door)
            }
            "temperature" -> {
                getString(R.string.temperature)
            }
            "alarm" -> {
                getString(R.string.alarm)
            }
            "elevator" -> {
                getString(R.string.elevator)
            }
            "repeater" -> {
                getString(R.string.repeater)
            }
            "demo" -> {
                getString(R.string.demo)
            }
            "sample" -> {
                getString(R.string.sample)
            }
            else -> null
        }
    }

    private fun localizedLocation(location: String?): String? {
        return when (location) {
            "indoor" -> {
                getString(R.string.indoor)
            }
            "indoor_climate_control" -> {
                getString(R.string.indoor_climate_control)
            }
            "outdoor" -> {
                getString(R.string.outdoor)
            }
            "unknown" -> {
                getString(R.string.unknown)
            }
            else -> null
        }
    }

    private fun selectItem(selectType: SelectType) {
        // The answer comes back to onActivityResult under SELECT_TYPE, and the enum name sent here
        // is read back from the result's selectType extra to pick which field to update.
        startActivityForResult(
            Intent(this, SelectItemActivity::class.java).apply {
                putExtra("selectType", selectType.name)
                putExtra("hwVersion", "4K")
            }
            , SELECT_TYPE)
    }

    override fun viewType(indexPath: IndexPath): Int {
        // Maps row names to the companion's view-type ids. For example, "isExit" at index 6 gives
        // SWITCH_CELL, and any unlisted name falls back to FORM_CELL.
        return when(rows[indexPath.row]) {
            "header" -> HEADER_CELL
            "isExit" -> SWITCH_CELL
            "save" -> BUTTON_CELL
            else -> FORM_CELL
        }
    }

    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        // One section of nine rows, so every index passed to viewType and bindData falls inside
        // rows.
        return rows.count()
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_CELL -> {
                SetupUnitHeaderCell(layoutInflater.inflate(R.layout.setup_unit_header_cell, parent, false))
            }
            SWITCH_CELL -> {
                SwitchCell(layoutInflater.inflate(R.layout.switch_cell, parent, false))
            }
            FORM_CELL -> {
                FormCell(layoutInflater.inflate(R.layout.form_cell, parent, false))
            }
            BUTTON_CELL -> {
                ButtonCell(layoutInflater.inflate(R.layout.button_cell, parent, false), title = getString(R.string.save), accessibility = getString((R.string.save)))
            }
            else -> {
                // Unknown view types still get a form cell, so viewHolder always returns a holder.
                FormCell(layoutInflater.inflate(R.layout.form_cell, parent, false))
            }
        }
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? SetupUnitHeaderCell)?.let {
            it.siteNameTextView.text = currentSite?.name
        }

        (holder as? SwitchCell)?.let {
            // The exit flag starts false in onCreate. The false fallback covers a missing key.
            it.setup(keypadData.getOptionalBoolean("isExit") ?: false)
            it.textView.text = getString(R.string.is_exit)
            it.setDelegate(this, "isExit")
        }

        (holder as? ButtonCell)?.let {
            // Each bind of the Save row replaces the kept reference and resyncs its enabled state
            // with the current name.
            buttonCell = it
            it.setEnabled(isSaveEnabled())
            it.setDelegate(this)
        }

        (holder as? FormCell)?.let {

            formItem(rows[indexPath.row])?.let { item ->
                it.setup(item)
                it.setDelegate(this)

                // Picker rows open a selection screen instead of taking typed input
                when (rows[indexPath.row]) {
                    "type" -> {
                        it.editText.isFocusable = false
                        it.editText.setOnClickListener { selectItem(SelectType.Hardware) }
                    }
                    "installLocation" -> {
                        it.editText.isFocusable = false
                        it.editText.setOnClickListener { selectItem(SelectType.Location) }
                    }
                    "zoneUUID" -> {
                        it.editText.isFocusable = false
                        it.editText.setOnClickListener { selectItem(SelectType.Zone) }
                    }
                }
            }
        }
    }

    override fun switchValueChanged(key: String, value: Boolean, index: IndexPath?) {
        // The switch's key is "isExit", set in bindData, so the flag is stored under the same key
        // the request body uses.
        keypadData.put(key, value)
    }

    override fun buttonTapped() {
        saveKeypad()
    }

    override fun requiredFieldDidChange() {
        // Re-evaluates Save whenever a required field changes, so it turns on once a name is typed
        // and off if the name is cleared.
        buttonCell?.setEnabled(isSaveEnabled())
    }

    override fun textDidChange(key: String, value: String?) {
        // A null value removes the key from keypadData, which disables Save again when the name is
        // cleared.
        keypadData.put(key, value)
    }

    private fun saveKeypad() {
        showLoading()

        // On failure, loading is hidden and an error dialog is shown. On success, accessUUID is
        // the value handed back to the caller.
        ApiClient(this).createKeypad(keypadData) { accessUUID, error ->

            if (error != null) {
                hideLoading()
                this.errorDialog(error)
            } else {

                // Loading is hidden and the screen navigates or finishes on the UI thread, as view
                // and activity calls need.
                runOnUiThread {
                    hideLoading()

                    // Without parentheses this reads the Boolean property. The call with arguments
                    // below is Activity.setResult.
                    if (this.setResult) {
                        val returnIntent = Intent()
                        returnIntent.putExtra("uuid", accessUUID)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    } else {
                        val mainIntent = Intent(this, MainActivity::class.java)
                        mainIntent.addFlags(0)
                        startActivity(mainIntent)
                        finish()
                    }

                }
            }
        }
    }

    fun showLoading() {
        // The HUD cannot be cancelled, so the user cannot dismiss it while the save is in flight.
        // Each call creates a new HUD and replaces the stored reference.
        dialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.nokeBlue))
            .show()
    }

    fun hideLoading() {
        // Does nothing if showLoading was never called.
        dialog?.dismiss()
    }

    companion object {
        /**
         * Request code that onActivityResult matches. The four view-type ids that follow must stay
         * distinct, since viewHolder switches on them.
         */
        const val SELECT_TYPE = 10
        const val SWITCH_CELL = 4
        const val BUTTON_CELL = 3
        const val FORM_CELL = 2
        const val HEADER_CELL = 1
    }
}
