/*
 * Robolectric tests cover UnitDetailActivity for managers and tenants: renaming, sharing with
 * managers and revoking, checkout, gate holds, declining a share, locating, choosing an unlock
 * method and unshackling. open waits until the rows are built and the adapter shows all of them.
 * row scrolls a titled row into view and returns its bound view, so rows further down can be
 * tapped. Each test asserts on the stub server's stored records, the activity's own state, or the
 * app's preferences. withoutCrashes also turns an exception thrown on another thread into a test
 * failure.
 */
package com.ixlatix.storagesmartentry.units

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.UnlockMethod
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.units.UnitDetailActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UnitDetailTest : UnitsTest() {

    private fun open(unitUUID: String): UnitDetailActivity {
        val intent = Intent(app, UnitDetailActivity::class.java).putExtra("unitUUID", unitUUID)
        val activity = Robolectric.buildActivity(UnitDetailActivity::class.java, intent).setup().get()
        // The adapter count must equal rows.size; a smaller count means the list has not yet
        // caught up with the rows.
        waitUntil { activity.rows.isNotEmpty() && activity.recyclerView.adapter?.itemCount == activity.rows.size }
        return activity
    }

    /** The bound view of the row titled [title]. */
    private fun UnitDetailActivity.row(title: String): View {
        // The rows are built again once the unit's locks are read, so the row is looked up until it is there.
        var view: View? = null
        // scrollToPosition makes the RecyclerView lay out and bind the row; until then
        // findViewHolderForAdapterPosition gives null, and polling continues.
        waitUntil {
            val i = rows.indexOfFirst { it.title == title }
            if (i >= 0) recyclerView.scrollToPosition(i)
            view = if (i >= 0) recyclerView.findViewHolderForAdapterPosition(i)?.itemView else null
            view != null
        }
        return view!!
    }

    @Test
    fun managerSeesAndRenamesUnit() {
        signIn("manager@example.com", "manager123")
        val activity = open("unit-101")
        // The first two rows hold the unit's name and its rental state.
        assertEquals(listOf("101", "Rented"), activity.rows.take(2).map { it.value })

        activity.saveTapped(activity.getString(R.string.name), "101B")
        waitUntil { stored("units", "unit-101").getString("name") == "101B" }
    }

    @Test
    fun tenantSharesAndRevokesWithManagers() {
        signIn("tenant@example.com", "tenant123")
        val activity = open("unit-101")
        val share = activity.getString(R.string.share)
        // A unit not shared with managers shows the share-with-facility text in the share row.
        assertEquals(activity.getString(R.string.share_access_facility), activity.row(share).findViewById<TextView>(R.id.text_view).text)

        activity.row(share).performClick()
        confirm()
        // Both the server record and the activity's loaded unit must change, so the row label
        // below reflects the new state.
        waitUntil { stored("units", "unit-101").getBoolean("shareWManagers") && activity.unit.shareWManagers }
        waitUntil { activity.row(share).findViewById<TextView>(R.id.text_view).text == activity.getString(R.string.revoke_access_facility) }

        activity.row(share).performClick()
        confirm()
        waitUntil { !stored("units", "unit-101").getBoolean("shareWManagers") && !activity.unit.shareWManagers }
    }

    @Test
    fun tenantChecksOut() {
        signIn("tenant@example.com", "tenant123")
        val activity = open("unit-101")
        activity.row(activity.getString(R.string.checkout)).findViewById<View>(R.id.delete).performClick()
        confirm()
        waitUntil { stored("units", "unit-101").getString("rentalState") == "Vacant" }
    }

    @Test
    fun managerHoldsGateOpenAndEndsTheHold() {
        // Sets every weekday to open from "00:00" to "24:00" on the stored site before sign-in, so
        // the hold falls inside site hours and needs no forced-open confirmation.
        val hours = JSONObject()
        listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday").forEach {
            hours.put(it, JSONObject().put("openTime", "00:00").put("closeTime", "24:00"))
        }
        stored("sites", "site-1").put("hours", hours)
        signIn("manager@example.com", "manager123")
        val activity = open("unit-gate")
        // The button is looked up again on each call, because the row can be rebound after the
        // hold changes.
        val button = { activity.row("hold_open").findViewById<TextView>(R.id.button) }
        waitUntil { button().text == activity.getString(R.string.hold_open) }

        button().performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("addHold")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("addHold")!!.requireView().findViewById<View>(R.id.hold_open_button).performClick()
        waitUntil { button().text == activity.getString(R.string.close) }
        // The hold is stored against the gate's lock.
        assertEquals("lock-gate", stub.server.state.getJSONArray("holds").getJSONObject(0).getString("lockUUID"))

        button().performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("holds")?.view != null }
        // Ending the hold removes it on the server, and the button label returns to hold open.
        activity.supportFragmentManager.findFragmentByTag("holds")!!.requireView().findViewById<View>(R.id.end_hold_button).performClick()
        waitUntil { button().text == activity.getString(R.string.hold_open) }
        assertEquals(0, stub.server.state.getJSONArray("holds").length())
    }

    /** Runs [block] and fails if another thread threw meanwhile (on a phone, that ends the app). */
    private fun withoutCrashes(block: () -> Unit) {
        // Throwables from any thread are collected while block runs; the earlier handler is
        // restored in finally even if block throws, and then the assertion runs only if block
        // returned normally.
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /** Declining reloads the unit, whose lock buttons are then updated on the UI thread. */
    @Test
    fun managerDeclinesTenantsShare() = withoutCrashes {
        signIn("manager@example.com", "manager123")
        val activity = open("unit-103")
        activity.row(activity.getString(R.string.decline_share)).findViewById<View>(R.id.button).performClick()
        confirm()
        waitUntil { !stored("units", "unit-103").getBoolean("shareWManagers") }
        // The decline-share row disappears once the reloaded unit is no longer shared.
        waitUntil { activity.rows.none { it.title == activity.getString(R.string.decline_share) } }
        // The reload's database task has ended once a later one answers.
        device("AA:BB:CC:00:01:03")
    }

    @Test
    fun tenantLocatesUnit() {
        signIn("tenant@example.com", "tenant123")
        val activity = open("unit-101")
        activity.row(activity.getString(R.string.locate)).findViewById<View>(R.id.button).performClick()
        // Locating stamps locatedAt on the lock on the server, and then the beep message dialog is
        // shown.
        waitUntil { stored("locks", "lock-101").has("locatedAt") }
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == activity.getString(R.string.unit_controller_beep) }
    }

    @Test
    fun tenantPicksOneTouchAsTheUnitsUnlockMethod() {
        signIn("tenant@example.com", "tenant123")
        val activity = open("unit-101")
        activity.row(activity.getString(R.string.unlock_method)).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("unlockMethod")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("unlockMethod")!!.requireView().findViewById<View>(R.id.one_touch_button).performClick()
        // The chosen method is stored in preferences under the lock's MAC and is read back right
        // after the tap.
        assertEquals(UnlockMethod.OneStep.name, SharedPreferencesHelper(app).getUnlockMethodForMac("AA:BB:CC:00:01:01"))
    }

    /** Scrolled down to as a user does, the unlock row binds before the unshackle row, which still unshackles the padlock. */
    @Test
    fun managerUnshacklesAPadlockInRange() {
        // Scanning needs fine-location permission, and the padlock has to be in range before the
        // scan starts.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        NokeRadio.shared().placeInRange("AA:BB:CC:00:01:03", "103", -60, "2P", false)
        try {
            signIn("manager@example.com", "manager123")
            NokeDeviceController.getInstance(app).startScanning(3000)
            // Idles the main looper through the 3000 ms scan window so the scan finishes before
            // the screen opens.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000))
            val activity = open("unit-103")
            activity.row("unlock")
            activity.row("unshackle").findViewById<View>(R.id.button).performClick()
            // The unshackle succeeds once the server's activity log has an entry for unit-103.
            waitUntil { stub.server.state.getJSONArray("activity").let { a -> (0 until a.length()).any { a.getJSONObject(it).optString("unitUUID") == "unit-103" } } }
        } finally {
            // The controller and radio are shared singletons, so they are reset even when the test
            // fails, to keep devices from leaking into other tests.
            NokeDeviceController.getInstance(app).apply { stopScanning(app); clearDevices() }
            NokeRadio.shared().takeOutOfRange("AA:BB:CC:00:01:03")
        }
    }
}
