/*
 * Shows four hardware counts for the current site and, for devices and gateways, opens a list
 * screen of the matching records. The counts load from the local database after a gateway refresh
 * from the server, and the list is redrawn on the UI thread; until then every row shows 0. A tap
 * hands the chosen records to the details screen through the shared companion field toolData,
 * which has to be set before that screen starts.
 */
package com.ixlatix.storagesmartentry.ui.install

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.ui.more.ToolDetailsActivity
import com.ixlatix.storagesmartentry.views.BasicCell

/** Counts of the site's stored hardware; devices and gateways lead to their list (ToolDetailsActivity reads [toolData]). */
class InstallerToolsActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    companion object {
        /**
         * Shared across instances. It holds the last list passed to showTools and is typed Any
         * because devices and gateways are different types.
         */
        var toolData: List<Any> = listOf()
    }

    private lateinit var adapter: SectionedAdapter
    /**
     * Keyed by the first element of each rows entry; an absent key is shown as 0.
     */
    private var counts: Map<String, Int> = mapOf()
    /**
     * Each entry pairs a counts key with its title. Only deviceCount and gatewayCount do anything
     * when tapped.
     */
    private val rows = listOf("unitCount" to R.string.units, "deviceCount" to R.string.devices, "gatewayCount" to R.string.gateways, "keypadCount" to R.string.keypads)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_site_maps)
        adapter = SectionedAdapter(this, this).apply { delegate = this@InstallerToolsActivity }
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The site's gateways are fetched first, as Gateways does, so they are counted and listed.
        ApiClient(this).gatewayStats {
            // The database callback is not assumed to run on the UI thread, so the map swap and
            // the redraw are posted there.
            DatabaseHelper(this).getInstallToolCounts { runOnUiThread { counts = it; adapter.notifyDataSetChanged() } }
        }
    }

    override fun numberOfSections(): Int = 1

    override fun numberOfRows(inSection: Int): Int = rows.size

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        // For example, with counts {gatewayCount=3} the gateway row reads "<Gateways title>: 3";
        // before the counts arrive it reads 0.
        val (key, title) = rows[indexPath.row]
        (holder as? BasicCell)?.textView?.text = "${getString(title)}: ${counts[key] ?: 0}"
    }

    override fun itemTapped(indexPath: IndexPath) {
        val db = DatabaseHelper(this)
        // Taps on the units and keypads rows match no branch and do nothing.
        when (rows[indexPath.row].first) {
            "deviceCount" -> db.allDevicesNoFobsNoKeypads { runOnUiThread { showTools(it) } }
            "gatewayCount" -> db.observeGateways { live ->
                live?.observe(this, object : Observer<List<SEGateway>> {
                    override fun onChanged(value: List<SEGateway>) {
                        // The observer removes itself on the first value, so the list screen opens
                        // once and later database changes don't reopen it.
                        live.removeObserver(this)
                        showTools(value)
                    }
                })
            }
        }
    }

    private fun showTools(items: List<Any>) {
        // Stored before startActivity so that ToolDetailsActivity finds the list when it reads the
        // field.
        toolData = items
        startActivity(Intent(this, ToolDetailsActivity::class.java))
    }
}
