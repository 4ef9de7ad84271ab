/*
 * Lists the vacant, rentable units from the local database so the user can pick one for demo mode.
 * The full list is loaded once into units. The search box shows a filtered copy by matching names
 * as substrings, regardless of case. Tapping a unit switches the app into demo mode, marks that
 * unit in the database, stops device scanning and returns to MainActivity.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.views.ClientUnitCell

import java.util.ArrayList
import java.util.Locale

/**
 * The activity passes itself to the adapter both as the cell binder and as the click listener.
 */
class SelectDemoModeUnitActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SEUnitandDevices>,
    DataBinder<SEUnitandDevices>, SearchView.OnQueryTextListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>
    /**
     * Holds the full unfiltered result. Each search filters this list, and clearing the search
     * restores it.
     */
    private var units: List<SEUnitandDevices> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_demo_mode_unit)
        setViews()
        setListeners()
        // setViews creates the adapter, and the fetch callback calls adapter.setItems, so
        // fetchData must come after setViews.
        fetchData()
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        searchView = findViewById(R.id.search_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = RecyclerViewAdapter(emptyList(), this, R.layout.client_unit_cell, this)
        recyclerView.adapter = adapter
    }

    private fun setListeners() {
        searchView.setOnQueryTextListener(this)
    }

    private fun fetchData() {
        // Vacant rentable units only
        val sqlQuery =
            "SELECT * , (case when name*1 = 0 then 9999999999 else name*1 end) as isNum , name*1  as numvalue FROM units WHERE (rentalState == 'Vacant' AND accessType == 'Rentable') ORDER BY name ASC"
        val rawQuery = SimpleSQLiteQuery(sqlQuery)
        DatabaseHelper(this).fetchUnitsWithFilter(rawQuery) {
            it?.let {
                // runOnUiThread makes sure units and the adapter are changed on the main thread,
                // whatever thread the callback runs on. A null result leaves the list unchanged.
                runOnUiThread {
                    units = it
                    // If a search query is already typed, it is not applied again here. The
                    // adapter shows the full list until the text changes.
                    adapter.setItems(units)
                }
            }
        }
    }

    override fun bindData(
        holder: RecyclerViewAdapter.ViewHolder<SEUnitandDevices>,
        item: SEUnitandDevices,
        position: Int?
    ) {
        val cell = holder.cell
        // Cells of any other type are left unbound.
        if (cell is ClientUnitCell) {
            cell.showData(item)
            // The hold, action, offline and locate controls are hidden because this screen only
            // selects a unit.
            cell.holdButton.visibility = View.GONE
            cell.button.visibility = View.GONE
            cell.offline.visibility = View.GONE
            cell.locateButton.visibility = View.GONE
        }
    }

    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        // The demo flag is set, and the unit is marked, before MainActivity starts.
        SharedPreferencesHelper(this).setDemoMode(true)
        val unit = item.unit
        DatabaseHelper(this).setUnitToDemoMode(unit)
        NokeDeviceController.getInstance(this).stopScanning(this)
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it,
        // including this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Submitting is consumed and does nothing more, because filtering already happens on every
     * text change.
     */
    override fun onQueryTextSubmit(query: String?) = true

    override fun onQueryTextChange(newText: String?): Boolean {
        if (!newText.isNullOrEmpty()) {
            val locale = Locale.getDefault()
            val filteredList = ArrayList<SEUnitandDevices>()
            for (item in units) {
                // This is a substring match that ignores case, using the default locale. For
                // example, "a1" matches a unit named "Unit A12".
                if (item.unit.name.lowercase(locale).contains(newText.lowercase(locale))) {
                    filteredList.add(item)
                }
            }
            adapter.setItems(filteredList)
        } else {
            // Null or empty text restores the full list.
            adapter.setItems(units)
        }
        return true
    }
}
