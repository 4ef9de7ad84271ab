/*
 * Shows a searchable, pull-to-refresh list of gateways read from the local database. Gateway stats
 * are fetched from the server on start and on each pull. The list itself comes from a LiveData
 * that DatabaseHelper builds for the current search text, and every text change swaps in a new
 * observer. Tapping a row opens that gateway's detail screen.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.models.SEError

class GatewaysActivity: AppCompatActivity(), OnRecyclerViewItemClickListener<SEGateway>,
    SearchView.OnQueryTextListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<SEGateway>
    /**
     * Holds the LiveData currently observed, so setupObserver can detach it before observing a new
     * query. It is null until the first query is set up.
     */
    private var liveData: LiveData<List<SEGateway>>? = null
    private lateinit var searchView: SearchView

    lateinit var swipeContainer: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateways)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty and is filled only by the LiveData observer. The activity is
        // also its click listener.
        adapter = RecyclerViewAdapter(ArrayList(), this, R.layout.smart_entry_cell)

        swipeContainer = findViewById(R.id.swipe_container)
        searchView = findViewById(R.id.search_view)

        adapter.setHeaderString(getString(R.string.no_items_found, "Gateways"))
        recyclerView.adapter = adapter

        val api = ApiClient(this)
        // The list is observed only after the first stats fetch returns, even on error, so it
        // starts from refreshed data, filtered by whatever was typed in the meantime.
        api.gatewayStats { error: SEError? ->
            onQueryTextChange(searchView.query.toString())
        }

        // A pull refetches stats without re-creating the observer, so the list changes only
        // through the one already attached. The spinner is cleared on the UI thread whether or not
        // the fetch failed.
        swipeContainer.setOnRefreshListener {
            val api = ApiClient(this)
            api.gatewayStats { error: SEError? ->
                runOnUiThread {
                    swipeContainer.isRefreshing = false
                }
            }
        }

        searchView.setOnQueryTextListener(this)
    }

    private fun setupObserver(searchText: String? = null) {
        // Old observers are removed first, so results from a previous query cannot overwrite the
        // adapter after a new query is attached.
        liveData?.removeObservers(this)
        val db = DatabaseHelper(this)

        // The LiveData arrives by callback, and it is stored and observed inside runOnUiThread
        // because LiveData.observe must be called on the main thread. A null result leaves nothing
        // observed, since the old observers are already gone.
        db.observeGateways(searchText) {
            if (it != null) {
                runOnUiThread {
                    liveData = it
                    // Using the activity as lifecycle owner stops updates when it is destroyed,
                    // and a null list empties the adapter.
                    it.observe(this) { items ->
                        adapter.setItems(items ?: emptyList())
                    }
                }
            }
        }
    }

    override fun onItemClick(item: SEGateway, position: Int?) {
        val intent = Intent(this, GatewayDetailActivity::class.java)
        // The gateway is passed under the extra name "gateway" for the detail screen to read.
        intent.putExtra("gateway", item)
        startActivity(intent)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning true marks submit as handled; filtering already happens on every text change.
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Empty text passes a null filter rather than an empty string, so clearing the box takes
        // the same path as no search at all.
        if (newText == "") {
            setupObserver()
        } else {
            setupObserver(newText)
        }
        return true
    }

}
