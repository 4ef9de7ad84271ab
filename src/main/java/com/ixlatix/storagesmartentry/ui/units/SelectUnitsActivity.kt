/*
 * Shows a list of units chosen by the "type" extra and keeps a set of ticked keys, seeded from
 * "selectedUUIDs". Each tap toggles one key and redraws only that row. bindData draws a check on
 * every row whose key is in the set. Done returns the whole set, in no particular order, as
 * "uuids".
 */
package com.ixlatix.storagesmartentry.ui.units

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.helpers.AlphanumComparator
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.TitleCell

/**
 * Ticks several units ("type" units = rentable, entries = site access, all = every unit, starting
 * from "selectedUUIDs"); Done returns their uuids as "uuids". With "noSelection" the list is only
 * shown. The install checklist ("checklistSelectType") keys units by their numeric id.
 */
class SelectUnitsActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SEUnitandDevices>, DataBinder<SEUnitandDevices> {
    private lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>
    /**
     * Holds the keys of ticked units: uuids, or ids as strings when "checklistSelectType" is
     * present. Duplicates in the seed list collapse into one entry.
     */
    private val selected = mutableSetOf<String>()
    private var noSelection = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_item)
        // A missing extra leaves nothing ticked. Seeded keys that match no loaded unit stay in the
        // set and are still returned by Done.
        selected.addAll(intent.getStringArrayListExtra("selectedUUIDs") ?: listOf())
        noSelection = intent.getBooleanExtra("noSelection", false)
        adapter = RecyclerViewAdapter(listOf(), this, R.layout.title_cell, this)
        findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<View>(R.id.done_button).setOnClickListener {
            setResult(RESULT_OK, Intent().putStringArrayListExtra("uuids", ArrayList(selected)))
            finish()
        }
        // Every fetch below delivers its units here; they are sorted and swapped into the adapter
        // on the UI thread.
        val show: (List<SEUnitandDevices>) -> Unit = { units ->
            runOnUiThread { adapter.setItems(units.sortedWith(AlphanumComparator())) }
        }
        // Any other value, including a missing extra, loads every unit.
        when (intent.getStringExtra("type")) {
            "units" -> DatabaseHelper(this).fetchUnits(show)
            "entries" -> DatabaseHelper(this).fetchEntries(show)
            else -> DatabaseHelper(this).fetchAllUnits(show)
        }
    }

    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        if (noSelection) return
        // remove returns false only when the key was absent, and only then is the key added. For
        // example, tapping unit "12" twice leaves the set as it started.
        if (!selected.remove(key(item))) selected.add(key(item))
        // When the position is null, the set still changes but no row is redrawn, so the check
        // shows only at the next rebind.
        adapter.notifyItemChanged(position ?: return)
    }

    /**
     * The extra's presence alone decides, whatever its value; the same rule must apply to the
     * seeded keys or ticks won't match.
     */
    private fun key(item: SEUnitandDevices) = if (intent.hasExtra("checklistSelectType")) item.unit.id.toString() else item.unit.uuid

    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<SEUnitandDevices>, item: SEUnitandDevices, position: Int?) {
        holder.cell.showData(item)
        // A null position is drawn as row 0 in the IndexPath passed to the cell.
        val type = if (selected.contains(key(item))) AccessoryType.Check else AccessoryType.None
        (holder.cell as? TitleCell)?.setAccessoryType(type, IndexPath(0, position ?: 0))
    }
}
