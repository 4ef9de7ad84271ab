/*
 * Shows one install checklist as a single-section list: a unit count and an editable notes row for
 * both the complete and the incomplete units, plus a button to complete the checklist while its
 * status is Incomplete. The activity is both data source and delegate for SectionedAdapter, and it
 * tells rows apart by comparing each row's title with the string resources. Every edit, whether
 * units picked in SelectUnitsActivity, saved notes or the button, starts from the full JSON built
 * by checklistJson, changes one part and sends it through updateChecklist. The matching checklist
 * from the reply replaces the current one and setRows redraws the list. Pull-to-refresh reads all
 * checklists and keeps the one with the same id.
 */
package com.ixlatix.storagesmartentry.ui.install

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getOptionalJsonArray
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.InstallChecklist
import com.ixlatix.storagesmartentry.models.InstallChecklistStatus
import com.ixlatix.storagesmartentry.ui.units.SelectUnitsActivity
import com.ixlatix.storagesmartentry.views.ButtonCell
import com.ixlatix.storagesmartentry.views.ButtonTappedDelegate
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.DetailCellDelegate
import com.ixlatix.storagesmartentry.views.NextCell
import org.json.JSONArray
import org.json.JSONObject

class InstallChecklistDetailActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate,
    DetailCellDelegate, ButtonTappedDelegate {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    lateinit var swipeContainer: SwipeRefreshLayout
    /**
     * Null until onCreate reads it from saved state or the intent; while it is null, unit picking,
     * updates and refreshes do nothing.
     */
    var checklist: InstallChecklist? = null
    /**
     * Says which unit list the picker result fills; it starts as Complete and is changed only by
     * itemTapped.
     */
    private var currentSelectType = InstallChecklistStatus.Complete
    /**
     * Row titles in display order; the titles also act as row keys, so viewType, bindData and
     * itemTapped all match against the same string resources.
     */
    private var rows = listOf<String>()

    companion object {
        // View type codes for SectionedAdapter; any row that is neither a units row nor a notes
        // row gets BUTTON_CELL.
        private const val DETAIL_CELL = 1
        private const val BASIC_CELL = 2
        private const val BUTTON_CELL = 3
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the result API requires.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    val uuids = data.getStringArrayListExtra("uuids")
                    if (uuids != null) {
                        val intUuids = mutableListOf<Int>()
                        uuids.forEach {
                            // Non-numeric ids and "0" are dropped, so ["12", "x", "0"] becomes
                            // [12].
                            val intUuid = it.toIntOrNull() ?: 0
                            if (intUuid != 0) {
                                intUuids.add(intUuid)
                            }
                        }

                        // a unit can only be in one lists
                        val checklistJson = checklistJson()
                        // The picked ids replace the target list rather than being added to it,
                        // and each new entry carries only its id.
                        val newUnits = JSONArray()
                        intUuids.forEach { unitID ->
                            val unit = JSONObject()
                            unit.put("id", unitID)
                            newUnits.put(unit)
                        }

                        // currentSelectType was set in itemTapped before launching (and kept across
                        // recreation), so it says which list this selection belongs to.
                        when (currentSelectType) {
                            // After filling the complete list, the same ids are removed from the
                            // incomplete list. For example, incomplete [5, 12] with pick [12]
                            // gives complete [12] and incomplete [5].
                            InstallChecklistStatus.Complete -> {
                                checklistJson.put("completeUnits", newUnits)
                                val incompleteJsonUnits =
                                    checklistJson.getOptionalJsonArray("incompleteUnits")
                                if (incompleteJsonUnits != null) {
                                    // Rebuilt rather than edited in place, keeping only entries
                                    // whose id was not picked.
                                    var updatedJsonUnits = JSONArray()
                                    for (i in 0 until incompleteJsonUnits.length()) {
                                        val unit = incompleteJsonUnits.getJSONObject(i)
                                        val id = unit.getInt("id")
                                        if (!intUuids.contains(id)) {
                                            updatedJsonUnits.put(unit)
                                        }
                                    }
                                    checklistJson.put("incompleteUnits", updatedJsonUnits)
                                }
                            }

                            // Mirror of the Complete branch: the incomplete list is filled and the
                            // picked ids are removed from the complete list.
                            InstallChecklistStatus.Incomplete -> {
                                checklistJson.put("incompleteUnits", newUnits)
                                val completeJsonUnits =
                                    checklistJson.getOptionalJsonArray("completeUnits")
                                if (completeJsonUnits != null) {
                                    var updatedJsonUnits = JSONArray()
                                    for (i in 0 until completeJsonUnits.length()) {
                                        val unit = completeJsonUnits.getJSONObject(i)
                                        val id = unit.getInt("id")
                                        if (!intUuids.contains(id)) {
                                            updatedJsonUnits.put(unit)
                                        }
                                    }
                                    checklistJson.put("completeUnits", updatedJsonUnits)
                                }
                            }

                            else -> {}
                        }

                        updateChecklist(checklistJson)
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_install_checklist_detail)

        // Views must be found before the listener and adapter use these lateinit fields, and the
        // adapter must exist before setRows calls notifyDataSetChanged.
        setViews()
        setListeners()
        setAdapter()

        // A recreated screen takes back the list being picked and the checklist as last answered.
        savedInstanceState?.getString("currentSelectType")?.let { currentSelectType = InstallChecklistStatus.valueOf(it) }
        // setRows runs only here at start-up; if no checklist is found, rows stays empty and the
        // list shows nothing.
        if (intent != null) {
            checklist = savedInstanceState?.getParcelable("checklist") ?: intent.getParcelableExtra("checklist")
            setRows()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored by enum name and read back with valueOf in onCreate, so the two must keep using
        // the same key and form.
        outState.putString("currentSelectType", currentSelectType.name)
        outState.putParcelable("checklist", checklist)
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        swipeContainer = findViewById(R.id.swipe_container)
    }

    /**
     * The complete-checklist button row is added only while the status is Incomplete; with a null
     * checklist, rows and the adapter are left untouched.
     */
    fun setRows() {
        checklist?.let {
            rows = if (it.completeStatus != InstallChecklistStatus.Incomplete) {
                listOf(
                    getString(R.string.complete_units),
                    getString(R.string.complete_unit_notes),
                    getString(R.string.incomplete_units),
                    getString(R.string.incomplete_unit_notes)
                )
            } else {
                listOf(
                    getString(R.string.complete_units),
                    getString(R.string.complete_unit_notes),
                    getString(R.string.incomplete_units),
                    getString(R.string.incomplete_unit_notes),
                    getString(R.string.complete)
                )
            }
            // A full reload is used because the row count can drop from five to four once the
            // checklist is completed.
            adapter.notifyDataSetChanged()
        }
    }


    private fun setAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SectionedAdapter(this, this)
        adapter.delegate = this
        recyclerView.adapter = adapter
    }

    private fun setListeners() {
        // fetchChecklists calls the completion before checking for an error, so the spinner is
        // cleared on both success and error.
        swipeContainer.setOnRefreshListener {
            fetchChecklists {
                runOnUiThread {
                    swipeContainer.isRefreshing = false
                }
            }
        }
    }

    /**
     * True only with at least one complete unit and no incomplete units: 3 complete and 0
     * incomplete gives true, while 3 and 1 gives false.
     */
    private fun canMarkAsComplete(): Boolean {
        checklist?.let {
            return it.completeUnits.isNotEmpty() && it.incompleteUnits.isEmpty()
        } ?: return false
    }

    /**
     * Builds the whole update body from the current checklist with status "incomplete";
     * buttonTapped overwrites it, so every other edit sends "incomplete". With a null checklist
     * the object is empty.
     */
    private fun checklistJson(): JSONObject {
        val json = JSONObject()
        checklist?.let {
            json.put("id", it.id)
            json.put("completeNotes", it.completeNotes)
            json.put("incompleteNotes", it.incompleteNotes)
            json.put("completeStatus", "incomplete")
            json.put("completeUnits", it.completeUnitsJson())
            json.put("incompleteUnits", it.incompleteUnitsJson())
        }
        return json
    }

    /**
     * The adapter sees one section, so only indexPath.row is used below.
     */
    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        return rows.size
    }

    override fun viewType(indexPath: IndexPath): Int {
        rows[indexPath.row].let {
            // Units rows become BASIC_CELL and notes rows become DETAIL_CELL; any other title,
            // which is only the complete row, becomes BUTTON_CELL.
            return if (it == getString(R.string.complete_units) || it == getString(R.string.incomplete_units)) {
                BASIC_CELL
            } else if (it == getString(R.string.complete_unit_notes) || it == getString(R.string.incomplete_unit_notes)) {
                DETAIL_CELL
            } else {
                BUTTON_CELL
            }
        }
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): ViewHolder {
        return when (viewType) {
            DETAIL_CELL -> {
                val view = layoutInflater.inflate(R.layout.detail_cell, parent, false)
                DetailCell(view)
            }

            BASIC_CELL -> {
                val view = layoutInflater.inflate(R.layout.next_cell, parent, false)
                NextCell(view)
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.button_cell, parent, false)
                // The same complete_checklist string is passed for both ButtonCell text arguments.
                ButtonCell(view, getString(R.string.complete_checklist), getString(R.string.complete_checklist))
            }
        }
    }

    override fun bindData(holder: ViewHolder, indexPath: IndexPath) {
        rows[indexPath.row].let {
            if (it == getString(R.string.complete_units) || it == getString(R.string.incomplete_units)) {
                if (holder is NextCell) {
                    var count = 0
                    if (it == getString(R.string.complete_units)) {
                        count = checklist?.completeUnits?.size ?: 0
                    } else {
                        count = checklist?.incompleteUnits?.size ?: 0
                    }
                    // Shown as "<title>: <count>", with 0 when the checklist or the list is
                    // missing.
                    holder.textView.text = "$it: $count"
                }
            } else if (it == getString(R.string.complete_unit_notes) || it == getString(R.string.incomplete_unit_notes)) {
                if (holder is DetailCell) {
                    // Notes stay editable unless the checklist is Complete; a null checklist also
                    // counts as editable.
                    val isEditable = checklist?.completeStatus != InstallChecklistStatus.Complete
                    val obj: DetailObject
                    if (it == getString(R.string.complete_unit_notes)) {
                        obj = DetailObject(
                            it,
                            isEditable,
                            checklist?.completeNotes ?: "",
                            multiline = true
                        )
                    } else {
                        obj = DetailObject(
                            it,
                            isEditable,
                            checklist?.incompleteNotes ?: "",
                            multiline = true
                        )
                    }
                    // Passing this makes saveTapped receive the row title and the new text when
                    // the user saves.
                    holder.setup(obj, this)
                }
            } else if (it == getString(R.string.complete)) {
                if (holder is ButtonCell) {
                    // The delegate and the enabled state are set again on every bind, so the
                    // button follows the latest unit lists after setRows.
                    holder.delegate = this
                    holder.isEnabled = canMarkAsComplete()
                }
            }

        }
    }

    /**
     * Only the two units rows react here; the notes and button rows report through their own
     * delegate callbacks.
     */
    override fun itemTapped(indexPath: IndexPath) {
        rows[indexPath.row].let {
            if (it == getString(R.string.complete_units)) {
                // Set before launching so resultLauncher knows which list the picked ids replace.
                currentSelectType = InstallChecklistStatus.Complete
                selectUnitsForResult(
                    checklist?.completeUnitUUIDs() ?: listOf(),
                    InstallChecklistStatus.Complete
                )
            } else if (it == getString(R.string.incomplete_units)) {
                currentSelectType = InstallChecklistStatus.Incomplete
                selectUnitsForResult(
                    checklist?.incompleteUnitUUIDs() ?: listOf(),
                    InstallChecklistStatus.Incomplete
                )
            }
        }
    }

    override fun saveTapped(title: String, value: String) {
        val json = checklistJson()
        // The title from DetailCell is the row title, so it decides which notes field changes;
        // other titles send nothing.
        if (title == getString(R.string.complete_unit_notes)) {
            json.put("completeNotes", value)
            updateChecklist(json)
        } else if (title == getString(R.string.incomplete_unit_notes)) {
            json.put("incompleteNotes", value)
            updateChecklist(json)
        }
    }

    override fun buttonTapped() {
        val json = checklistJson()
        // The only place that sends "complete"; the button is enabled only when canMarkAsComplete
        // holds at bind time.
        json.put("completeStatus", "complete")
        updateChecklist(json)
    }


    // fetch all checklists and update data when done
    private fun fetchChecklists(completion: () -> Unit) {
        checklist?.let { currentChecklist ->
            val apiClient = ApiClient(this)
            // The reply holds all checklists; the one with the current id is picked, and if none
            // matches, the screen keeps its data.
            apiClient.installChecklistRead { error, checklists ->
                completion()
                if (error == null) {
                    // get the checklist we're looking for
                    val listToSet =
                        checklists.firstOrNull() { it.id == currentChecklist.id } ?: return@installChecklistRead
                    checklist = listToSet
                    // setRows touches the adapter, so it is posted to the UI thread.
                    runOnUiThread {
                        setRows()
                    }
                } else {
                    errorDialog(error)
                }
            }
        }
    }

    // update the checklist and refresh the data when done
    private fun updateChecklist(body: JSONObject) {
        checklist?.let { currentChecklist ->
            val apiClient = ApiClient(this)
            // Same reply handling as fetchChecklists: the checklist with the matching id replaces
            // the current one; on error a dialog is shown and the data stays as it was.
            apiClient.installChecklistUpdate(body) { error, checklists ->
                if (error == null) {
                    val listToSet = checklists.firstOrNull { it.id == currentChecklist.id } ?: return@installChecklistUpdate
                    checklist = listToSet
                    runOnUiThread {
                        setRows()
                    }
                } else {
                    errorDialog(error)
                }
            }
        }
    }

    /**
     * Does nothing while checklist is null, so no picker opens and no result arrives.
     */
    private fun selectUnitsForResult(
        selectedUUIDs: List<String>,
        selectType: InstallChecklistStatus
    ) {
        checklist?.let {
            val intent = Intent(this, SelectUnitsActivity::class.java)
            intent.putExtra("type", "all")
            // The picker receives both unit lists plus the ones already chosen for the target
            // list, so it can see where each unit currently sits.
            intent.putStringArrayListExtra(
                "completeUUIDs",
                ArrayList(it.completeUnitUUIDs())
            )
            intent.putStringArrayListExtra(
                "incompleteUUIDs",
                ArrayList(it.incompleteUnitUUIDs())
            )
            intent.putStringArrayListExtra("selectedUUIDs", ArrayList(selectedUUIDs))
            // True once the checklist is Complete.
            intent.putExtra(
                "noSelection",
                it.completeStatus == InstallChecklistStatus.Complete
            )
            // Sent as rawValue, while currentSelectType stays in this activity to read the result.
            intent.putExtra("checklistSelectType", selectType.rawValue)
            resultLauncher.launch(intent)
        }
    }
}
