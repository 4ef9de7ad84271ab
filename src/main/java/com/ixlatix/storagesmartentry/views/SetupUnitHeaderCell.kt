package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R

/** Header of a setup form: the site the device is added to. */
class SetupUnitHeaderCell(view: View) : RecyclerView.ViewHolder(view) {
    val siteNameTextView: TextView = view.findViewById(R.id.site_name)
}
