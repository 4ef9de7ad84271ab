/*
 * Shows a bottom sheet listing units from the local database, and the user's role decides which
 * ones: clients see Rentable-access units and everyone else sees Site-access units. The list comes
 * from LiveData, so it refreshes whenever that table changes. While resumed, the sheet is the
 * shared NokeDeviceController's error delegate, and it is also the delegate of every list cell, so
 * lock errors and hold buttons from the rows come back here. Hold buttons open dialog fragments
 * (add, actions, duration, schedule), and these call back into this sheet with the chosen values.
 * Those values are sent through ApiClient, and any returned error is shown on the UI thread.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.SEHold
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.locationAccessRequiredDialog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.units.AddHoldDelegate
import com.ixlatix.storagesmartentry.ui.units.AddHoldDialog
import com.ixlatix.storagesmartentry.ui.units.HoldActionsDialog
import com.ixlatix.storagesmartentry.ui.units.HoldDurationDelegate
import com.ixlatix.storagesmartentry.ui.units.HoldDurationDialog
import com.ixlatix.storagesmartentry.ui.units.ScheduleHoldDelegate
import com.ixlatix.storagesmartentry.ui.units.ScheduleHoldDialog
import com.ixlatix.storagesmartentry.views.ClientUnitCellDelegate
import java.util.Date

class EntriesBottomFragment : BottomSheetDialogFragment(), OnRecyclerViewItemClickListener<SEUnitandDevices>,
    NokeDeviceController.DeviceErrorDelegate, ClientUnitCellDelegate, AddHoldDelegate, ScheduleHoldDelegate, HoldDurationDelegate {

    private lateinit var recyclerView: RecyclerView
    /**
     * Starts with an empty list, and the observers in fetchData replace its items on every
     * database emission.
     */
    private lateinit var adapter: RecyclerViewAdapter<SEUnitandDevices>
    private lateinit var close: ImageView
    private lateinit var title: TextView

    /**
     * setViews must run first because setListeners and the fetchData observers use the lateinit
     * views and adapter it assigns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_entries_bottom, container, false)

        setViews(view)
        setListeners()
        fetchData()

        return view
    }

    /**
     * Because this runs on every resume, the sheet takes the controller's delegate slot back after
     * anything else has set another delegate.
     */
    override fun onResume() {
        super.onResume()

        activity?.let {
            NokeDeviceController.getInstance(it).setErrorDelegate(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared controller lets go of this sheet once it is gone.
        activity?.let {
            // The identity check clears the slot only while it still points at this sheet, so a
            // delegate set later by someone else is left in place.
            if (NokeDeviceController.getInstance(it).errorDelegate === this) NokeDeviceController.getInstance(it).setErrorDelegate(null)
        }
    }

    private fun setViews(view: View) {
        close = view.findViewById(R.id.close)

        title = view.findViewById(R.id.title)
        updateTitle()

        recyclerView = view.findViewById(R.id.recycler_view)
        activity?.let {
            recyclerView.layoutManager = LinearLayoutManager(it)
            adapter = RecyclerViewAdapter(arrayListOf(), this, R.layout.client_unit_cell)
            adapter.clientCellDelegate = this
            recyclerView.adapter = adapter
        }
    }

    /**
     * Uses the same isClient check as fetchData, so the title always matches the set of units
     * being listed.
     */
    private fun updateTitle() {
        activity?.let {
            if (PermissionHelper(it).isClient()) {
                title.text = getString(R.string.units)
            } else {
                title.text = getString(R.string.entries)
            }
        }
    }

    private fun setListeners() {
        close.setOnClickListener {
            closeTapped()
        }
    }

    private fun closeTapped() {
        dismiss()
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop delivering once the sheet's view is
     * destroyed. A null emission is skipped, which leaves the previous items on screen.
     */
    private fun fetchData() {
        activity?.let {
            it.runOnUiThread {
                if (PermissionHelper(it).isClient()) {
                    AppDatabase.getAppDatabase(it).seUnitDao().observeAllOfAccessType(AccessType.Rentable).observe(viewLifecycleOwner) { units ->
                        units?.let {
                            adapter.setItems(it)
                        }
                    }
                } else {
                    AppDatabase.getAppDatabase(it).seUnitDao().observeAllOfAccessType(AccessType.Site).observe(viewLifecycleOwner) { units ->
                        units?.let {
                            adapter.setItems(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Row taps do nothing. Interaction arrives instead through the cell delegate callbacks such as
     * holdButtonTapped.
     */
    override fun onItemClick(item: SEUnitandDevices, position: Int?) {

    }

    override fun showBluetoothErrorDialog(mac: String) {
        activity?.let {
            it.checkLockNoBluetooth(mac)
        }
    }

    /**
     * Wrapping the work in runOnUiThread lets this be called from any thread. Showing the dialog
     * is skipped while the activity is finishing, and any exception thrown by show is logged
     * instead of crashing the app.
     */
    override fun showErrorDialog(message: String) {
        activity?.let {
            it.runOnUiThread {
                val alert = AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setNegativeButton(R.string.ok) { _, _ ->

                    }.create()

                try {
                    if (!(it.isFinishing)) {
                        alert.show()
                    }
                } catch (e: Exception) {
                    Log.e("DIALOG", "Bad Token Exception")
                }
            }
        }
    }

    override fun showErrorDialog(error: SEError) {
        activity?.let {
            it.errorDialog(error)
        }
    }

    override fun locationAccessNotGranted() {
        (activity as? MainActivity)?.let {
            it.locationAccessRequiredDialog()
        }
    }

    /**
     * An existing hold takes priority and opens its actions dialog. The add-hold dialog opens only
     * when hold is null and lockUUID is present. If both are null, nothing happens.
     */
    override fun holdButtonTapped(hold: SEHold?, lockUUID: String?) {
        hold?.let {
            holdActionsDialog(it)
        } ?: lockUUID?.let {
            addHoldDialog(it)
        }
    }

    /**
     * The dialog calls back into this sheet's AddHoldDelegate methods, such as holdOpenTapped,
     * setTimeTapped or setScheduleTapped, with the same lockUUID.
     */
    private fun addHoldDialog(lockUUID: String) {
        activity?.let {
            val dialog = AddHoldDialog()
            dialog.delegate = this
            dialog.lockUUID = lockUUID
            dialog.show(it.supportFragmentManager,"addHold")
        }
    }

    /**
     * Unlike the other dialogs, no delegate is set here, so this sheet receives no callback from
     * it.
     */
    private fun holdActionsDialog(hold: SEHold) {
        activity?.let {
            val dialog = HoldActionsDialog()
            dialog.hold = hold
            dialog.show(it.supportFragmentManager, "holds")
        }
    }

    /**
     * Opens the hold without an end date, unlike endDateSelected. The API callback may not arrive
     * on the main thread, so the error dialog is posted to the UI thread.
     */
    override fun holdOpenTapped(lockUUID: String) {
        activity?.let {
            ApiClient(it).holdOpen(lockUUID) { error ->
                error?.let { e ->
                    it.runOnUiThread { it.errorDialog(e) }
                }
            }
        }
    }

    /**
     * Making the dialog non-cancelable means back presses and outside taps do not dismiss it. The
     * chosen date returns through endDateSelected.
     */
    override fun setTimeTapped(lockUUID: String) {
        activity?.let {
            val dialog = HoldDurationDialog()
            dialog.isCancelable = false
            dialog.lockUUID = lockUUID
            dialog.delegate = this
            dialog.show(it.supportFragmentManager, "holdDuration")
        }
    }

    /**
     * Works like setTimeTapped, but the dialog reports a start and end pair through datesSelected.
     */
    override fun setScheduleTapped(lockUUID: String) {
        activity?.let {
            val dialog = ScheduleHoldDialog()
            dialog.lockUUID = lockUUID
            dialog.delegate = this
            dialog.isCancelable = false
            dialog.show(it.supportFragmentManager, "scheduleHold")
        }
    }

    /**
     * Sends the same holdOpen request as holdOpenTapped, but with the chosen end date added.
     */
    override fun endDateSelected(lockUUID: String, date: Date) {
        activity?.let {
            ApiClient(it).holdOpen(lockUUID, date) { error ->
                error?.let { e ->
                    it.runOnUiThread { it.errorDialog(e) }
                }
            }
        }
    }

    /**
     * Passes both dates unchanged to scheduleHold. Success gives no feedback here, and only an
     * error produces a dialog.
     */
    override fun datesSelected(lockUUID: String, startDate: Date, endDate: Date) {
        activity?.let {
            ApiClient(it).scheduleHold(lockUUID, startDate, endDate) { error ->
                error?.let { e ->
                    it.runOnUiThread { it.errorDialog(e) }
                }
            }
        }
    }
}
