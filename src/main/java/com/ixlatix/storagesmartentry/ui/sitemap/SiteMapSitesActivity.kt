/*
 * Lists only the stored sites that have at least one downloaded map, and opens a tapped site's
 * maps in ManageSiteMapsActivity. onResume rebuilds the list from two database reads: first all
 * maps, then all sites filtered by the maps' site uuids.
 */
package com.ixlatix.storagesmartentry.ui.sitemap

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.BasicCell

/** The sites that have downloaded maps; a site leads to its maps (ManageSiteMapsActivity). */
class SiteMapSitesActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    private lateinit var adapter: SectionedAdapter
    /**
     * Empty until the first reload finishes. A site appears only if some map carries its uuid.
     */
    private var sites: List<SESite> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_site_maps)
        adapter = SectionedAdapter(this, this)
        adapter.delegate = this
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        val helper = DatabaseHelper(this)
        helper.fetchAllMaps { maps ->
            val siteUUIDs = maps.map { it.siteUUID }.toSet()
            helper.fetchAllSites { all ->
                runOnUiThread {
                    // Filtering the full site list keeps the order fetchAllSites returns and lists
                    // each site once. For example, maps at sites A, A and C, with sites A, B and C
                    // stored, give rows A and C.
                    sites = all.filter { siteUUIDs.contains(it.uuid) }
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun numberOfSections(): Int = 1

    override fun numberOfRows(inSection: Int): Int = sites.size

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? BasicCell)?.textView?.text = sites[indexPath.row].name
    }

    override fun itemTapped(indexPath: IndexPath) {
        // Only the site's uuid is passed, under "siteUUID".
        startActivity(Intent(this, ManageSiteMapsActivity::class.java).putExtra("siteUUID", sites[indexPath.row].uuid))
    }
}
