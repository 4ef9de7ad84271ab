/*
 * Shows a paged list of activity log entries and lets the user narrow it down. The adapter is
 * filled only by a database observer. fetchActivity asks ApiClient for a page, and its callback
 * does nothing except clear the loading state. Client users filter with tabs (currentFilter).
 * Everyone else filters by a date range and by selections returned from ActivityFiltersActivity
 * through filtersSelected. Every filter change or pull-to-refresh resets currentPage to 0 and
 * fetches with clearOldActivity set, and bindData requests the next page when the last stored row
 * is bound.
 */
package com.ixlatix.storagesmartentry.ui.activity

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.extensions.getDate
import com.ixlatix.storagesmartentry.extensions.getTime
import com.ixlatix.storagesmartentry.extensions.setTime
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.models.ActivityQuery
import com.ixlatix.storagesmartentry.views.ToggleView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The fragment is both the click listener and the data binder for its adapter, so it is passed
 * twice when the adapter is built.
 */
class ActivityFragment : Fragment(), OnRecyclerViewItemClickListener<ActivityLog>,
    DataBinder<ActivityLog> {
    /**
     * Index of the page most recently requested. It is reset to 0 whenever the filters change and
     * pre-incremented in bindData.
     */
    internal var currentPage: Int = 0
    internal var needsRefresh = false
    internal var itemsSet = false
    /**
     * Set true when a fetch starts and false in the API callback, so bindData does not start a
     * second page load while one is running.
     */
    internal var fetchInProgress = false
    /**
     * Size of the last non-null list the database observer delivered. Pagination compares bound
     * positions against it.
     */
    var totalItemCount = 0
    /**
     * Tab position used by getQuery for client users.
     */
    var currentFilter = 0
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal lateinit var progressBar: ProgressBar
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<ActivityLog>
    private lateinit var filtersLayout: LinearLayout
    private lateinit var startDateLayout: RelativeLayout
    private lateinit var startDateTextView: TextView
    private lateinit var endDateLayout: RelativeLayout
    private lateinit var endDateTextView: TextView
    private lateinit var filtersToggleView: ToggleView
    /**
     * The date bounds and the four selection lists apply only to non-client queries. An empty list
     * means no restriction.
     */
    private var startDate: Date? = null
    private var endDate: Date? = null
    private var selectedTypes: List<FilterType> = emptyList()
    private var selectedUnitUUIDs: List<String> = emptyList()
    private var selectedEntryUUIDs: List<String> = emptyList()
    private var selectedUserUUIDs: List<String> = emptyList()

    /**
     * Views must be looked up before listeners and fetchActivity touch the lateinit fields.
     * setViews assigns them only while an activity is attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_activity, container, false)
        setViews(view)
        setListeners()
        fetchActivity(false, currentPage)
        observeActivity()
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    private fun setViews(view: View) {
        activity?.let { context ->
            filtersLayout = view.findViewById(R.id.filters_layout)
            progressBar = view.findViewById(R.id.progress_bar)
            swipeRefreshLayout = view.findViewById(R.id.swipe_container)
            tabLayout = view.findViewById(R.id.tab_layout)
            recyclerView = view.findViewById(R.id.activity_recycler_view)
            startDateLayout = view.findViewById(R.id.start_date_layout)
            startDateTextView = view.findViewById(R.id.start_date_tv)
            endDateLayout = view.findViewById(R.id.end_date_layout)
            endDateTextView = view.findViewById(R.id.end_date_tv)
            filtersToggleView = view.findViewById(R.id.filters_toggle_view)

            // The same client check decides, in fetchActivity, whether the tab query or the filter
            // query is sent.
            val isSingleUser = PermissionHelper(context).isClient()
            if (isSingleUser) {
                filtersLayout.visibility = View.GONE
                tabLayout.visibility = View.VISIBLE
            } else {
                filtersLayout.visibility = View.VISIBLE
                tabLayout.visibility = View.GONE
            }

            recyclerView.layoutManager = LinearLayoutManager(context)
            // The adapter starts empty and is filled only through observeActivity.
            adapter = RecyclerViewAdapter(arrayListOf(), this, R.layout.smart_entry_cell, this)
            adapter.setHeaderString(context.getString(R.string.no_items_found, getString(R.string.activity)))
            recyclerView.adapter = adapter

            // No dates or filters are chosen yet, so all three controls start with inactive
            // styling.
            setDateLayoutActive(false, "start")
            setDateLayoutActive(false, "end")
            filtersToggleView.setActive(false)
        }
    }

    private fun setListeners() {
        // Pull-to-refresh starts again from page 0 and clears the old activity.
        swipeRefreshLayout.setOnRefreshListener {
            currentPage = 0
            fetchActivity(true, currentPage)
        }
        tabLayout.addOnTabSelectedListener(TabListener())
        // The start picker is capped at endDate and the end picker is floored at startDate, so the
        // pickers cannot produce an inverted range.
        startDateLayout.setOnClickListener { selectDate(startDate, maxDate = endDate, completion = ::startDateSelected) }
        endDateLayout.setOnClickListener { selectDate(endDate, minDate = startDate, completion = ::endDateSelected) }
        filtersToggleView.setOnClickListener { filtersTapped() }
    }

    /**
     * Only support entries react to a tap, by showing an explanatory dialog. Other entries are
     * ignored.
     */
    override fun onItemClick(item: ActivityLog, position: Int?) {
        if (item.isSupport()) {
            activity?.let { fragmentActivity ->
                fragmentActivity.basicDialog(null, getString(R.string.support_activity_description))
            }
        }
    }

    private fun observeActivity() {
        activity?.let { context ->
            context.runOnUiThread {
                // The observer is tied to the view lifecycle. Each emission replaces the adapter's
                // items and updates totalItemCount.
                AppDatabase.getAppDatabase(context).activityLogDao().getAll().observe(viewLifecycleOwner) {
                    if (it != null) {
                        totalItemCount = it.size
                        adapter.setItems(it)
                    }
                }
            }
        }
    }

    /**
     * Tab 0 gives the default query, tab 1 the unit query and tab 2 the share query. Any other
     * index falls back to the default query.
     */
    private fun getQuery(context: Context, page: Int): ActivityQuery =
        when (currentFilter) {
            0 -> ActivityQuery.defaultQuery(page, context)
            1 -> ActivityQuery.unitQuery(page, context)
            2 -> ActivityQuery.shareQuery(page)
            else -> ActivityQuery.defaultQuery(page, context)
        }

    private fun fetchActivity(clearOldActivity: Boolean, page: Int) {
        activity?.let { context ->
            progressBar.visibility = View.VISIBLE
            fetchInProgress = true

            // Clients filter by tab. Everyone else filters by date range, selected types, units
            // (entries are units too) and users.
            val query = if (PermissionHelper(context).isClient()) {
                getQuery(context, page)
            } else {
                // The fold flattens each FilterType's subtypes into one string list. For example,
                // subtypes [a, b] and [c] give [a, b, c].
                val types = selectedTypes.fold(mutableListOf<String>()) { acc, type ->
                    acc.addAll(type.subtypes())
                    acc
                }
                // Unit and entry UUIDs are merged into one list. An empty list is sent as null,
                // but the types list is passed as-is even when it is empty.
                ActivityQuery.getActivityQuery(context, page, startDate, endDate, types,
                    (selectedUnitUUIDs + selectedEntryUUIDs).ifEmpty { null }, selectedUserUUIDs.ifEmpty { null })
            }

            // The search result is ignored. The callback only resets the progress bar, the refresh
            // spinner and the in-progress flag, through runOnUiThread so the views change on the
            // main thread.
            ApiClient(context).activitySearch(query, clearOldActivity) { _ ->
                context.runOnUiThread {
                    progressBar.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                    fetchInProgress = false
                }
            }
        }
    }

    /**
     * Called by the adapter for each row it binds. Besides filling the cell, it drives pagination.
     */
    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<ActivityLog>, item: ActivityLog, position: Int?) {
        holder.cell.showData(item)
        // Reaching the last loaded item requests the next page
        if (!fetchInProgress && position ?: 0 >= totalItemCount - 1) {
            // A null position counts as 0. With 20 stored rows, binding position 19 or later asks
            // for the page after currentPage, which becomes the current one.
            fetchActivity(false, ++currentPage)
        }
    }

    /**
     * The active style uses a blue background with white text, and the inactive style uses light
     * gray with dark gray text. SRC_ATOP tints the existing background and keeps its shape. A type
     * other than "start" or "end" changes nothing.
     */
    private fun setDateLayoutActive(active: Boolean, type: String) {
        activity?.let { context ->
            val bgColor = if (active) context.getColorHelper(R.color.nokeBlue) else context.getColorHelper(R.color.lighterGray)
            val textColor = if (active) context.getColorHelper(R.color.white) else context.getColorHelper(R.color.darkGray)

            if (type == "start") {
                startDateLayout.background.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP)
                startDateTextView.setTextColor(textColor)
            } else if (type == "end") {
                endDateLayout.background.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP)
                endDateTextView.setTextColor(textColor)
            }
        }
    }

    /**
     * A null date clears the lower bound: the control goes inactive and the label reverts to the
     * start string. Every change refetches from page 0 with clearing.
     */
    internal fun startDateSelected(date: Date?) {
        startDate = date
        setDateLayoutActive(startDate != null, "start")
        // A selected date is shown in the default locale's short date-and-time format.
        val dateString = startDate?.let { SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,SimpleDateFormat.SHORT).format(it) } ?: getString(R.string.start)
        startDateTextView.text = dateString
        currentPage = 0
        fetchActivity(true, currentPage)
    }

    /**
     * This mirrors startDateSelected for the upper bound.
     */
    internal fun endDateSelected(date: Date?) {
        endDate = date
        setDateLayoutActive(endDate != null, "end")
        val dateString = endDate?.let { SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,SimpleDateFormat.SHORT).format(it) } ?: getString(R.string.end)
        endDateTextView.text = dateString
        currentPage = 0
        fetchActivity(true, currentPage)
    }

    /**
     * The current selections are sent as ArrayList extras. The filters screen is started from the
     * host activity, so its result arrives there, and filtersSelected is the public entry point
     * for applying it.
     */
    private fun filtersTapped() {
        activity?.let { context ->
            val intent = Intent(context, ActivityFiltersActivity::class.java).apply {
                putExtra("selectedTypes", ArrayList(selectedTypes))
                putExtra("selectedUserUUIDs", ArrayList(selectedUserUUIDs))
                putExtra("selectedEntryUUIDs", ArrayList(selectedEntryUUIDs))
                putExtra("selectedUnitUUIDs", ArrayList(selectedUnitUUIDs))
            }

            context.startActivityForResult(intent, ActivityFiltersActivity.ACTIVITY_FILTERS)
        }
    }

    /**
     * The date picker opens at currentDate, or today if there is none. Choosing a day opens a time
     * picker, and completion gets the combined date, or null if either part is missing. The Clear
     * button calls completion(null) directly.
     */
    private fun selectDate(currentDate: Date?, minDate: Date? = null, maxDate: Date? = null, completion: (Date?) -> Unit) {
        activity?.let { context ->
            val cal = Calendar.getInstance().apply { time = currentDate ?: Date() }
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            // After picking a day, ask for the time and combine both
            val dialog = DatePickerDialog(context, { datePicker, _, _, _ ->
                val date = datePicker.getDate()
                selectTime { time ->
                    if (date != null && time != null) {
                        val combinedDate = date.setTime(time)
                        completion(combinedDate)
                    } else {
                        completion(null)
                    }
                }
            }, year, month, day)

            // Neutral button clears the date
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear)) { _, _ -> completion(null) }
            // The picker bounds are set in epoch milliseconds taken from the neighbouring selected
            // date.
            minDate?.let { dialog.datePicker.minDate = it.time }
            maxDate?.let { dialog.datePicker.maxDate = it.time }
            dialog.show()
        }
    }

    /**
     * The time picker starts at the current hour and minute in 12-hour mode, because the final
     * argument is the 24-hour flag.
     */
    private fun selectTime(completion: (Date?) -> Unit) {
        activity?.let { context ->
            val cal = Calendar.getInstance()
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minute = cal.get(Calendar.MINUTE)

            TimePickerDialog(context, { timePicker, _, _ ->
                val date = timePicker.getTime()
                completion(date)
            }, hour, minute, false).show()
        }
    }

    /**
     * All four selections are replaced together, then page 0 is refetched with clearing. The
     * toggle's active state and count come only from selectedTypes. With three types the label
     * becomes the filters string followed by "(3)", while users or units alone leave it inactive.
     */
    fun filtersSelected(selectedTypes: List<FilterType>, userUUIDs: List<String>, unitUUIDs: List<String>, entryUUIDs: List<String>) {
        this.selectedTypes = selectedTypes
        this.selectedUserUUIDs = userUUIDs
        this.selectedUnitUUIDs = unitUUIDs
        this.selectedEntryUUIDs = entryUUIDs

        currentPage = 0
        fetchActivity(true, currentPage)

        filtersToggleView.setActive(selectedTypes.isNotEmpty())
        if (selectedTypes.isEmpty()) {
            filtersToggleView.setText(getString(R.string.filters))
        } else {
            filtersToggleView.setText("${getString(R.string.filters)} (${selectedTypes.size})")
        }
    }

    /**
     * Selecting a tab sets currentFilter to that tab's position (0 when the tab is null) and
     * refetches from page 0 with clearing. Reselecting or unselecting a tab does nothing.
     */
    inner class TabListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            debugLog(TAG, "ON TAB SELECTED")
            currentPage = 0
            currentFilter = tab?.position ?: 0
            fetchActivity(true, currentPage)
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {}
        override fun onTabUnselected(tab: TabLayout.Tab?) {}
    }

    companion object {
        val TAG: String = ActivityFragment::class.java.simpleName
        const val ACTIVITY_FILTERS = 400

        fun newInstance(): ActivityFragment {
            return ActivityFragment()
        }
    }
}
