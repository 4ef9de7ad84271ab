/*
 * Shows one device's diagnostic readings as a single-section list of label and value rows. The
 * rows come from two sources: the stored device, observed in the database and replaced on each
 * change, and the live signal strength pushed by the shared NokeDeviceController. setRows rebuilds
 * every row from those two sources and refreshes the adapter. Both start-up and pull to refresh
 * ask the server for fresh lock info.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.viewmodels.NokeDeviceViewModel
import com.ixlatix.storagesmartentry.viewmodels.PersistedNokeDeviceViewModel
import com.ixlatix.storagesmartentry.views.DetailCell

/**
 * A unit controller's (extra "device") health: versions, power, mesh link, gateway and the Bluetooth
 * signal seen now. Pull to refresh asks the server for the latest readings; the stored device is observed.
 */
class DiagnosticLockActivity : AppCompatActivity(), AdapterDataSource, NokeDeviceController.RssiUpdateDelegate {

    /**
     * Starts as the "device" extra and is replaced by each non-null database emission.
     */
    private lateinit var device: PersistedNokeDevice
    private lateinit var adapter: SectionedAdapter
    private lateinit var swipeContainer: SwipeRefreshLayout
    private var rows: List<DetailObject> = emptyList()
    /**
     * Last signal text for this device, "-" until the first matching update. It is kept in a field
     * because setRows rebuilds all rows and would otherwise lose it when the database emits.
     */
    private var rssi = "-"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)
        // The extra is required; the !! throws if it is missing.
        device = intent.getParcelableExtra("device")!!
        adapter = SectionedAdapter(this, this)
        findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        swipeContainer = findViewById(R.id.swipe_container)
        swipeContainer.setOnRefreshListener { refresh() }
        // Fills the rows from the extra at once, before any database emission or server reply
        // arrives.
        setRows()
        // Observation is attached on the UI thread, as LiveData requires. A null LiveData or a
        // null value is ignored, and the current rows stay.
        DatabaseHelper(this).observeDeviceWithUUID(device.uuid) { live ->
            runOnUiThread { live?.observe(this) { it?.let { device = it; setRows() } } }
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // The delegate is registered again on every resume, not once in onCreate.
        NokeDeviceController.getInstance(this).setRssiDelegate(this)
    }

    /**
     * The callback only stops the refresh spinner. The rows change only through the observer or an
     * RSSI update.
     */
    private fun refresh() = ApiClient(this).getLockInfo { swipeContainer.isRefreshing = false }

    /**
     * Builds 14 rows in a fixed order. The firmware row joins two versions, so "2.1" and 7 give
     * "2.1 / 7"; a next-hop RSSI of -70 shows as "-70 dBm".
     */
    private fun setRows() {
        val vm = PersistedNokeDeviceViewModel(device, this)
        rows = listOf(
            DetailObject(getString(R.string.name), false, vm.name),
            DetailObject(getString(R.string.mac), false, vm.mac),
            DetailObject(getString(R.string.hardware_version), false, device.hwVersionString),
            DetailObject(getString(R.string.firmware_version), false, "${device.fwVersionString} / ${device.wpVersion}"),
            DetailObject(getString(R.string.battery_voltage), false, vm.batteryVoltage),
            DetailObject(getString(R.string.wired_voltage), false, vm.wiredVoltage),
            DetailObject(getString(R.string.temperature), false, vm.temperatureString),
            DetailObject(getString(R.string.gateway_status), false, vm.gatewayStatus),
            DetailObject(getString(R.string.link_quality), false, "${device.linkQuality}"),
            DetailObject(getString(R.string.link_cost), false, "${device.linkCost}"),
            DetailObject(getString(R.string.radio_power), false, "${device.radioPower}"),
            DetailObject(getString(R.string.next_hop_rssi), false, "${device.nextHopRssi} dBm"),
            DetailObject(getString(R.string.signal_strength), false, rssi),
            DetailObject(getString(R.string.last_updated), false, vm.lastUpdated)
        )
        adapter.notifyDataSetChanged()
    }

    override fun numberOfSections() = 1

    override fun numberOfRows(inSection: Int) = rows.size

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
        DetailCell(layoutInflater.inflate(R.layout.detail_cell, parent, false))

    /**
     * The hard cast holds because viewHolder creates only DetailCells.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) = (holder as DetailCell).setup(rows[indexPath.row])

    override fun didUpdateRssi(noke: NokeDevice) {
        // Updates for any other device, matched by MAC, are ignored.
        if (noke.mac != device.mac) return
        rssi = NokeDeviceViewModel(noke, this).rssiString()
        setRows()
    }
}
