/*
 * Lists the sites stored locally and marks the one whose uuid is saved as current. Tapping a site
 * saves its uuid, then either reports success to a caller that asked for a result or opens the
 * main screen, and closes. The adapter calls back into this activity both to bind each cell and to
 * report taps.
 */
package com.ixlatix.storagesmartentry.ui.login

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
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.views.InstallerSiteCell

/**
 * Lets an installer pick the site to work on. With extra "setResult" it returns RESULT_OK to the
 * caller, otherwise it continues into the app.
 */
class InstallerSiteSelectionActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SESite>, DataBinder<SESite> {

    /**
     * Created with an empty list; onCreate fills it once the database answers.
     */
    private val adapter = RecyclerViewAdapter<SESite>(listOf(), this, R.layout.installer_site_cell, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer_site_selection)
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The fetch callback is not assumed to run on the UI thread, so the adapter update is
        // posted there.
        DatabaseHelper(this).fetchAllSites { sites ->
            runOnUiThread { adapter.setItems(sites) }
        }
    }

    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<SESite>, item: SESite, position: Int?) {
        val cell = holder.cell as InstallerSiteCell
        cell.title.text = item.name
        // INVISIBLE keeps the indicator's space, so marked and unmarked cells share one layout.
        cell.indicator.visibility = if (item.uuid == SharedPreferencesHelper(this).siteUUID) View.VISIBLE else View.INVISIBLE
    }

    override fun onItemClick(item: SESite, position: Int?) {
        // Saved before either branch, so both the caller and MainActivity read the new site.
        SharedPreferencesHelper(this).setSiteUUID(item.uuid)
        if (intent.getBooleanExtra("setResult", false)) {
            setResult(RESULT_OK)
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // Both branches close this screen, so going back does not return to the picker.
        finish()
    }
}
