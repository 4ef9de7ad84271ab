/*
 * Checks the tenant's notification settings screen. It waits until seven rows are bound and reads
 * heading texts at fixed positions. It then toggles the switch in row 2 and reads back the first
 * preference entry stored on the first user record of the server state.
 */
package com.ixlatix.storagesmartentry.more

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.ui.more.NotificationSettingsActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Notification settings: a tenant's preferences come from the stand-in, show under the tenant's headings, and a toggle sends them all back. */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest : UnitsTest() {

    @Test
    fun tenantTogglesSmsForFacilityNotifications() {
        signIn("tenant@example.com", "tenant123")
        val activity = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Positions are fixed once seven rows are bound: position 1 must hold the notifications
        // heading and position 5 the facility messages heading.
        waitUntil { list.childCount == 7 }
        val text = { i: Int -> list.getChildAt(i).findViewById<TextView>(R.id.text_view).text.toString() }
        assertEquals(activity.getString(R.string.notifications), text(1))
        assertEquals(activity.getString(R.string.facility_messages), text(5))

        // The switch in row 2 turns SMS on. The first stored entry must be otherNotifications with
        // notificationsSMS true.
        list.getChildAt(2).findViewById<SwitchCompat>(R.id.cell_switch).performClick()
        waitUntil { stub.server.state.getJSONArray("users").getJSONObject(0).has("notificationPreferences") }
        val sent = stub.server.state.getJSONArray("users").getJSONObject(0).getJSONArray("notificationPreferences").getJSONObject(0)
        assertEquals("otherNotifications", sent.getString("notificationsType"))
        assertEquals(true, sent.getBoolean("notificationsSMS"))
    }
}
