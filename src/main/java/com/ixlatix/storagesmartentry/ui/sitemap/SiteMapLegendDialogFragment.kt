/*
 * Bottom sheet that shows a tabbed legend for one site map status type and reports tab changes to
 * a listener. statusType is read when the views are built, to preselect the matching tab.
 * setupLegend then titles the sheet and fills up to nine fixed legend rows from
 * LegendItemType.items. Selecting a tab maps its position back to a status type, rebuilds the
 * legend and calls statusChanged. Only the signal-strength legend asks DatabaseHelper for a
 * last-updated time; every other type hides that line.
 */
package com.ixlatix.storagesmartentry.ui.sitemap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.views.SiteMapLegendView

class SiteMapLegendDialogFragment : BottomSheetDialogFragment(), TabLayout.OnTabSelectedListener {

    private lateinit var statusTitle: TextView
    private lateinit var tabLayout: TabLayout
    internal lateinit var lastUpdatedTextView: TextView
    private lateinit var legendViews: List<SiteMapLegendView>

    /**
     * Set this before the sheet builds its views to choose the starting tab. After that, each tab
     * selection overwrites it.
     */
    var statusType = SiteMapStatusType.RentalState
    /**
     * May stay null; tab changes then only update the legend inside the sheet.
     */
    var listener: StatusChangedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_site_map_legend_dialog, container, false)
        setViews(view)
        setListeners()
        setupLegend()
        return view
    }

    private fun setViews(view: View) {
        statusTitle = view.findViewById(R.id.status_title)
        tabLayout = view.findViewById(R.id.tab_layout)
        lastUpdatedTextView = view.findViewById(R.id.last_updated_tv)

        // The tab order must match the mapping in onTabSelected; Battery is tab 2 in both. This
        // selection runs before setListeners registers the fragment, so it does not call
        // onTabSelected or notify the listener.
        val tabNumber = when (statusType) {
            SiteMapStatusType.RentalState -> 0
            SiteMapStatusType.Temperature -> 1
            SiteMapStatusType.Battery -> 2
            SiteMapStatusType.LockStatus -> 3
            SiteMapStatusType.SignalStrength -> 4
            SiteMapStatusType.SetupFlag -> 5
        }
        tabLayout.getTabAt(tabNumber)?.select()

        // setupLegend indexes rows 0 until 9, so this list must keep exactly nine entries.
        legendViews = listOf(
            view.findViewById(R.id.legend_view_1),
            view.findViewById(R.id.legend_view_2),
            view.findViewById(R.id.legend_view_3),
            view.findViewById(R.id.legend_view_4),
            view.findViewById(R.id.legend_view_5),
            view.findViewById(R.id.legend_view_6),
            view.findViewById(R.id.legend_view_7),
            view.findViewById(R.id.legend_view_8),
            view.findViewById(R.id.legend_view_9)
        )
    }

    private fun setListeners() {
        tabLayout.addOnTabSelectedListener(this)
    }

    private fun setupLegend() {
        activity?.let {
            statusTitle.text = displayValue(statusType, it)
        }
        val items = LegendItemType.items(statusType)

        // Rows past the item count are hidden. With four items, rows five to nine are GONE. Items
        // beyond the ninth are never shown.
        for (i in 0 until 9) {
            val legendView = legendViews[i]
            if (i < items.size) {
                legendView.visibility = View.VISIBLE
                legendView.setup(items[i])
            } else {
                legendView.visibility = View.GONE
            }
        }

        when (statusType) {
            SiteMapStatusType.SignalStrength -> {
                activity?.let {
                    // The result is applied on the UI thread because the callback's thread is not
                    // assumed. A null result, or a legend switched away meanwhile, hides the
                    // timestamp. The text comes from the activity, as the dialog may be closed by
                    // then.
                    DatabaseHelper(it).gatewayDiagExpiration { updated ->
                        it.runOnUiThread {
                            if (updated != null && statusType == SiteMapStatusType.SignalStrength) {
                                lastUpdatedTextView.visibility = View.VISIBLE
                                lastUpdatedTextView.text = it.getString(R.string.updated) + ": " + updated
                            } else {
                                lastUpdatedTextView.visibility = View.GONE
                            }
                        }
                    }
                }
            }
            else -> {
                lastUpdatedTextView.visibility = View.GONE
            }
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Any position above 4 maps to SetupFlag, the sixth tab.
        statusType = when (tab.position) {
            0 -> SiteMapStatusType.RentalState
            1 -> SiteMapStatusType.Temperature
            2 -> SiteMapStatusType.Battery
            3 -> SiteMapStatusType.LockStatus
            4 -> SiteMapStatusType.SignalStrength
            else -> SiteMapStatusType.SetupFlag
        }
        // The legend is rebuilt before the listener is told, so the sheet already shows the new
        // type when statusChanged runs.
        setupLegend()
        listener?.statusChanged(statusType)
    }

    /**
     * Reselecting the current tab neither rebuilds the legend nor notifies the listener.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
