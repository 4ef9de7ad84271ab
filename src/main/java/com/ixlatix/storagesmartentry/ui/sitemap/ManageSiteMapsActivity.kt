/*
 * Shows the maps stored for one site and lets the user delete them. onCreate wires the recycler
 * view to a SectionedAdapter built with this activity as its data source and accessory delegate,
 * then reads the site id from the intent and loads the maps. The maps list is the shared state:
 * fetchMaps replaces it in a database callback and refreshes the adapter, while bindData and
 * accessoryTapped index into it by row. Confirming a delete reloads the list from the database in
 * the delete callback.
 */
package com.ixlatix.storagesmartentry.ui.sitemap

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SESiteMap
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.AccessoryTappedDelegate
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.BasicCell

class ManageSiteMapsActivity : AppCompatActivity(), AdapterDataSource, AccessoryTappedDelegate {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    private var siteUUID: String? = null
    private var maps: List<SESiteMap> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_site_maps)

        setViews()
        // Must run after setViews, because it uses the lateinit recyclerView.
        setAdapter()

        siteUUID = intent?.getStringExtra("siteUUID")

        // Runs after siteUUID is read; if the extra is missing, nothing is fetched and the list
        // stays empty.
        fetchMaps()

    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    private fun setAdapter() {
        adapter = SectionedAdapter(this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun fetchMaps() {
        siteUUID?.let {
            DatabaseHelper(this@ManageSiteMapsActivity).fetchMapsForSite(it) {
                maps = it
                // The refresh is posted to the UI thread so the adapter is notified there,
                // whichever thread runs the callback.
                runOnUiThread{
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The section is ignored because numberOfSections always reports one section.
     */
    override fun numberOfRows(inSection: Int): Int {
        return maps.size
    }

    override fun numberOfSections(): Int {
        return 1
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val itemView = layoutInflater.inflate(R.layout.basic_cell, parent, false)
        return BasicCell(itemView)
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        // Holders that are not a BasicCell are left unbound.
        val basicCell = holder as? BasicCell ?: return
        basicCell.textView.text = maps[indexPath.row].name
        basicCell.setAccessoryType(AccessoryType.More, indexPath, this)
    }

    override fun accessoryTapped(indexPath: IndexPath) {
        // Tapping the More accessory on row 2 asks to delete maps[2].
        deleteMapDialog(maps[indexPath.row])
    }

    private fun deleteMapDialog(map: SESiteMap) {
        val message = "${getString(R.string.delete_map)} ${map.name}?"
        val alert = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.delete) { _,_ ->
                    DatabaseHelper(this).deleteMap(map) {
                        // Reloads the whole list so it matches the database after the delete.
                        fetchMaps()
                    }
                }
                .setNegativeButton(R.string.cancel) { _,_ -> }
                .create()
        alert.show()
    }
}
