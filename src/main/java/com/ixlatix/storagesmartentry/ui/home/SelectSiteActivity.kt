/*
 * Loads every stored site into a list. A tap saves the site's UUID in preferences, returns
 * RESULT_OK and closes the screen.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper

/** Lists the user's sites; a tap selects one and returns RESULT_OK to MainActivity (request 3). */
class SelectSiteActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<Any> {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.select_site)
        // The adapter starts empty and is filled when the database fetch returns.
        val adapter = RecyclerViewAdapter<Any>(listOf(), this, R.layout.site_cell)
        setContentView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        })
        // The fetch callback posts back to the UI thread before touching the adapter.
        DatabaseHelper(this).fetchAllSites { sites -> runOnUiThread { adapter.setItems(sites) } }
    }

    /**
     * The adapter is typed Any, so the item is cast back to SESite. The UUID is saved before the
     * result is set, so MainActivity's site-change reload reads the new site; leaving with Back
     * returns no OK result and changes nothing.
     */
    override fun onItemClick(item: Any, position: Int?) {
        SharedPreferencesHelper(this).siteUUID = (item as SESite).uuid
        setResult(RESULT_OK)
        finish()
    }
}
