/*
 * Robolectric tests drive the units tab of MainActivity: sorting, the filter sheet, gate holds
 * outside site hours, and remote unlocking after the gate. openUnitsTab signs in, builds
 * MainActivity and shows the units, and it has to run before tab, list, names or button are used.
 * filterBy opens the filter fragment and ticks rows by title, waiting for each row because zones
 * load later. An @After step resets the shared scanning controller and the radio.
 */
package com.ixlatix.storagesmartentry.units

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.units.FiltersFragment
import com.ixlatix.storagesmartentry.ui.units.UnitsFragment
import com.ixlatix.storagesmartentry.views.ClientUnitCell
import com.ixlatix.storagesmartentry.views.TitleCell
import com.ixlatix.storagesmartentry.views.ToggleView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnitsTabTest : UnitsTest() {
    /**
     * Assigned in openUnitsTab; the tab and list getters throw before that.
     */
    private lateinit var main: MainActivity
    /**
     * single() fails unless exactly one UnitsFragment is attached.
     */
    private val tab get() = main.supportFragmentManager.fragments.filterIsInstance<UnitsFragment>().single().requireView()
    private val list get() = tab.findViewById<RecyclerView>(R.id.units_recycler_view)

    @Suppress("UNCHECKED_CAST")
    private fun names() = (list.adapter as RecyclerViewAdapter<SEUnitandDevices>).items.map { it.unit.name }

    private fun openUnitsTab(email: String, password: String) {
        signIn(email, password)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showUnits()
        waitUntil { names().isNotEmpty() }
    }

    /** The unlock button of the row named [name]. */
    private fun button(name: String) = (list.findViewHolderForAdapterPosition(names().indexOf(name))!!.itemView as ClientUnitCell).button

    @After
    fun leave() {
        NokeDeviceController.getInstance(app).apply { stopScanning(app); clearDevices() }
        NokeRadio.shared().takeOutOfRange("AA:BB:CC:00:00:01")
    }

    @Test
    fun managerSortsAndFiltersUnits() {
        openUnitsTab("manager@example.com", "manager123")
        assertEquals(listOf("101", "102", "103", "Front Gate"), names())
        tab.findViewById<ToggleView>(R.id.name_sort).performClick()
        // Toggling the name sort reverses the order shown above.
        waitUntil { names() == listOf("Front Gate", "103", "102", "101") }

        tab.findViewById<ToggleView>(R.id.filter).performClick()
        // Runs the pending fragment transaction so the "filters" fragment can be found right away.
        main.supportFragmentManager.executePendingTransactions()
        val filters = main.supportFragmentManager.findFragmentByTag("filters")!!.requireView()
        val rows = filters.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { rows.findViewHolderForAdapterPosition(0) != null }
        // The first filter row is "available"; ticking it leaves only unit 102.
        assertEquals(main.getString(R.string.available), (rows.findViewHolderForAdapterPosition(0)!!.itemView as TitleCell).title.text)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        filters.findViewById<View>(R.id.done_button).performClick()
        waitUntil { names() == listOf("102") }
    }

    @Test
    fun holdOutsideSiteHoursIsForcedOpen() {
        // With no hours on the site, any hold falls outside site hours, so the app asks for
        // confirmation to force it open.
        stored("sites", "site-1").remove("hours")
        openUnitsTab("manager@example.com", "manager123")
        val gate = names().indexOf("Front Gate")
        list.scrollToPosition(gate)
        waitUntil { list.findViewHolderForAdapterPosition(gate) != null }
        (list.findViewHolderForAdapterPosition(gate)!!.itemView as ClientUnitCell).holdButton.performClick()
        main.supportFragmentManager.executePendingTransactions()
        main.supportFragmentManager.findFragmentByTag("addHold")!!.requireView().findViewById<View>(R.id.hold_open_button).performClick()

        // The hold is sent only after this dialog is confirmed, so the test waits for it to be
        // showing.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        confirm()
        waitUntil { stub.server.state.getJSONArray("holds").length() == 1 }
        assertEquals("lock-gate", stub.server.state.getJSONArray("holds").getJSONObject(0).getString("lockUUID"))
    }

    /** Once the tenant has opened the gate, the row of an out-of-range Noke One unlocks it through the server. */
    @Test
    fun afterTheGateATenantUnlocksAnOutOfRangeNokeOneRemotely() {
        // Changes the stored hardware version of lock-101 before sign-in, so the app loads the
        // changed value.
        stored("locks", "lock-101").put("hwVersionString", "1A")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        NokeRadio.shared().placeInRange("AA:BB:CC:00:00:01", "Front Gate", -60, "2.1", false)
        openUnitsTab("tenant@example.com", "tenant123")
        NokeDeviceController.getInstance(app).startScanning(3000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        waitUntil { button("Front Gate").isEnabled }
        // While only the gate is in range and not yet opened, unit 101's button stays disabled.
        assertFalse(button("101").isEnabled)

        button("Front Gate").performClick()
        // Opening the gate enables unit 101's button even though its lock is out of range.
        waitUntil { button("101").isEnabled }
        button("101").performClick()
        confirm()
        waitUntil { stored("locks", "lock-101").optString("hwState") == "Unlocked" }
    }

    /** Ticks the filter rows titled [titles] (zones load in after the filters) and taps Done. */
    @Suppress("UNCHECKED_CAST")
    private fun filterBy(vararg titles: String) {
        tab.findViewById<ToggleView>(R.id.filter).performClick()
        main.supportFragmentManager.executePendingTransactions()
        val filters = main.supportFragmentManager.findFragmentByTag("filters")!!.requireView()
        val rows = filters.findViewById<RecyclerView>(R.id.recycler_view)
        for (title in titles) {
            var at = -1
            // The index is assigned inside the poll and kept after it; a row titled like a zone
            // shows up only once zones have loaded.
            waitUntil { at = (rows.adapter as RecyclerViewAdapter<FiltersFragment.Row>).items.indexOfFirst { it.title == title }; at >= 0 }
            rows.scrollToPosition(at)
            waitUntil { rows.findViewHolderForAdapterPosition(at) != null }
            rows.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        }
        filters.findViewById<View>(R.id.done_button).performClick()
    }

    @Test
    fun lowBatteryFilterListsTheUnitsOfThoseLocks() {
        openUnitsTab("manager@example.com", "manager123")
        filterBy(main.getString(R.string.low_battery))
        waitUntil { names() == listOf("102") }
    }

    /** Before any controller is installed, "no unit controller" in a zone lists every unit of that zone. */
    @Test
    fun noUnitControllerFilterInAZoneListsItsUnitsWhenNoneHasAController() {
        // Removes every lock that has a unitUUID, going from the last index down so that each
        // removal leaves the indices still to be visited unchanged (with 4 locks, removing index 3
        // and then 1 keeps index 1 valid).
        stub.server.state.getJSONArray("locks").let { l -> (l.length() - 1 downTo 0).filter { l.getJSONObject(it).optString("unitUUID").isNotEmpty() }.forEach { l.remove(it) } }
        openUnitsTab("manager@example.com", "manager123")
        filterBy(main.getString(R.string.no_unit_controller), "Building B")
        // With no unit controllers left, both of Building B's units are listed.
        waitUntil { names() == listOf("103", "Front Gate") }
    }
}
