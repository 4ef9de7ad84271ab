/*
 * Lets the user pick activity-log filters (event types, users, units and entries) and sends the
 * choices back to the screen that opened it. Earlier choices arrive as intent extras under the
 * same keys that doneTapped and clearTapped write back, so a caller can pass the result straight
 * back in. The list has four sections, each found by its localized title string. Tapping a type
 * row toggles it in place, while the other sections open a picker whose "uuids" result replaces
 * that whole selection in onActivityResult. Both buttons finish with RESULT_OK, and Clear empties
 * everything first.
 */
package com.ixlatix.storagesmartentry.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.ui.units.SelectUnitsActivity
import com.ixlatix.storagesmartentry.ui.users.SelectUsersActivity
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.BasicCell

class ActivityFiltersActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    companion object {

        /**
         * Request codes passed to startActivityForResult by selectUsers and selectUnits, then
         * matched in onActivityResult to decide which selection the returned "uuids" replace.
         */
        const val SELECT_USERS = 401
        const val SELECT_UNITS = 402
        const val SELECT_ENTRIES = 403
        const val ACTIVITY_FILTERS = 404

    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    /**
     * Holds the localized section titles, in the order they are shown; numberOfRows, bindData and
     * itemTapped find a section by comparing its title with getString results.
     */
    private var sections: List<String> = emptyList()
    /**
     * Filter types listed only in the activity type section; a row index in that section is an
     * index into this list.
     */
    private var rows: List<FilterType> = emptyList()
    /**
     * Mutable because itemTapped toggles entries in place and clearTapped clears it; the other
     * selections are replaced whole.
     */
    private var selectedTypes: MutableList<FilterType> = mutableListOf()
    private var selectedUserUUIDs: List<String> = emptyList()
    private var selectedUnitUUIDs: List<String> = emptyList()
    private var selectedEntryUUIDs: List<String> = emptyList()
    private lateinit var doneButton: TextView
    private lateinit var clearButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filters)

        intent?.let {
            val objectToBeChecked = it.extras?.get("selectedTypes")
            // A missing extra, or one that is not an ArrayList, becomes an empty selection.
            // toMutableList makes a new list, so later toggles do not change the list held in the
            // intent.
            val types = (objectToBeChecked as? ArrayList<FilterType>) ?: emptyList()

            selectedTypes = types.toMutableList()

            selectedUserUUIDs =
                    it.getStringArrayListExtra("selectedUserUUIDs") ?: emptyList()
            selectedUnitUUIDs =
                    it.getStringArrayListExtra("selectedUnitUUIDs") ?: emptyList()
            selectedEntryUUIDs =
                    it.getStringArrayListExtra("selectedEntryUUIDs") ?: emptyList()
        }

        // setViews must run before setAdapter, which assigns to recyclerView. setRows fills
        // sections and rows before the adapter is attached and starts asking for counts.
        setViews()
        setRows()
        setAdapter()
        setListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than RESULT_OK, such as a cancelled picker, leaves every selection
        // unchanged. A null "uuids" extra is ignored too, but an empty list does clear that
        // selection.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    SELECT_USERS -> {
                        val uuids = data?.getStringArrayListExtra("uuids")
                        if (uuids != null) {
                            selectedUserUUIDs = uuids.toList()
                            // Rebinds every row so the summary row shows the new count.
                            adapter.notifyDataSetChanged()
                        }
                    }
                    SELECT_UNITS -> {
                        val uuids = data?.getStringArrayListExtra("uuids")
                        if (uuids != null) {
                            selectedUnitUUIDs = uuids.toList()
                            adapter.notifyDataSetChanged()
                        }
                    }
                    SELECT_ENTRIES -> {
                        val uuids = data?.getStringArrayListExtra("uuids")
                        if (uuids != null) {
                            selectedEntryUUIDs = uuids.toList()
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        doneButton = findViewById(R.id.done_button)
        clearButton = findViewById(R.id.clear_button)
    }

    private fun setListeners() {
        doneButton.setOnClickListener {
            doneTapped()
        }
        clearButton.setOnClickListener {
            clearTapped()
        }
    }

    private fun setRows() {
        // This list sets the order on screen: entries, units, users, then activity type.
        sections = listOf<String>(
            getString(R.string.entries),
            getString(R.string.units),
            getString(R.string.users),
            getString(R.string.activity_type),
        )

        // Support users get twelve filter types and everyone else gets the four lock and unlock
        // types.
        val typeRows = if (PermissionHelper(this).isSupportUser()) {
            mutableListOf(
                FilterType.Unlock,
                FilterType.Lock,
                FilterType.InvalidAccessCode,
                FilterType.FailedUnlock,
                FilterType.UnitUpdates,
                FilterType.Temperature,
                FilterType.Alarm,
                FilterType.Shares,
                FilterType.Account,
                FilterType.Auction,
                FilterType.DataExport,
                FilterType.Motion
            )
        } else {
            mutableListOf(
                FilterType.Unlock,
                FilterType.Lock,
                FilterType.InvalidAccessCode,
                FilterType.FailedUnlock
            )
        }

        // Notes goes last, and only for non-client users who have the ViewNotes permission. For
        // example, a non-support user with that permission sees five type rows.
        if (!PermissionHelper(this).isClient() && PermissionHelper(this).has(
                PermissionHelper.Permission.ViewNotes)) {
            typeRows.add(FilterType.Notes)
        }

        rows = typeRows
    }

    private fun setAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The activity supplies the adapter's sections, rows and cells; setDelegate also sends row
        // taps to itemTapped.
        adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)
        recyclerView.adapter = adapter
    }

    override fun numberOfSections(): Int {
        return sections.count()
    }

    /**
     * Only the activity type section has one row per filter type; each other section has a single
     * summary row. A non-support user without Notes therefore gets 1, 1, 1 and 4 rows.
     */
    override fun numberOfRows(inSection: Int): Int {
        return if (sections[inSection] == getString(R.string.activity_type)) {
            rows.count()
        } else {
            1
        }
    }

    override fun titleForHeader(inSection: Int): String? {
        return sections[inSection]
    }

    /**
     * Every row uses the same basic cell whatever viewType is, so bindData only has to check for
     * BasicCell.
     */
    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.basic_cell, parent, false)
        return BasicCell(view)
    }

    /**
     * Type rows get their display name and a check mark if selected. Summary rows show the count
     * with a singular or plural label: no users gives the "none" string, one gives "1" plus the
     * user string, and three give "3" plus the users string.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        if (holder is BasicCell) {
            when (sections[indexPath.section]) {
                getString(R.string.activity_type) -> {
                    val type = rows[indexPath.row]
                    holder.textView.text = type.displayValue(this)

                    if (selectedTypes.contains(type)) {
                        holder.setAccessoryType(AccessoryType.Check, indexPath)
                    } else {
                        holder.setAccessoryType(AccessoryType.None, indexPath)
                    }
                }
                getString(R.string.users) -> {
                    // The users section title string doubles as the plural label here; the units
                    // and entries rows do the same.
                    val usersString = if (selectedUserUUIDs.count() == 1) getString(R.string.user) else getString(R.string.users)

                    if (selectedUserUUIDs.isEmpty()) {
                        holder.textView.text = getString(R.string.none)
                    } else {
                        holder.textView.text =
                                "${selectedUserUUIDs.count()} $usersString"
                    }
                }
                getString(R.string.units) -> {
                    val unitsString = if (selectedUnitUUIDs.count() == 1) getString(R.string.unit) else getString(R.string.units)

                    if (selectedUnitUUIDs.isEmpty()) {
                        holder.textView.text = getString(R.string.none)
                    } else {
                        holder.textView.text =
                                "${selectedUnitUUIDs.count()} $unitsString"
                    }
                }
                getString(R.string.entries) -> {
                    val entriesString = if (selectedEntryUUIDs.count() == 1) getString(R.string.entry) else getString(R.string.entries)

                    if (selectedEntryUUIDs.isEmpty()) {
                        holder.textView.text = getString(R.string.none)
                    } else {
                        holder.textView.text =
                                "${selectedEntryUUIDs.count()} $entriesString"
                    }
                }
            }
        }
    }

    /**
     * A type tap toggles that type and redraws the list. Tapping the entries or units section
     * opens the same unit picker with a different mode, and tapping users opens the user picker.
     */
    override fun itemTapped(indexPath: IndexPath) {
        debugLog("SELECTUSERS", sections[indexPath.section])
        when (sections[indexPath.section]) {
            getString(R.string.activity_type) -> {
                val type = rows[indexPath.row]
                if (selectedTypes.contains(type)) {
                    selectedTypes.remove(type)
                } else {
                    selectedTypes.add(type)
                }
                adapter.notifyDataSetChanged()
            }
            getString(R.string.entries) -> {
                selectUnits("entries")
            }
            getString(R.string.units) -> {
                selectUnits("units")
            }
            getString(R.string.users) -> {
                selectUsers()
            }
        }
    }

    private fun selectUsers() {
        val intent = Intent(this, SelectUsersActivity::class.java)
        startActivityForResult(intent, SELECT_USERS)
    }

    /**
     * The "type" extra sets the picker's mode, and the matching request code makes its result
     * update the right field. Any other string builds the intent but starts nothing.
     */
    private fun selectUnits(type: String) {
        val intent = Intent(this, SelectUnitsActivity::class.java)
        intent.putExtra("type", type)

        when (type) {
            "units" -> {
                startActivityForResult(intent, SELECT_UNITS)
            }
            "entries" -> {
                startActivityForResult(intent, SELECT_ENTRIES)
            }
        }
    }

    /**
     * Each list is wrapped in an ArrayList so it travels as a Serializable extra under the keys
     * onCreate reads.
     */
    private fun doneTapped() {
        val resultIntent = Intent()
        resultIntent.putExtra("selectedTypes", ArrayList(selectedTypes))
        resultIntent.putExtra("selectedUserUUIDs", ArrayList(selectedUserUUIDs))
        resultIntent.putExtra("selectedEntryUUIDs", ArrayList(selectedEntryUUIDs))
        resultIntent.putExtra("selectedUnitUUIDs", ArrayList(selectedUnitUUIDs))
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Clearing empties all four selections and finishes at once with RESULT_OK, so the caller
     * receives empty filters rather than the old ones.
     */
    private fun clearTapped() {
        selectedTypes.clear()
        selectedUserUUIDs = emptyList()
        selectedUnitUUIDs = emptyList()
        selectedEntryUUIDs = emptyList()
        adapter.notifyDataSetChanged()

        val resultIntent = Intent()
        resultIntent.putExtra("selectedTypes", ArrayList(selectedTypes))
        resultIntent.putExtra("selectedUserUUIDs", ArrayList(selectedUserUUIDs))
        resultIntent.putExtra("selectedEntryUUIDs", ArrayList(selectedEntryUUIDs))
        resultIntent.putExtra("selectedUnitUUIDs", ArrayList(selectedUnitUUIDs))
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
