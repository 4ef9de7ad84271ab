/*
 * Shows a one-section list of the two temperature units and returns the tapped one to the calling
 * activity. SectionedAdapter asks this activity for counts, BasicCell holders and row text, then
 * calls itemTapped. itemTapped sets RESULT_OK with the tapped label and closes the screen. It
 * shares its layout and flow with the language picker.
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

class SelectTemperatureDisplayActivity: AppCompatActivity(), AdapterDataSource, AdapterDelegate {

    private lateinit var recyclerView: RecyclerView
    /**
     * Index 0 is Fahrenheit and index 1 Celsius; both are localized strings, so callers receive
     * display text rather than a fixed code.
     */
    private var rows: Array<String> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_hardware_type)
        recyclerView = findViewById(R.id.recycler_view)
        // Must run before the adapter is set, because row counts and cell text are read from rows.
        setRows()
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)
        recyclerView.adapter = adapter
    }

    private fun setRows() {
        rows = arrayOf(getString(R.string.fahrenheit), getString(R.string.celsius))
    }

    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        // Always 2 here, as the single section holds both units.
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
        // Tapping row 1 returns the Celsius string under "selectedType"; the caller reads it from
        // the result Intent in its activity result handling.
        intent.putExtra("selectedType", rows[indexPath.row])
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        val TAG = SelectTemperatureDisplayActivity::class.java.simpleName
    }
}
