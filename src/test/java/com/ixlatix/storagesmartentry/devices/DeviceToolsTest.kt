/*
 * Drives three device tool screens under Robolectric, each started with an Intent whose "device"
 * extra is built from a MAC address, and checks what they leave in the stored lock records. Every
 * test signs in first, then waits with waitUntil, because loading, saving and syncing finish
 * asynchronously. The settings test shows that a rejected value saves nothing and an accepted one
 * saves the whole settings object. The diagnostics test looks for a seeded reading in the list.
 * The sync test puts a simulated controller in range through NokeRadio and always takes it out
 * again in a finally block.
 */
package com.ixlatix.storagesmartentry.devices

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.ui.units.DiagnosticLockActivity
import com.ixlatix.storagesmartentry.ui.units.LockSettingsActivity
import com.ixlatix.storagesmartentry.ui.units.SyncUnitControllerActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Lock settings, diagnostics and sync: started with their "device" extra as device detail does. */
@RunWith(RobolectricTestRunner::class)
class DeviceToolsTest : UnitsTest() {

    /**
     * Reads the EditText text of each row that is currently laid out, in child order; a row
     * without edit_text gives the string "null", since toString is applied to the null-safe chain.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<EditText>(R.id.edit_text)?.text.toString() }

    @Test
    fun lockSettingsLoadFromTheServerAndEachEditSendsThemAll() {
        signIn("manager@example.com", "manager123")
        val intent = Intent(app, LockSettingsActivity::class.java).putExtra("device", device("AA:BB:CC:00:01:01"))
        val activity = Robolectric.buildActivity(LockSettingsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the first row shows the loaded value 100, so the edits below start from
        // loaded settings and not from an empty list.
        waitUntil { list.childCount > 0 && texts(list)[0] == "100" }
        val fireTime = list.getChildAt(0).findViewById<EditText>(R.id.edit_text)

        // Pressing Done in the IME is what submits the value; 300 must be refused, with a dialog
        // shown and no settings object on the stored lock.
        fireTime.setText("300")
        fireTime.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertNotNull(ShadowDialog.getLatestDialog())
        assertFalse(stored("locks", "lock-101").has("settings"))

        // 120 is accepted, so the settings object appears on the stored lock with fireTime 120.
        fireTime.setText("120")
        fireTime.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { stored("locks", "lock-101").optJSONObject("settings")?.optInt("fireTime") == 120 }
        // capFireVoltage was never edited, yet it arrives with 45, showing that one edit sends
        // every setting.
        assertEquals(45, stored("locks", "lock-101").getJSONObject("settings").getInt("capFireVoltage"))
    }

    @Test
    fun diagnosticsShowTheServersLatestMeshReadings() {
        signIn("manager@example.com", "manager123")
        // Seeds linkQuality 55 on the stored lock before the screen loads it.
        stored("locks", "lock-101").put("linkQuality", 55)
        val intent = Intent(app, DiagnosticLockActivity::class.java).putExtra("device", device("AA:BB:CC:00:01:01"))
        val list = Robolectric.buildActivity(DiagnosticLockActivity::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        // A RecyclerView lays out only visible rows, so each poll scrolls to position 8 before
        // searching the row texts for "55".
        waitUntil { list.scrollToPosition(8); "55" in texts(list) }
    }

    @Test
    fun syncSendsTheServersCommandsToTheControllerAndClearsItsSyncFlag() {
        // The flag is set before signing in; the test passes only once both the stored lock and
        // the local device record have lost it.
        stored("locks", "lock-gate").put("syncFlag", 1)
        signIn("manager@example.com", "manager123")
        // Location permission is granted so the screen is allowed to scan for the controller.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gate = device("AA:BB:CC:00:00:01")
        NokeRadio.shared().placeInRange(gate.mac, gate.name, -60, "3K-2.1", false)
        try {
            val intent = Intent(app, SyncUnitControllerActivity::class.java).putExtra("device", gate)
            val activity = Robolectric.buildActivity(SyncUnitControllerActivity::class.java, intent).setup().get()
            // Lets two seconds of main-looper time pass before the tap, giving the screen's scan
            // time to find the in-range gate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            activity.findViewById<TextView>(R.id.sync_button).performClick()
            // device(gate.mac) is read again on every poll, so the check sees the local record's
            // current syncFlag.
            waitUntil { !stored("locks", "lock-gate").has("syncFlag") && device(gate.mac).syncFlag == null }
            assertEquals(activity.getString(R.string.sync_complete), activity.findViewById<TextView>(R.id.instructions_tv).text.toString())
        } finally {
            NokeRadio.shared().takeOutOfRange(gate.mac)
        }
    }
}
