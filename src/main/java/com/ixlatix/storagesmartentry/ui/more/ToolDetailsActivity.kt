/*
 * Lists the items held in InstallerToolsActivity.toolData as SmartEntryCell rows and opens a
 * detail screen for the tapped one. The activity passes itself to RecyclerViewAdapter both as the
 * click listener and as the binder, so row binding and taps come back here. A PersistedNokeDevice
 * opens DeviceDetailActivity with its uuid and mac. An SEGateway opens GatewayDetailActivity with
 * the whole object.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.ui.install.InstallerToolsActivity
import com.ixlatix.storagesmartentry.ui.units.DeviceDetailActivity
import com.ixlatix.storagesmartentry.views.SmartEntryCell

class ToolDetailsActivity: AppCompatActivity(),
    OnRecyclerViewItemClickListener<Any>, DataBinder<Any> {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerViewAdapter<Any>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tool_details)

        this.recyclerView = findViewById(R.id.recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // The rows are whatever that shared field on InstallerToolsActivity holds when this screen
        // is created.
        val toolData = InstallerToolsActivity.toolData
        adapter = RecyclerViewAdapter(toolData, this, R.layout.smart_entry_cell, this)
        adapter.headerString = getString(R.string.no_items_found, "Gateways")
        recyclerView.adapter = adapter
    }

    /**
     * The two type checks are independent, so an item matching neither type does nothing on tap,
     * and position is not used.
     */
    override fun onItemClick(item: Any, position: Int?) {
        if (item is PersistedNokeDevice) {
            val intent = Intent(this, DeviceDetailActivity::class.java)
            intent.putExtra("deviceUUID", item.uuid)
            intent.putExtra("mac", item.mac)
            startActivity(intent)
        }
        if (item is SEGateway) {
            val intent = Intent(this, GatewayDetailActivity::class.java)
            // This putExtra overload with an object only compiles if SEGateway is Parcelable or
            // Serializable; the receiving screen reads it under the key gateway.
            intent.putExtra("gateway", item)
            startActivity(intent)
        }
    }

    /**
     * The safe cast skips binding for any cell that is not a SmartEntryCell. Both action buttons
     * are hidden, so a row only shows data and responds through onItemClick.
     */
    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<Any>, item: Any, position: Int?) {
        (holder.cell as? SmartEntryCell)?.apply {
            showData(item)

            button.visibility = View.GONE
            moreBtn.visibility = View.GONE
        }
    }
}
