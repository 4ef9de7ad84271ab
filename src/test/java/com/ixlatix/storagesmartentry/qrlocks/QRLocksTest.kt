/*
 * Robolectric tests cover the queue of pending QR locks kept in the local database: uploading it
 * from QRLocksActivity, and editing one pending lock in QRLockDetailActivity. pending saves a lock
 * to the queue, and queuedMacs reads the queue back through the database's asynchronous callback.
 * The upload test checks the stub server's locks and units as well as what is left in the queue.
 */
package com.ixlatix.storagesmartentry.qrlocks

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.ui.qrscanner.QRLockDetailActivity
import com.ixlatix.storagesmartentry.ui.qrscanner.QRLocksActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Uploading the pending QR locks, and editing a pending lock. */
@RunWith(RobolectricTestRunner::class)
class QRLocksTest : UnitsTest() {

    /**
     * Builds a pending lock for the given MAC that also uses the unit string as its name, saves it
     * to the queue and returns it.
     */
    private fun pending(mac: String, unit: String) =
        QRLock(mac, "rentable", unit, 0, "2E", unit, 0, "zone-2", "Building B", "Door", "2E-2.1", false).also { DatabaseHelper(app).saveQrLock(it) }

    /**
     * Polls until the callback has delivered a list; a null result from the callback leaves macs
     * null, so waitUntil keeps waiting.
     */
    private fun queuedMacs(): List<String>? {
        var macs: List<String>? = null
        DatabaseHelper(app).allQrLocks { macs = it?.map { lock -> lock.mac } }
        waitUntil { macs != null }
        return macs
    }

    @Test
    fun uploadCreatesTheLocksAndKeepsTheFailedOneQueued() {
        signIn("manager@example.com", "manager123")
        pending("AA:BB:CC:00:09:05", "105")
        pending("AA:BB:CC:00:01:01", "101")
        val activity = Robolectric.buildActivity(QRLocksActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Both queued locks must be listed before the upload; after it, the list drops to the
        // single lock that stayed queued.
        waitUntil { list.childCount == 2 }

        activity.findViewById<View>(R.id.upload_button).performClick()
        confirm()
        waitUntil { list.childCount == 1 }
        // single() fails if the server holds no lock with this MAC, or more than one.
        val made = stub.server.state.getJSONArray("locks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.optString("mac") == "AA:BB:CC:00:09:05" }
        assertEquals("105", made.optString("name"))
        // The created lock's unit takes the zone given to pending ("zone-2").
        assertEquals(listOf("zone-2"), stored("units", made.optString("unitUUID")).getJSONArray("zoneUUIDs").let { z -> (0 until z.length()).map { z.getString(it) } })
        assertEquals(listOf("AA:BB:CC:00:01:01"), queuedMacs())
    }

    @Test
    fun editedNameOfAPendingLockIsKeptOnBack() {
        val lock = pending("AA:BB:CC:00:09:06", "106")
        val detail = Robolectric.buildActivity(QRLockDetailActivity::class.java,
            Intent(app, QRLockDetailActivity::class.java).putExtra("lock", lock as Parcelable)).setup().get()
        detail.findViewById<EditText>(R.id.name_edit_text).setText("106 East")
        // Back is pressed without tapping any save button; the edited name must still reach the
        // database.
        detail.onBackPressed()
        var name: String? = null
        // singleOrNull gives null unless exactly one lock is queued.
        DatabaseHelper(app).allQrLocks { name = it?.singleOrNull()?.name }
        waitUntil { name == "106 East" }
    }
}
