/*
 * Shows a searchable list of access codes whose rows come only from database LiveData, while
 * network calls refresh the server side and surface errors. onCreate wires views, starts a fetch,
 * builds the adapter, attaches listeners and observes the unfiltered list, in that order. Each
 * search text change swaps the observed LiveData for a filtered one, so the adapter only ever
 * follows one query at a time. Tapping a row opens the detail screen, and the cell's button
 * triggers a resend behind a blocking spinner.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.views.ButtonTappedDelegate
import com.ixlatix.storagesmartentry.views.SmartEntryCell

class AccessCodesActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SEAccessCode>, DataBinder<SEAccessCode>,
    ButtonTappedDelegate, SearchView.OnQueryTextListener {

    companion object {
        val TAG: String = AccessCodesActivity::class.java.simpleName
    }

//region Members
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<SEAccessCode>
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var searchView: SearchView
    /**
     * Holds the LiveData currently feeding the adapter so it can be detached when a new query
     * replaces it; null until the first database callback arrives.
     */
    private var liveData: LiveData<List<SEAccessCode>>? = null
    var dialog: KProgressHUD? = null
//endregion

//region Upper Level Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_codes)

        // Views must be looked up first because fetchCodes' callback and setAdapter both use
        // swipeContainer and recyclerView.
        setViews()
        fetchCodes()
        setAdapter()
        setListeners()
        setUpObserver()
    }
//endregion UpperLevel

//region Private Methods
    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        swipeContainer = findViewById(R.id.swipe_container)
        searchView = findViewById(R.id.search_view)
    }

    private fun setAdapter() {
        // The list starts empty and fills on the first LiveData emission; the activity itself
        // supplies both row binding and click handling.
        adapter = RecyclerViewAdapter(emptyList(), this, R.layout.smart_entry_cell, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setListeners() {
        // A pull to refresh re-runs only the network fetch; the visible rows change through the
        // database observer, not this callback.
        swipeContainer.setOnRefreshListener {
            fetchCodes()
        }
        searchView.setOnQueryTextListener(this)
    }

    private fun fetchCodes() {
        // The callback stops the refresh spinner on the UI thread whether or not an error
        // occurred, so a failed fetch still ends the pull gesture.
        ApiClient(this).getAccessCodes { e: SEError? ->
            runOnUiThread { swipeContainer.isRefreshing = false }
            e?.let { error -> errorDialog(error) } // Display the error to the user
        }
    }

    private fun setUpObserver(searchText: String? = null) {
        // A null search text observes every code; any non-null text, from onQueryTextChange,
        // observes the filtered query instead.
        if (searchText != null) {
            DatabaseHelper(this).observeAccessCodes(searchText) { data ->
                data?.let {
                    runOnUiThread {
                        // The previous query's LiveData is detached here on the main thread, where
                        // queries arrive in the order they were started, so only the latest search
                        // feeds the adapter.
                        liveData?.removeObservers(this)
                        liveData = it
                        it.observe(this, {
                            runOnUiThread {
                                adapter.setItems(it)
                            }
                        })
                    }
                }
            }
        } else {
            DatabaseHelper(this).observeAccessCodes { data ->
                data?.let {
                    runOnUiThread {
                        liveData?.removeObservers(this)
                        liveData = it
                        it.observe(this, {
                            runOnUiThread {
                                adapter.setItems(it)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * The spinner is shown before the request and hidden in its callback, so exactly one HUD
     * covers each resend.
     */
    private fun resendCode(code: SEAccessCode) {
        showLoading()
        ApiClient(this).resendCode(code) { e: SEError? ->
            hideLoading()
            e?.let { error -> errorDialog(error) } // Display the error to the user
        }
    }
//endregion

//region User Interactivity
    override fun onItemClick(item: SEAccessCode, position: Int?) {
        val intent = Intent(this, AccessCodeDetailActivity::class.java)
        intent.putExtra("accessCode", item)
        startActivity(intent)
    }
    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<SEAccessCode>, item: SEAccessCode, position: Int?) {
        (holder.cell as? SmartEntryCell)?.apply {
            showData(item)
            setDelegate(this@AccessCodesActivity)
        }
    }
    override fun buttonTapped(item: Any) {
        // Only SEAccessCode items trigger a resend; any other tapped object is ignored, as is the
        // no-argument variant.
        if (item is SEAccessCode) {
            resendCode(item)
        }
    }
    override fun buttonTapped() {}
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning true marks submit as handled without extra work, since filtering already
        // follows every text change.
        return true
    }
    override fun onQueryTextChange(newText: String?): Boolean {
        // Each keystroke starts a new database observation, replacing the previous one once its
        // LiveData arrives.
        setUpObserver(newText)
        return true
    }
//endregion

//region Loading
    private fun showLoading() {
        // The HUD cannot be cancelled by the user, so it stays until hideLoading runs from the
        // request callback; each call overwrites dialog.
        dialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .show()
    }

    private fun hideLoading() {
        // Dismissal is posted to the UI thread, and the null check makes a call before any
        // showLoading harmless.
        runOnUiThread {
            dialog?.dismiss()
        }
    }
//endregion
}
