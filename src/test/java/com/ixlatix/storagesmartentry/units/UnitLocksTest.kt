/*
 * A Robolectric test unlocks and locates a tenant's unit from its row in UnitLocksActivity. The
 * lock is placed in range of NokeRadio and scanned for 3000 ms before the screen opens. The test
 * then waits until the first adapter item is discovered and its cell is bound, taps the unlock and
 * locate buttons, and checks the stub server's state. An @After step stops scanning and takes the
 * lock out of range.
 */
package com.ixlatix.storagesmartentry.units

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.ui.units.UnitLocksActivity
import com.ixlatix.storagesmartentry.views.ClientUnitCell
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnitLocksTest : UnitsTest() {
    private val mac = "AA:BB:CC:00:01:01"

    /**
     * Runs after the test even when it fails, so scanning and the in-range lock do not carry into
     * other tests on the shared singletons.
     */
    @After
    fun leave() {
        NokeDeviceController.getInstance(app).stopScanning(app)
        NokeRadio.shared().takeOutOfRange(mac)
    }

    @Test
    fun tenantUnlocksAndLocatesFromTheLockRow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("tenant@example.com", "tenant123")
        // The lock must be in range before scanning starts, or the scan finds nothing.
        NokeRadio.shared().placeInRange(mac, "101", -60, "2.1", false)
        NokeDeviceController.getInstance(app).startScanning(3000)
        // Idles the main looper for the full scan duration passed to startScanning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        val intent = Intent(app, UnitLocksActivity::class.java).putExtra("unitUUID", "unit-101")
            .putExtra("unitUserUUID", "user-tenant").putExtra("rentalState", RentalState.Rented.ordinal)
        val activity = Robolectric.buildActivity(UnitLocksActivity::class.java, intent).setup().get()
        // The cell's buttons act on the lock only once the item has reached the Discovered state.
        waitUntil { activity.adapter?.items?.firstOrNull()?.connectionState == ConnectionState.Discovered }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        val cell = list.findViewHolderForAdapterPosition(0)!!.itemView as ClientUnitCell

        cell.button.performClick()
        // The whole server state is searched for this event name, so it does not matter which
        // collection records it.
        waitUntil { stub.server.state.toString().contains("unlock.accessed_online_phone_bt") }
        cell.locateButton.performClick()
        waitUntil { stored("locks", "lock-101").has("locatedAt") }
    }
}
