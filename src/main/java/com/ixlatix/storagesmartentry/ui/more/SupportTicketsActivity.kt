/*
 * Lists the support tickets held in the local database and opens the editor for a tapped one. Only
 * a database observer fills the list. The server request at start-up only reports its error.
 * SectionedAdapter reads rows through the data-source methods below and reports taps through
 * itemTapped.
 */
package com.ixlatix.storagesmartentry.ui.more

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
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SESupportTicket
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.BasicCell

/** The site's support tickets; a tapped ticket opens in EditSupportTicketActivity. */
class SupportTicketsActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    /**
     * Starts empty, so no rows show until the database first emits. Each emission replaces the
     * whole list.
     */
    private var tickets = listOf<SESupportTicket>()
    private lateinit var adapter: SectionedAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool_details)
        adapter = SectionedAdapter(this, this)
        adapter.delegate = this
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // LiveData.observe must be called on the main thread, hence runOnUiThread. With the
        // activity as owner, updates stop once it is destroyed. A null LiveData leaves the list
        // empty.
        DatabaseHelper(this).observeSupportTickets { liveData ->
            runOnUiThread {
                liveData?.observe(this) {
                    tickets = it
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // The callback only shows an error dialog and never touches tickets, so the rows change
        // only when the database emits.
        ApiClient(this).getSupportTickets { error -> error?.let { errorDialog(it) } }
    }

    override fun numberOfSections() = 1

    /**
     * There is a single section, so inSection is ignored and every ticket becomes a row.
     */
    override fun numberOfRows(inSection: Int) = tickets.size

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? BasicCell)?.textView?.text = tickets[indexPath.row].content
    }

    override fun itemTapped(indexPath: IndexPath) {
        // The whole ticket object travels in the "ticket" extra, picked by its row index in the
        // current list.
        startActivity(Intent(this, EditSupportTicketActivity::class.java).putExtra("ticket", tickets[indexPath.row]))
    }
}
