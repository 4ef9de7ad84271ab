/*
 * Loads the access codes for the device uuid in the intent and shows them one per row. The server
 * callback either shows an error dialog or replaces codes and redraws the adapter. The adapter
 * reads codes through this activity as its data source, so the list stays empty until the answer
 * arrives.
 */
package com.ixlatix.storagesmartentry.ui.install

import android.content.Context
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
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.BasicCell

/** The codes to try on a keypad (extra "uuid": its device uuid), from the server. */
class TestAccessCodesActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    /**
     * Starts empty so the adapter can ask for rows before the server answers.
     */
    private var codes: List<String> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_site_maps)
        val adapter = SectionedAdapter(this, this)
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // A missing uuid extra is sent as an empty string rather than null. On success the whole
        // list is replaced, and on error the previous, empty list stays.
        ApiClient(this).getTestAccessCodes(intent.getStringExtra("uuid").orEmpty()) { error, result ->
            if (error != null) errorDialog(error) else { codes = result; adapter.notifyDataSetChanged() }
        }
    }

    override fun numberOfSections(): Int = 1

    override fun numberOfRows(inSection: Int): Int = codes.size

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? BasicCell)?.textView?.text = codes[indexPath.row]
    }

    /**
     * Rows are for reading only, so taps do nothing.
     */
    override fun itemTapped(indexPath: IndexPath) {}
}
