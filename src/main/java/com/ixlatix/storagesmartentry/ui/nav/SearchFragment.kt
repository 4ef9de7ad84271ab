/*
 * Shows a full-screen search dialog over units and users, refreshing results as the user types.
 * Each text change drops the observers from the previous query and asks DatabaseHelper for new
 * LiveData, then observes it on the UI thread and pushes the lists into one adapter per tab. The
 * tabs only swap which adapter the RecyclerView shows. Tapping a row is passed to the caller's
 * listener, and tapping the outer layout hides the keyboard and closes the dialog.
 */
package com.ixlatix.storagesmartentry.ui.nav

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.tabs.TabLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper

/**
 * Acts as its own row-click listener for both adapters, so clicks from either tab arrive at
 * onItemClick.
 */
class SearchFragment : DialogFragment(), OnRecyclerViewItemClickListener<Any> {
    interface SearchFragmentListener {
        fun onItemSelected(item: Any)
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchField: EditText
    private lateinit var searchTabLayout: TabLayout

    /**
     * Set by the caller before rows are tapped; clicks are ignored while it is unset.
     */
    lateinit var delegate: SearchFragmentListener

    /**
     * Holds the LiveData being observed for the current query, so the next query can detach from
     * it.
     */
    var mCurrentLiveUnitData: LiveData<List<SEUnitandDevices>>? = null
    var mCurrentLiveUserData: LiveData<List<SEUser>>? = null

    lateinit var mUnitsSearchTableAdapter: RecyclerViewAdapter<Any>
    lateinit var mUsersSearchTableAdapter: RecyclerViewAdapter<Any>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_search, container, false)

        // Stretch the dialog horizontally
        val window = dialog?.window
        // The fragment must be shown as a dialog, because the non-null assertion throws when there
        // is no dialog window.
        window!!.attributes.gravity = Gravity.FILL_HORIZONTAL
        setViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs after the dialog has started, so the window exists and takes the full screen size
        // in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    // Setup the search view
    private fun setViews(view: View) {
        recyclerView = view.findViewById(R.id.search_recycler_view)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        searchField = view.findViewById(R.id.search_field)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                observeModels(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        searchTabLayout = view.findViewById(R.id.tab_layout)
        searchTabLayout.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab?> {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab gives the text "null", which matches neither title, so the adapter
                // stays as it is.
                updateTableTab((tab?.text).toString())
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        view.findViewById<LinearLayout>(R.id.parent_layout).setOnClickListener {
            hideKeyboard()
            dismiss()
        }

        // The adapters are created only while attached to an activity, and observeModels and
        // updateTableTab use them.
        activity?.let { activity ->
            recyclerView.layoutManager = LinearLayoutManager(activity)
            mUnitsSearchTableAdapter =
                RecyclerViewAdapter(ArrayList<Any>(), this, R.layout.client_unit_cell)
            mUsersSearchTableAdapter =
                RecyclerViewAdapter(emptyList(), this, R.layout.smart_entry_cell)

            // The units tab's list is what shows first.
            recyclerView.adapter = mUnitsSearchTableAdapter

            showKeyboard()
        }
    }

    @Suppress("LiftReturnOrAssignment")
    private fun observeModels(searchText: String) {
        // Drop observers from the previous query first, so results for older text can't overwrite
        // the lists after the text changes (a query still on its way is dropped when the next
        // query's answer arrives).
        mCurrentLiveUnitData?.removeObservers(this)
        mCurrentLiveUserData?.removeObservers(this)

        // Empty text clears both lists without a query. The observers were already removed above,
        // so nothing refills the lists afterwards.
        if (searchText.isEmpty()) {
            mUnitsSearchTableAdapter.setItems(emptyList())
            mUsersSearchTableAdapter.setItems(emptyList())
        } else {
            // Units match the text anywhere and users only at the start. For example, "ab" gives
            // "%ab%" and "ab%".
            val searchQuery = "%$searchText%"
            val searchQueryEntry = "$searchText%"
            activity?.let { activity ->
                DatabaseHelper(activity).observeSearchUnits(searchQuery) {
                    it?.let { liveUnitData ->
                        activity.runOnUiThread {
                            // Queries answer in the order they were started, so the previous one
                            // is dropped here too: it may have arrived after the text changed.
                            mCurrentLiveUnitData?.removeObservers(this)
                            mCurrentLiveUnitData = liveUnitData
                            liveUnitData.observe(this) {
                                it?.let {
                                    debugLog("DiffUtilHelper", "ITEMS CHANGED, UPDATING ADAPTER")
                                    mUnitsSearchTableAdapter.setItems(it)
                                }
                            }
                        }
                    }
                    // The user search starts inside the unit callback, so it runs each time that
                    // callback fires, even when the callback got no LiveData.
                    DatabaseHelper(activity).observeSearchUsers(searchQueryEntry) {
                        it?.let { liveEntryData ->
                            val userUUID = SharedPreferencesHelper(activity).userUUID as String
                            activity.runOnUiThread {
                                mCurrentLiveUserData?.removeObservers(this)
                                mCurrentLiveUserData = liveEntryData
                                liveEntryData.observe(this) {
                                    it?.let { list ->
                                        mUsersSearchTableAdapter.setItems(list.filter {
                                            it.uuid != userUUID
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showKeyboard() {
        activity?.let { activity ->
            debugLog("SEARCH", "SHOW KEYBOARD!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Forces the soft keyboard open, and focus then goes to the search field so that
            // typing lands there.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            searchField.requestFocus()
        }
    }

    private fun hideKeyboard() {
        activity?.let { activity ->
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow((view)?.windowToken, 0)
        }
    }

    /**
     * The title is compared with the localized tab strings, so any other title leaves the current
     * adapter shown.
     */
    private fun updateTableTab(title: String) {
        if (title == getString(R.string.units)) {
            recyclerView.adapter = mUnitsSearchTableAdapter
        } else if (title == getString(R.string.users)) {
            recyclerView.adapter = mUsersSearchTableAdapter
        }
    }

    /**
     * Hides the keyboard but leaves the dialog open; closing it is up to the listener.
     */
    override fun onItemClick(item: Any, position: Int?) {
        hideKeyboard()
        if (this::delegate.isInitialized) {
            delegate.onItemSelected(item)
        }
    }
}
