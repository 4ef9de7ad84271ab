/*
 * Row holder showing a title, a subtitle and a status strip coloured green when complete and
 * orange otherwise.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R

class AuditStatusCell(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.title)
    val subtitle: TextView = view.findViewById(R.id.subtitle)
    private val status: View = view.findViewById(R.id.status_view)

    /**
     * Call this on every bind, since nothing resets the colour and a recycled row would keep its
     * last state.
     */
    fun setComplete(context: Context, complete: Boolean) {
        status.setBackgroundColor(ContextCompat.getColor(context, if (complete) R.color.csb_green else R.color.warningOrange))
    }
}
