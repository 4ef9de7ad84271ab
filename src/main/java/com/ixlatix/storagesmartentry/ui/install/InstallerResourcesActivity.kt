/*
 * Shows a one-section list of two entries and opens the matching screen when one is tapped.
 * SectionedAdapter gets its row count, cells and bindings from this activity as data source, and
 * reports taps back to it as delegate. Because both go through rows, each title stays paired with
 * its destination.
 */
package com.ixlatix.storagesmartentry.ui.install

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
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.BasicCell

/** The installer's resources: the install tools and the site audits. */
class InstallerResourcesActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    /**
     * Each entry pairs a title string resource with the activity it opens; list order is the
     * on-screen row order.
     */
    private val rows = listOf(R.string.installer_tools to InstallerToolsActivity::class.java, R.string.site_audits to SiteAuditsActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the layout's recycler_view is used.
        setContentView(R.layout.activity_manage_site_maps)
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Setting the delegate is what routes taps to itemTapped.
        recyclerView.adapter = SectionedAdapter(this, this).apply { delegate = this@InstallerResourcesActivity }
    }

    override fun numberOfSections(): Int = 1

    override fun numberOfRows(inSection: Int): Int = rows.size

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? BasicCell)?.textView?.setText(rows[indexPath.row].first)
    }

    override fun itemTapped(indexPath: IndexPath) {
        // indexPath.section is ignored because there is a single section.
        startActivity(Intent(this, rows[indexPath.row].second))
    }
}
