/*
 * Lists the units whose hardware type is Alarm and opens a unit's detail screen when one is
 * tapped. onCreate attaches an adapter that starts with an empty list, then observeUnits requests
 * LiveData of the alarm units and replaces the adapter's items on each non-null emission. Taps
 * return through onItemClick because the activity passes itself to the adapter as listener.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.ui.units.UnitDetailActivity

class SecurityActivity: AppCompatActivity(), OnRecyclerViewItemClickListener<SEUnitandDevices> {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = RecyclerViewAdapter(arrayListOf(), this, R.layout.client_unit_cell)
        adapter.headerString = getString(R.string.no_items_found, getString(R.string.alarms))
        recyclerView.adapter = adapter
        observeUnits()
    }

    //Observes the alarm units in the database and updates the list when they change
    private fun observeUnits() {
        // The helper hands back a nullable LiveData through a callback; a null result leaves the
        // list empty.
        DatabaseHelper(this).observeUnitsWithHardwareType(HardwareType.Alarm) {
            it?.let { liveData ->
                runOnUiThread {
                    // With the activity as lifecycle owner, updates stop once it is destroyed; a
                    // null list keeps the items already shown.
                    liveData.observe(this) { units ->
                        units?.let {
                            adapter.setItems(it)
                        }
                    }
                }
            }
        }
    }

    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        val intent = Intent(this, UnitDetailActivity::class.java)
        // The detail screen gets the unit only by UUID under the "unitUUID" key, so both sides
        // must use that key; position is not used.
        intent.putExtra("unitUUID", item.unit.uuid)
        startActivity(intent)
    }
}
