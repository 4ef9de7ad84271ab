/*
 * Dialog listing every unit filter, followed by the site's zones, as tickable rows. Each Row
 * writes straight into one of MainActivity's own selection lists, so a tick takes effect there at
 * once. Done only calls MainActivity.filtersChanged and closes. Zones are fetched from the
 * database after the view is built and appended after the fixed filter rows.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.DataBinder
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.models.Filter
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.UnitFilter
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.views.AccessoryType
import com.ixlatix.storagesmartentry.views.TitleCell

/**
 * Ticks unit filters and zones straight in MainActivity's filter lists; Done tells MainActivity,
 * which passes the change on to its FiltersChangedListener.
 */
class FiltersFragment : DialogFragment(), OnRecyclerViewItemClickListener<FiltersFragment.Row>, DataBinder<FiltersFragment.Row> {
    /**
     * A row holds a reference to the shared list it toggles, not a copy, so isOn reads that list
     * as it is at the moment of the call.
     */
    class Row(val title: String, val item: Any, val list: MutableList<Any>) {
        /**
         * Zones are compared by uuid and everything else by equals. A freshly fetched zone
         * therefore counts as selected when a zone with the same uuid is already in the list.
         */
        private fun key(it: Any) = (it as? PersistedSEZone)?.uuid ?: it
        val isOn get() = list.any { key(it) == key(item) }
        /**
         * removeAll returns true if it removed anything, which turns the row off; otherwise the
         * item is added. Every matching entry goes at once, so a list holding the same zone twice
         * is cleared by one tap.
         */
        fun toggle() { if (!list.removeAll { key(it) == key(item) }) list.add(item) }
    }

    private lateinit var adapter: RecyclerViewAdapter<Row>

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_select_item, container, false)
        // The host must be MainActivity; any other host throws ClassCastException here.
        val main = activity as MainActivity
        val ctx = requireContext()
        // The unchecked cast lets filter rows and zone rows share one Row type. A Row only ever
        // adds its own item to the list.
        fun rows(list: MutableList<Filter>, vararg filters: Filter) = filters.map { Row(it.title, it, list as MutableList<Any>) }
        val rental = UnitFilter.Rental(ctx)
        val hardware = UnitFilter.Hardware(ctx)
        val access = UnitFilter.Access(ctx)
        val device = UnitFilter.Device(ctx)
        val items = rows(main.rentalFilters, rental.vacant, rental.rented, rental.overlock, rental.other) +
                rows(main.hardwareFilters, hardware.unit, hardware.gate, hardware.slidingDoor, hardware.door, hardware.elevator,
                        hardware.fob, hardware.padlock, hardware.manual, hardware.noFobs, hardware.noAlarms, hardware.repeater) +
                rows(main.accessFilters, access.site, access.rentable) +
                rows(main.deviceFilters, device.gatewayDelinquent, device.lowBattery, device.opened, device.requiresSync, device.nearMe) +
                rows(main.getOtherFilters(), UnitFilter.Other(ctx).noUnitController)
        // At first only the filter rows are shown. The zone rows arrive later through setItems.
        adapter = RecyclerViewAdapter(items, this, R.layout.title_cell, this)
        view.findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(ctx)
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.done_button).setOnClickListener {
            main.filtersChanged()
            dismiss()
        }
        DatabaseHelper(ctx).getAllZones { zones ->
            main.runOnUiThread {
                // Runs on MainActivity's UI thread and replaces the adapter's items with the
                // filter rows plus one row per zone.
                adapter.setItems(items + zones.map { Row(it.name, it, main.getSelectedZones() as MutableList<Any>) })
            }
        }
        return view
    }

    override fun onItemClick(item: Row, position: Int?) {
        item.toggle()
        // The row is toggled even when position is null; only its redraw is skipped then.
        adapter.notifyItemChanged(position ?: return)
    }

    override fun bindData(holder: RecyclerViewAdapter.ViewHolder<Row>, item: Row, position: Int?) {
        (holder.cell as? TitleCell)?.let {
            it.title.text = item.title
            // The check mark mirrors isOn, and a null position is passed as row 0.
            it.setAccessoryType(if (item.isOn) AccessoryType.Check else AccessoryType.None, IndexPath(0, position ?: 0))
        }
    }
}
