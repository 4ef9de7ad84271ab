/*
 * Shows tutorial titles fetched from the API in a one-section list and opens the tapped one in
 * WelcomeIntroActivity. The activity serves SectionedAdapter as its data source, cell factory and
 * tap delegate. The views must be found before the adapter is built, and the fetch starts last.
 * Until the fetch callback replaces tutorials and calls notifyDataSetChanged on the UI thread, the
 * list is empty and shows no rows.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.Tutorial
import com.ixlatix.storagesmartentry.ui.welcome.WelcomeIntroActivity
import com.ixlatix.storagesmartentry.views.NextCell

class TutorialsActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView

    private lateinit var adapter: SectionedAdapter

    /**
     * This list is replaced as a whole and never changed in place. Row counts and the lookups in
     * bindData and itemTapped therefore read the same list the adapter was last told about.
     */
    private var tutorials = listOf<Tutorial>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorials)

        setViews()
        setAdapter()
        fetchTutorials()

    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        searchView = findViewById(R.id.search_view)
    }

    private fun setAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SectionedAdapter(this, this)
        // Setting the delegate is what sends itemTapped back to this activity.
        adapter.delegate = this
        recyclerView.adapter = adapter
    }

    override fun numberOfSections(): Int {
        return 1
    }

    /**
     * There is only one section, so inSection is ignored. For example, three tutorials give rows 0
     * to 2, which index tutorials directly.
     */
    override fun numberOfRows(inSection: Int): Int {
        return tutorials.size
    }

    override fun viewHolder(
        viewType: Int,
        context: Context,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the cell view itself.
        val view = layoutInflater.inflate(R.layout.next_cell, parent, false)
        return NextCell(view)
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? NextCell)?.apply {
            textView?.text = tutorials[indexPath.row].title
        }
    }

    override fun itemTapped(indexPath: IndexPath) {
        val tutorial = tutorials[indexPath.row]
        // WelcomeIntroActivity takes a list under the key tutorials, so the single tapped tutorial
        // is wrapped in a one-element ArrayList. That extra requires Tutorial to be Parcelable.
        var list = ArrayList<Tutorial>()
        list.add(tutorial)
        val intent = Intent(this, WelcomeIntroActivity::class.java)
        intent.putParcelableArrayListExtra("tutorials", list)
        startActivity(intent)
    }


    private fun fetchTutorials() {
        val apiClient = ApiClient(this)
        apiClient.getTutorials(false) { e, fetched ->
            if (e != null){
                this.errorDialog(e)
            } else {
                // The list and the adapter are only updated on the main thread.
                runOnUiThread {
                    // A null result becomes an empty list, so the screen shows no rows instead of
                    // failing.
                    tutorials = fetched.orEmpty()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
