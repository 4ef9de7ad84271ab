/*
 * Lists tenants from the local database in a searchable list and starts PIN setup for the tenant
 * that is tapped. Every change to the search text rebuilds a LiveData query, and that query's
 * observer pushes each result list into the adapter. Tapping a tenant asks the API to send that
 * tenant a PIN. FobPinActivity opens with the tenant's UUID only when that request succeeds.
 */
package com.ixlatix.storagesmartentry.ui.fobs

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper

class SelectTenantActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SEUser> {

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchBar: SearchView
    private lateinit var adapter: RecyclerViewAdapter<SEUser>
    /**
     * Result of the current query. It is null until the first observeTenants call and is replaced
     * on each change to the search text.
     */
    private var tenants: LiveData<List<SEUser>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_tenant)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty and is filled by the database observer, and this activity
        // receives its item clicks.
        adapter = RecyclerViewAdapter<SEUser>(ArrayList(), this, R.layout.smart_entry_cell)
        recyclerView.adapter = adapter

        searchBar = findViewById(R.id.search_bar)
        searchBar.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke reruns the search with the full text in the bar, so clearing the
                // bar lists all tenants again.
                observeTenants(searchBar.query.toString())
                return true
            }
        })

        // An empty query loads the unfiltered list when the screen opens.
        this.observeTenants("")
    }

    override fun onItemClick(item: SEUser, position: Int?) {
        val userUUID = item.uuid
        // Errors from the PIN request are dropped, so a failed send leaves the user on this list
        // with no message.
        ApiClient(this).userPin(userUUID) { error ->
            error?.let {
                // do nothing
            } ?: run {
                val intent = Intent(this, FobPinActivity::class.java)
                intent.putExtra("tenantUUID", userUUID)
                startActivity(intent)
            }
        }
    }

    private fun observeTenants(query: String) {
        // Wraps the text in % wildcards for a match anywhere in a field; for example, "ann"
        // becomes "%ann%" and an empty query becomes "%%".
        val sqliteQuery: String = "%$query%"
        // LiveData observers must be added on the main thread. The previous query's observer is
        // removed first, so only the latest query fills the list.
        this@SelectTenantActivity.runOnUiThread {
            tenants?.removeObservers(this)
            tenants = AppDatabase.getAppDatabase(this@SelectTenantActivity)
                .seUserDao()
                .searchByAndExclude(SharedPreferencesHelper(this@SelectTenantActivity).userUUID, sqliteQuery)
            tenants?.observe(this) { items ->
                items?.let {
                    adapter.setItems(items)
                }
            }
        }
    }
}
