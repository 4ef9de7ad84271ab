/*
 * Creates an empty list sheet and adds one hours row for each entry of the selected site once that
 * site has loaded.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.views.HoursCell

/** Sheet listing the selected site's opening hours per day. */
class SiteHoursBottomFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_list, container, false)
        view.findViewById<TextView>(R.id.sheet_title).setText(R.string.site_hours)
        view.findViewById<View>(R.id.sheet_close).setOnClickListener { dismiss() }
        val list = view.findViewById<LinearLayout>(R.id.sheet_list)
        val activity = requireActivity()
        // The view is returned before the site arrives, and the rows are added later on the UI
        // thread. A site with no hours leaves the list empty.
        SiteHelper.selectedSite(activity) { site ->
            activity.runOnUiThread {
                site.siteHours.forEach { hours ->
                    list.addView((inflater.inflate(R.layout.hours_cell, list, false) as HoursCell).apply { showData(hours) })
                }
            }
        }
        return view
    }
}
