/*
 * Tests the note, comment, site map and map-management screens under Robolectric, after signing in
 * with the role each screen is used by. Results are checked in the stub server's state or in the
 * local database, with waitUntil polling until asynchronous saves, deletes and loads have landed.
 * The site map tests first fetch the map or the gateway stats through ApiClient and wait for its
 * callback, so each screen opens only after that fetch.
 */
package com.ixlatix.storagesmartentry.install

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.ui.notes.AddUnitNoteActivity
import com.ixlatix.storagesmartentry.ui.notes.NoteCommentsActivity
import com.ixlatix.storagesmartentry.ui.sitemap.ManageSiteMapsActivity
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapActivity
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapLegendDialogFragment
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Creating a task, its comments, a site map and its legend, and managing downloaded maps: screens started as their callers start them. */
@RunWith(RobolectricTestRunner::class)
class InstallTest : UnitsTest() {

    @Test
    fun reportedIssueBecomesANoteOnTheServer() {
        signIn("tenant@example.com", "tenant123")
        // Built without extras, yet the saved note must carry site-1.
        val activity = Robolectric.buildActivity(AddUnitNoteActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.title_edit_text).setText("Gate")
        activity.findViewById<EditText>(R.id.message_edit_text).setText("The gate does not close")
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        // The screen finishing marks the save as done; the newest note is then the last element of
        // the server's notes array.
        waitUntil { activity.isFinishing }
        val note = stub.server.state.getJSONArray("notes").let { it.getJSONObject(it.length() - 1) }
        assertEquals("The gate does not close", note.getString("description"))
        assertEquals("site-1", note.getString("siteUUID"))
    }

    @Test
    fun deletedMapLeavesTheList() {
        signIn("manager@example.com", "manager123")
        var done = false
        // The map is fetched before the screen opens, so the manage screen has one row to list.
        ApiClient(app).getSiteMap { _, _ -> done = true }
        waitUntil { done }
        val activity = Robolectric.buildActivity(ManageSiteMapsActivity::class.java,
            Intent(app, ManageSiteMapsActivity::class.java).putExtra("siteUUID", "site-1")).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount == 1 }
        // The row's accessory starts a delete that confirm accepts; both the list and the local
        // maps table must then be empty.
        list.getChildAt(0).findViewById<android.view.View>(R.id.accessory).performClick()
        confirm()
        waitUntil { list.childCount == 0 }
        // -1 marks the count as not yet read, so waitUntil cannot pass before fetchAllMaps
        // answers.
        var maps = -1
        DatabaseHelper(app).fetchAllMaps { maps = it.size }
        waitUntil { maps == 0 }
    }

    @Test
    fun ownCommentOpensForEditAndDeleteAndAnothersDoesNot() {
        signIn("support@example.com", "support123")
        val activity = Robolectric.buildActivity(NoteCommentsActivity::class.java,
            Intent(app, NoteCommentsActivity::class.java).putExtra("noteUUID", "note-1")).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Runs the pending fragment transactions before looking up the "comments" tag, so a sheet
        // that was just shown or just dismissed is seen at once.
        fun sheet(): View? = activity.supportFragmentManager.run { executePendingTransactions(); findFragmentByTag("comments")?.view }
        fun tap(row: Int) { list.getChildAt(row).performClick(); waitUntil { sheet() != null } }
        // The first note's comments as held in the server state.
        fun stored() = stub.server.state.getJSONArray("notes").getJSONObject(0).getJSONArray("comments")
        waitUntil { list.childCount == 1 }
        // The existing comment belongs to another user, so tapping it must not open the sheet.
        list.getChildAt(0).performClick()
        assertNull(sheet())

        // Adding opens an empty sheet; saving it closes the sheet and adds a second row.
        activity.findViewById<View>(R.id.add_button).performClick()
        waitUntil { sheet() != null }
        sheet()!!.apply { findViewById<EditText>(R.id.comment_et).setText("Oiled"); findViewById<View>(R.id.save_button).performClick() }
        waitUntil { list.childCount == 2 && sheet() == null }
        // Row 1 is the test user's own new comment, so a tap opens it for editing, and the saved
        // edit replaces that comment in the server state.
        tap(1)
        sheet()!!.apply { findViewById<EditText>(R.id.comment_et).setText("Oiled twice"); findViewById<View>(R.id.save_button).performClick() }
        waitUntil { sheet() == null }
        assertEquals("Oiled twice", stored().getJSONObject(1).getString("comment"))
        tap(1)
        // Delete needs confirming; afterwards one row and one server comment remain.
        sheet()!!.findViewById<View>(R.id.delete_button).performClick()
        confirm()
        waitUntil { list.childCount == 1 }
        assertEquals(1, stored().length())
    }

    @Test
    fun siteMapFillsUnitsByRentalStateThenByLegendChoice() {
        signIn("manager@example.com", "manager123")
        var done = false
        ApiClient(app).getSiteMap { _, _ -> done = true }
        waitUntil { done }
        val activity = Robolectric.buildActivity(SiteMapActivity::class.java).setup().get()
        val web = org.robolectric.Shadows.shadowOf(activity.findViewById<android.webkit.WebView>(R.id.web_view))
        // Waits for the page to load; its style must first fill unit-101 with one colour for its
        // rental state, then with another once the status changes to LockStatus.
        waitUntil { web.lastLoadDataWithBaseURL != null }
        assert(web.lastLoadDataWithBaseURL.data.contains("[id=\"unit-101\"]{fill:#2B70C6}"))
        activity.statusChanged(com.ixlatix.storagesmartentry.ui.sitemap.SiteMapStatusType.LockStatus)
        waitUntil { web.lastLoadDataWithBaseURL.data.contains("[id=\"unit-101\"]{fill:#D11717}") }
    }

    @Test
    fun legendClosedBeforeItsSignalTimestampArrives() {
        // Sets a diagExpiration on the gateway before signing in and fetching the gateway stats.
        stored("gateways", "gw-1").put("diagExpiration", "2030-01-01T00:00:00Z")
        signIn("manager@example.com", "manager123")
        var done = false
        ApiClient(app).gatewayStats { done = true }
        waitUntil { done }
        val activity = Robolectric.buildActivity(SiteMapActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.legend_button).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        val legend = activity.supportFragmentManager.findFragmentByTag("legend") as SiteMapLegendDialogFragment
        val updated = legend.requireView().findViewById<TextView>(R.id.last_updated_tv)
        // Selects the fifth tab and then dismisses the legend at once, before its timestamp has
        // been written.
        legend.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.select()
        legend.dismiss()
        activity.supportFragmentManager.executePendingTransactions()
        // The timestamp arrives after the legend closed: it lands on the closed legend's view.
        waitUntil { updated.text.startsWith(app.getString(R.string.updated)) }
    }
}
