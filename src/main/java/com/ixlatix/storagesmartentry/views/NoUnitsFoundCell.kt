package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell

/**
 * Root of no_units_layout: the one row an empty list shows, its text set by the adapter.
 */
class NoUnitsFoundCell(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), RecyclerViewCell<Any> {
    val textView: TextView?
        get() = findViewById(R.id.text_view)

    override fun showData(item: Any) {
        textView?.text = item.toString()
    }
}
