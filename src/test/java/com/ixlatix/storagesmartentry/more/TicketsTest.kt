/*
 * Tests the support-ticket list, ticket creation and password change screens under Robolectric.
 * Each test signs in and builds the activity directly. It then checks the outcome either in the
 * next started Intent or in the server state held by stub. The ticket list holds one ticket whose
 * tap opens the editor with it. A new ticket lands after that one. The password only changes when
 * the current one matches.
 */
package com.ixlatix.storagesmartentry.more

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.SESupportTicket
import com.ixlatix.storagesmartentry.ui.account.ChangePasswordActivity
import com.ixlatix.storagesmartentry.ui.more.CreateSupportTicketActivity
import com.ixlatix.storagesmartentry.ui.more.EditSupportTicketActivity
import com.ixlatix.storagesmartentry.ui.more.SupportTicketsActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Listing and creating support tickets, changing the password: the screens More and Account start. */
@RunWith(RobolectricTestRunner::class)
class TicketsTest : UnitsTest() {

    @Test
    fun ticketsListFromTheStandInAndOpenForAnAddition() {
        signIn("manager@example.com", "manager123")
        val activity = Robolectric.buildActivity(SupportTicketsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Exactly one row must bind, and it shows the ticket already on the server.
        waitUntil { list.childCount == 1 }
        assertEquals("Gate is slow to open", list.getChildAt(0).findViewById<TextView>(R.id.text_view).text.toString())

        // The tapped row passes its ticket to EditSupportTicketActivity as a parcelable extra
        // under ticket, with id 1.
        list.getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EditSupportTicketActivity::class.java.name, next.component?.className)
        assertEquals(1, next.getParcelableExtra<SESupportTicket>("ticket")?.id)
    }

    @Test
    fun newTicketIsStoredByTheStandIn() {
        signIn("manager@example.com", "manager123")
        val activity = Robolectric.buildActivity(CreateSupportTicketActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edit_text).setText("Keypad dead")
        activity.findViewById<View>(R.id.save_button).performClick()
        waitUntil { activity.isFinishing }
        // Read at index 1 because the ticket already on the server sits at index 0.
        assertEquals("Keypad dead", stub.server.state.getJSONArray("supportTickets").getJSONObject(1).getString("content"))
    }

    @Test
    fun passwordChangesOnlyWithTheCurrentOne() {
        signIn("tenant@example.com", "tenant123")
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val field = { id: Int, text: String -> activity.findViewById<EditText>(id).setText(text) }
        // A wrong current password must bring up a dialog and leave the screen open. The new and
        // confirm fields keep secret9 for the retry.
        field(R.id.current_password, "wrong")
        field(R.id.new_password, "secret9")
        field(R.id.confirm_password, "secret9")
        activity.findViewById<View>(R.id.save_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertFalse(activity.isFinishing)

        // Only the current password is corrected. Saving must then finish the screen and store
        // secret9 on the tenant's server record.
        field(R.id.current_password, "tenant123")
        activity.findViewById<View>(R.id.save_button).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("secret9", stored("users", "user-tenant").getString("password"))
    }
}
