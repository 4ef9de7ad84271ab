/*
 * Robolectric tests cover the two sides of manager access to a tenant's unit. A tenant approves a
 * manager's request in HandleAccessRequestActivity, which sets shareWManagers on the stub server.
 * A manager first asks for the tenant's PIN through ApiClient, then enters it in
 * EnterPinUnlockActivity. A wrong PIN leaves the lock locked, and the right PIN unlocks it.
 */
package com.ixlatix.storagesmartentry.units

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.ui.units.EnterPinUnlockActivity
import com.ixlatix.storagesmartentry.ui.units.HandleAccessRequestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccessRequestTest : UnitsTest() {

    @Test
    fun tenantApprovesManagersAccessRequest() {
        signIn("tenant@example.com", "tenant123")
        // The message extra is the text shown to the tenant, as the next assertion checks.
        val intent = Intent(app, HandleAccessRequestActivity::class.java).putExtra("unitUUID", "unit-101").putExtra("message", "Mia asks to open 101")
        val activity = Robolectric.buildActivity(HandleAccessRequestActivity::class.java, intent).setup().get()
        assertEquals("Mia asks to open 101", activity.findViewById<TextView>(R.id.message).text.toString())

        activity.findViewById<View>(R.id.approve_button).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(stored("units", "unit-101").getBoolean("shareWManagers"))
    }

    @Test
    fun managerUnlocksOccupiedUnitWithTheTenantsPin() {
        signIn("manager@example.com", "manager123")
        var asked = false
        // A null callback argument means the request succeeded, so asked turns true only on
        // success.
        ApiClient(app).unlockRequestPin("user-tenant") { asked = it == null }
        waitUntil { asked }
        // The PIN is the one the stub server generated for the first PIN request.
        val pin = stub.server.state.getJSONArray("pinRequests").getJSONObject(0).getString("pin")
        val intent = Intent(app, EnterPinUnlockActivity::class.java).putExtra("unitUUID", "unit-101")
        val activity = Robolectric.buildActivity(EnterPinUnlockActivity::class.java, intent).setup().get()
        val pinText = activity.findViewById<EditText>(R.id.pin_edit_text)

        // Picks a PIN that is sure to be wrong: "0001" when the real PIN is "0000", otherwise
        // "0000".
        pinText.setText(if (pin == "0000") "0001" else "0000")
        activity.findViewById<View>(R.id.unlock_button).performClick()
        // A wrong PIN shows a dialog, and the lock's hardware state stays "Locked".
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Locked", stored("locks", "lock-101").optString("hwState"))

        pinText.setText(pin)
        activity.findViewById<View>(R.id.unlock_button).performClick()
        waitUntil { stored("locks", "lock-101").optString("hwState") == "Unlocked" }
    }
}
