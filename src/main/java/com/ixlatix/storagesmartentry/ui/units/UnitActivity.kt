/*
 * Shows a unit's activity log as a list. onCreate builds a search for the unit UUID passed in the
 * intent and sends it through ApiClient. Once the search callback reports no error, the activity
 * starts observing the activity-log table and pushes each emitted list into the adapter. setViews
 * must run before fetchData, because the observer writes into the lateinit adapter.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.models.ActivityQuery

class UnitActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<ActivityLog>{

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<ActivityLog>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit)
        setViews()
        intent?.let {
            // A missing unitUUID extra becomes an empty string, so the search still runs with one
            // empty UUID.
            fetchData(getQuery(it.getStringExtra("unitUUID") ?: ""))
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The list starts empty, and rows arrive only through setItems in observeActivity.
        adapter = RecyclerViewAdapter(ArrayList(), this, R.layout.smart_entry_cell)
        recyclerView.adapter = adapter
    }

    private fun observeActivity() {
        runOnUiThread {
            // Observes every row from the activity-log DAO, which the search has just replaced
            // with this unit's logs. The observer is bound to this activity's lifecycle.
            AppDatabase.getAppDatabase(this).activityLogDao().all.observe(this, { logs: List<ActivityLog> ->
                logs?.let {
                    adapter.setItems(it)
                }
            })
        }
    }

    private fun fetchData(query: ActivityQuery) {
        // Only a null callback value, which marks a search without error, starts observation, and
        // that work is posted to the UI thread.
        ApiClient(this).activitySearch(query, true) {
            (it)?.let {
            } ?: runOnUiThread {
                observeActivity()
            }
        }
    }

    private fun getQuery(unitUUID: String): ActivityQuery {
        // Setting unitUUIDs to a single-element array limits the query to this one unit.
        return ActivityQuery(ActivityQuery.Details(ActivityQuery.Details.Page(10, 0))).also {
            it.unitUUIDs = arrayOf(unitUUID)
        }
    }

    override fun onItemClick(item: ActivityLog, position: Int?) {

    }

}
