/*
 * Loads every unit from the database, sorts it with AlphanumComparator and shows it as title
 * cells. Tapping a row finishes with RESULT_OK and that unit's name under "selectedUnit". Leaving
 * without a tap returns the default cancelled result and no extra. The sorted list is swapped in
 * on the UI thread.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.helpers.AlphanumComparator

/**
 * Picks the unit a controller goes to; returns its name as "selectedUnit".
 */
class SelectDeviceUnitActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SEUnitandDevices> {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit)
        val adapter = RecyclerViewAdapter(listOf(), this, R.layout.title_cell)
        findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        DatabaseHelper(this).fetchAllUnits { units ->
            runOnUiThread { adapter.setItems(units.sortedWith(AlphanumComparator())) }
        }
    }

    /**
     * The position is not used; the tapped item alone supplies the returned name.
     */
    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        setResult(RESULT_OK, Intent().putExtra("selectedUnit", item.unit.name))
        finish()
    }
}
