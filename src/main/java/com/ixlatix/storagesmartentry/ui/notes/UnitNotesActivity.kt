/*
 * Shows a unit's notes fetched from the server and opens a tapped note in NoteDetailActivity. The
 * fetch runs in onResume, so the list reloads whenever the screen comes back to the front, for
 * example after leaving the detail screen. The adapter reads rows through the data-source methods
 * below.
 */
package com.ixlatix.storagesmartentry.ui.notes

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
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.UnitNote
import com.ixlatix.storagesmartentry.views.BasicCell

/** A unit's open tasks (extra "unit"); a task opens NoteDetailActivity. */
class UnitNotesActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    private lateinit var adapter: SectionedAdapter
    /**
     * Empty until the first successful fetch. A failed fetch keeps the previous list.
     */
    private var notes: List<UnitNote> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_site_maps)
        adapter = SectionedAdapter(this, this).apply { delegate = this@UnitNotesActivity }
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Without a "unit" extra, nothing is fetched and the list stays as it was.
        val unit: SEUnit = intent.getParcelableExtra("unit") ?: return
        ApiClient(this).getUnitNotes(unit.uuid) { error, result ->
            if (error != null) errorDialog(error) else { notes = result; adapter.notifyDataSetChanged() }
        }
    }

    override fun numberOfSections(): Int = 1

    override fun numberOfRows(inSection: Int): Int = notes.size

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))

    /**
     * Shows the note's heading, falling back to its description only when the heading is null.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? BasicCell)?.textView?.text = notes[indexPath.row].let { it.heading ?: it.description }
    }

    override fun itemTapped(indexPath: IndexPath) {
        // The note object itself is passed in the "note" extra.
        startActivity(Intent(this, NoteDetailActivity::class.java).putExtra("note", notes[indexPath.row]))
    }
}
