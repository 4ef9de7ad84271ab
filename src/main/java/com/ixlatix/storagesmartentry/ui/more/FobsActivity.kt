/*
 * Lists fob records from the local database by name and keeps the list in step with later database
 * changes through LiveData. The adapter gets counts, a header and cells from this activity. When
 * there are no fobs, the single section shows a "no items" header instead of rows.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.BasicCell

/** The signed-in tenant's fobs, as stored in the database. */
class FobsActivity : AppCompatActivity(), AdapterDataSource {

    /**
     * Replaced as a whole by each LiveData emission and read by the adapter callbacks.
     */
    private var fobs = listOf<PersistedNokeDevice>()
    private lateinit var adapter: SectionedAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool_details)
        adapter = SectionedAdapter(this, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // The LiveData is handed over in a callback, so observing is posted to the UI thread,
        // where LiveData.observe must be called.
        DatabaseHelper(this).observeFobs { liveData ->
            runOnUiThread {
                // Tied to this activity's lifecycle, so updates stop when it is destroyed; a null
                // list is shown as empty.
                liveData?.observe(this) {
                    fobs = it.orEmpty()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun numberOfSections() = 1

    override fun numberOfRows(inSection: Int) = fobs.size

    /**
     * A null title means no header. With 0 fobs the header is the no-items text filled in with the
     * fobs label.
     */
    override fun titleForHeader(inSection: Int) = if (fobs.isEmpty()) getString(R.string.no_items_found, getString(R.string.fobs)) else null

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? BasicCell)?.textView?.text = fobs[indexPath.row].name
    }
}
