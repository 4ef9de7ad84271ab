/*
 * Lists the lock devices stored for one unit and lets the user open, pick or add one. onCreate
 * reads the unit details from the intent, starts observing the unit's devices in the local
 * database, then wires the add button and builds the list. Tapping a device either returns it to
 * the caller in selecting mode or opens its detail screen. Client users get no action from taps
 * and never see the add button. Each bound cell also gets this activity as its remote-unlock
 * delegate.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.extensions.remoteUnlockDialog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.ui.more.ScanLockActivity
import com.ixlatix.storagesmartentry.views.ClientUnitCell
import com.ixlatix.storagesmartentry.views.RemoteUnlockDelegate

class UnitLocksActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<PersistedNokeDevice>, DataBinder<PersistedNokeDevice>,
    RemoteUnlockDelegate {

    var adapter: RecyclerViewAdapter<PersistedNokeDevice>? = null
    internal var hideButtons: Boolean = false
    /**
     * When true, a tap returns the device as the activity result instead of opening its detail
     * screen.
     */
    private var selecting: Boolean = false
    private lateinit var addButton: FloatingActionButton
    private lateinit var instructionTv: TextView
    private lateinit var recyclerView: RecyclerView
    private var unitName: String? = null
    internal var unitUserUUID: String? = null
    internal var sharedWithManager = false
    internal var rentalState = 0
    /**
     * This count comes from the caller and is forwarded unchanged to the scan screen when adding a
     * lock.
     */
    private var deviceCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit_locks)
        setViews()
        intent?.let {
            // This runs before setUpRecyclerView assigns adapter, so any update DevicesObserver
            // handles before then is skipped by its safe call.
            observeDevices(it.getStringExtra("unitUUID") ?: "")
            hideButtons = it.getBooleanExtra("hideButtons", false)
            unitName = it.getStringExtra("unitName")
            // unitUserUUID stays null when the extra is absent.
            it.hasExtra("unitUserUUID").let { hasUserUUID ->
                if (hasUserUUID)
                    unitUserUUID = it.getStringExtra("unitUserUUID")
            }
            rentalState = it.getIntExtra("rentalState", 0)
            sharedWithManager = it.getBooleanExtra("sharedWithManager", false)
            selecting = it.getBooleanExtra("selecting", false)
            deviceCount = it.getIntExtra("deviceCount", 0)
        }
        // Selecting mode replaces the add button with the instruction text.
        if (selecting) {
            addButton.visibility = View.GONE
            instructionTv.visibility = View.VISIBLE
        }
        setListeners()
        setUpRecyclerView()
    }

    override fun onItemClick(item: PersistedNokeDevice, position: Int?) {
        // Client users get no action from a tap in either mode.
        if (PermissionHelper(this).isClient)
            return
        if (selecting) {
            val returnIntent = Intent()
            // The whole device object goes back in the result under selectedDevice.
            returnIntent.putExtra("selectedDevice", item)
            setResult(RESULT_OK, returnIntent)
            finish()
        } else {
            // The detail screen gets the device UUID and MAC, plus the unit owner and rental state
            // read from this activity's intent.
            val intent = Intent(this, DeviceDetailActivity::class.java)
            intent.putExtra("deviceUUID", item.uuid)
            intent.putExtra("unitUserUUID", unitUserUUID)
            intent.putExtra("mac", item.mac)
            intent.putExtra("rentalState", rentalState)
            startActivity(intent)
        }
    }

    private fun observeDevices(unitUUID: String) {
        runOnUiThread {
            DatabaseHelper(this).observeDevicesForUnitId(unitUUID, UnitLocksDevicesCallback(this))
        }
    }

    internal inner class DevicesObserver : Observer<List<PersistedNokeDevice>> {
        override fun onChanged(updatedDevices: List<PersistedNokeDevice>?) {
            // A null list leaves the current items in place.
            updatedDevices?.let { devices ->
                adapter?.setItems(devices)
            }
        }
    }

    fun setViews() {
        instructionTv = findViewById(R.id.instructions)
        recyclerView = findViewById(R.id.recycler_view)
        addButton = findViewById(R.id.add_button)
        // Once hidden here, the button is not shown again anywhere in this activity, whatever the
        // selecting flag.
        if (PermissionHelper(this).isClient)
            addButton.hide()
    }

    private fun setUpRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The activity is passed twice. It implements both OnRecyclerViewItemClickListener and
        // DataBinder, so taps reach onItemClick and cells can be filled by bindData.
        adapter = RecyclerViewAdapter(
            ArrayList(), this,
            R.layout.client_unit_cell, this
        )
        recyclerView.adapter = adapter
    }

    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<PersistedNokeDevice>, item: PersistedNokeDevice, position: Int?) {
        // Every cell shows the device first. Only ClientUnitCell instances also get the unlock
        // delegate and the selected site.
        holder.cell.showData(item)
        (holder.cell as? ClientUnitCell)?.apply {
            remoteUnlockDelegate = this@UnitLocksActivity
            // The selected site is passed, together with the cell and this activity, to a new
            // BindDataSiteCallback.
            SiteHelper.selectedSite(this@UnitLocksActivity) { BindDataSiteCallback(this, this@UnitLocksActivity)(it) }
        }
    }

    fun setListeners() {
        addButton.setOnClickListener {
            addLockDialog()
        }
    }

    private fun addLockDialog() {
        // Asks the user to confirm before scanning. Yes opens ScanLockActivity in Add mode with
        // the unit name and device count; Cancel only dismisses.
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(R.string.unit_has_controller)
            .setPositiveButton(R.string.yes) { di, _ ->
                val intent = Intent(this, ScanLockActivity::class.java)
                intent.putExtra("mode", "Add")
                intent.putExtra("unitName", unitName)
                intent.putExtra("deviceCount", deviceCount)
                startActivity(intent)
                di.dismiss()
            }
            .setNegativeButton(R.string.cancel) { di, _ ->
                di.dismiss()
            }
            .create()
        dialog.show()
    }

    override fun remoteUnlockTapped(mac: String, isNokeOne: Boolean) {
        // Forwards the cell's mac and isNokeOne values unchanged to the remoteUnlockDialog
        // extension.
        remoteUnlockDialog(mac, isNokeOne)
    }
}
