/*
 * Builds the help, ticket-edit and access-code detail screens under Robolectric with the same
 * extras their callers use: a ticket parcelable under ticket and an access code under accessCode.
 * Outcomes are read from the next started intent or from the server state, which is either the
 * ticket content or a resentAt field on the code.
 */
package com.ixlatix.storagesmartentry.more

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode
import com.ixlatix.storagesmartentry.database.entities.SESupportTicket
import com.ixlatix.storagesmartentry.ui.more.AccessCodeDetailActivity
import com.ixlatix.storagesmartentry.ui.more.EditSupportTicketActivity
import com.ixlatix.storagesmartentry.ui.more.HelpAndSupportActivity
import com.ixlatix.storagesmartentry.ui.more.HelpDetailActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Help topics, adding to a ticket, resending an access code: screens started as their callers start them. */
@RunWith(RobolectricTestRunner::class)
class SupportTest : UnitsTest() {

    @Test
    fun helpTopicOpensItsDetail() {
        signIn("tenant@example.com", "tenant123")
        val activity = Robolectric.buildActivity(HelpAndSupportActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { grid.childCount > 0 }
        // Tapping the first tile starts HelpDetailActivity. That intent is fed straight into a new
        // activity, whose title must be the start_here string.
        grid.getChildAt(0).performClick()

        val detail = Robolectric.buildActivity(HelpDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(activity.getString(R.string.start_here), detail.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun ticketAdditionIsAppendedAndAnEmptyOneIsNotSent() {
        signIn("manager@example.com", "manager123")
        val intent = Intent(app, EditSupportTicketActivity::class.java).putExtra("ticket", SESupportTicket(1, "Gate is slow to open"))
        val activity = Robolectric.buildActivity(EditSupportTicketActivity::class.java, intent).setup().get()
        val save = activity.findViewById<View>(R.id.save_button)

        // Saving with nothing typed must not close the screen. Thread.sleep gives background
        // threads time to run, and idling the looper then runs whatever they posted.
        save.performClick()
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        assertFalse(activity.isFinishing)

        // The addition is joined to the existing content with a blank line between them. Gate is
        // slow to open plus Still slow becomes the two texts separated by two newlines.
        activity.findViewById<EditText>(R.id.edit_text).setText("Still slow")
        save.performClick()
        waitUntil { activity.isFinishing }
        assertEquals("Gate is slow to open\n\nStill slow", stub.server.state.getJSONArray("supportTickets").getJSONObject(0).getString("content"))
    }

    @Test
    fun accessCodeDetailResendsTheCode() {
        signIn("manager@example.com", "manager123")
        val intent = Intent(app, AccessCodeDetailActivity::class.java).putExtra("accessCode", SEAccessCode("code-1", "1234"))
        val list = Robolectric.buildActivity(AccessCodeDetailActivity::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        // Seven rows must be bound: row 0 shows the code 1234 and row 6 holds the resend button.
        waitUntil { list.childCount == 7 }
        assertEquals("1234", list.getChildAt(0).findViewById<EditText>(R.id.edit_text).text.toString())

        list.getChildAt(6).findViewById<View>(R.id.button).performClick()
        // Success shows on the server as a resentAt field on code-1.
        waitUntil { stored("accessCodes", "code-1").has("resentAt") }
    }
}
