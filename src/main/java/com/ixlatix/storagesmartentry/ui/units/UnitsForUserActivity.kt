/*
 * Lists the storage units linked to one user, who arrives through intent extras, and the cells
 * hide their locate and main buttons. Views and the adapter are built before the extras are read.
 * A client account then watches the local shares with that user and loads the matching units,
 * asking the server for fresh shares unless demo mode is on; other accounts watch the user's units
 * directly. Tapping a cell stores it and opens a one-entry menu whose choice, for clients only,
 * confirms and removes the share.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.users.SelectUnitActivity
import com.ixlatix.storagesmartentry.views.ClientUnitCell
import com.ixlatix.storagesmartentry.views.MoreListDialogFragment

class UnitsForUserActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<SEUnitandDevices>, MoreListDialogFragment.Listener, DataBinder<SEUnitandDevices> {
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var addBtn: ImageButton
    /**
     * Set by onItemClick and read later by the confirm dialog's yes button; stays null until a
     * cell is tapped.
     */
    private var clickedItem: SEUnitandDevices? = null
    private var username: String? = null
    private var email: String? = null
    private var phoneNumber: String? = null
    private var countryCode: String? = null
    /**
     * Filled only on the client path and used only by the demo-mode local deletion, so it stays
     * empty for other accounts.
     */
    private var userUUID = ""
    private lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_units_for_user)

        // Must run first: the observers started below call adapter.setItems, which needs the
        // lateinit adapter to exist.
        setViews()

        intent?.let { dataIntent ->
            username = dataIntent.getStringExtra("username")
            email = dataIntent.getStringExtra("email")
            phoneNumber = dataIntent.getStringExtra("phone")
            countryCode = dataIntent.getStringExtra("countryCode")

            if (PermissionHelper(this).isClient()) {
                if (!SharedPreferencesHelper(this).demoMode)
                    // In demo mode nothing is fetched, so the list comes only from the local
                    // database.
                    ApiClient(this).sharesByUser()
                userUUID = dataIntent.getStringExtra("userUUID") ?: ""
                // A missing extra becomes an empty UUID rather than null.
                observeShares(dataIntent.getStringExtra("userUUID") ?: "")
            }
            else {
                observeUnitsForUser(dataIntent.getStringExtra("userUUID") ?: "")
            }
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        swipeRefreshLayout = findViewById(R.id.swipe_container)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = RecyclerViewAdapter(arrayListOf(), this, R.layout.client_unit_cell, this)
        recyclerView.adapter = adapter

        addBtn = findViewById(R.id.add_btn)
        addBtn.setOnClickListener { clickAddUnit() }
    }

    private fun clickAddUnit() {
        val intent = Intent(this, SelectUnitActivity::class.java)
        intent.putExtra("phone", phoneNumber)
        intent.putExtra("countryCode", countryCode)
        startActivity(intent)
    }

    override fun onItemClick(item: SEUnitandDevices, position: Int?) {
        clickedItem = item
        // The menu holds a single entry, which is why onItemClicked ignores the position it
        // receives.
        MoreListDialogFragment.newInstance(arrayListOf(getString(R.string.remove_unit))).show(supportFragmentManager, "more_list")
    }

    /**
     * Called by the menu fragment with the chosen index; for non-client accounts no dialog is
     * shown, so the entry does nothing.
     */
    override fun onItemClicked(position: Int) {
        if (PermissionHelper(this).isClient()) {
            val message = getString(R.string.stop_sharing_confirm) + " " + username + "?"
            val dialog = AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes) { _, _ ->
                            if (SharedPreferencesHelper(this).demoMode) {
                                clickedItem?.unit?.let {
                                    // Demo mode deletes the share row locally and closes the
                                    // screen instead of waiting for the list to update.
                                    DatabaseHelper(this).deleteShare(userUUID, it.uuid)
                                    finish()
                                }
                            }
                            else
                                clickedItem?.unit?.uuid?.let { removeShare(it) }
                        }
                    .setNegativeButton(R.string.no) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                    .create()
            dialog.show()
        }
    }

    private fun removeShare(unitUUID: String) {
        // A null callback argument means success and triggers a fresh shares request; any other
        // value is shown with errorDialog. Both outcomes are posted with runOnUiThread before
        // touching the UI.
        ApiClient(this).deleteShare(unitUUID, email, phoneNumber, countryCode) {
            if (it == null)
                runOnUiThread { ApiClient(this).sharesByUser() }
            else
                runOnUiThread { errorDialog(it) }
        }
    }

    private fun observeShares(userUUID: String) {
        // The helper returns an observable source through a callback. Observation starts on the UI
        // thread, bound to this activity's lifecycle. Each emission maps the shares to their unit
        // UUIDs, so shares for units "a" and "b" lead to a fetch of ["a", "b"].
        DatabaseHelper(this).observeSharesWithUser(userUUID) { response ->
            response?.let { it ->
                runOnUiThread { it.observe(this, { sharesList ->
                    val unitIds = sharesList.map { share -> share.unitUUID}
                    fetchUnitsWithIds(unitIds)
                }) }
            }
        }

    }

    private fun fetchUnitsWithIds(unitIds: List<String>) {
        DatabaseHelper(this).unitAndDevices(unitIds) {
            runOnUiThread {
                // A null result empties the list instead of leaving stale rows.
                adapter.setItems(it ?: listOf())
            }
        }

    }

    /**
     * Non-client path: the observed unit list goes straight into the adapter, with no server
     * refresh first.
     */
    private fun observeUnitsForUser(userUUID: String) {
        DatabaseHelper(this).unitsForUser(userUUID) { response ->
            response?.let { data ->
                runOnUiThread {
                    data.observe(this, {
                        runOnUiThread {
                            adapter.setItems(it)
                        }
                    }) }
            }
        }
    }

    /**
     * Each cell shows its item; if it is a ClientUnitCell, its locate and main buttons are hidden
     * on every bind.
     */
    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<SEUnitandDevices>, item: SEUnitandDevices, position: Int?) {
        holder.cell.showData(item)
        if (holder.cell is ClientUnitCell) {
            (holder.cell as ClientUnitCell).locateButton.visibility = View.GONE
            (holder.cell as ClientUnitCell).button.visibility = View.GONE
        }
    }
}
