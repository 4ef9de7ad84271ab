/*
 * Shows a one-section list of five notification languages and returns the tapped one to the
 * calling activity. The activity is both data source and delegate of SectionedAdapter. The adapter
 * asks it for counts, a view holder and cell text, and reports taps to itemTapped. itemTapped puts
 * the tapped label in the result Intent and finishes.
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
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.BasicCell

class SelectNotifLanguageActivity: AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    private lateinit var recyclerView: RecyclerView
    /**
     * Holds localized labels, so the value handed back is display text in the current locale, not
     * a language code.
     */
    private var rows: Array<String> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_hardware_type)
        recyclerView = findViewById(R.id.recycler_view)
        // Rows are filled before the adapter is attached, since numberOfRows and bindData read
        // this array.
        setRows()
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)
        recyclerView.adapter = adapter
    }

    private fun setRows() {
        rows = arrayOf(getString(R.string.english), getString(R.string.french), getString(R.string.spanish),
            getString(R.string.swedish), getString(R.string.german))
    }

    override fun numberOfSections(): Int {
        return 1
    }

    /**
     * There is only one section, so inSection is ignored and this returns 5.
     */
    override fun numberOfRows(inSection: Int): Int {
        return rows.size
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        return BasicCell(layoutInflater.inflate(R.layout.basic_cell, parent, false))
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? BasicCell)?.textView?.apply {
            text = rows[indexPath.row]
        }
    }

    override fun itemTapped(indexPath: IndexPath) {
        val intent = Intent()
        // The label goes back under "selectedType", the same key the temperature picker uses;
        // tapping row 2 returns the Spanish string.
        intent.putExtra("selectedType", rows[indexPath.row])
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        val TAG = SelectNotifLanguageActivity::class.java.simpleName
    }
}
