package com.ixlatix.storagesmartentry.install

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.models.NoteComment
import com.ixlatix.storagesmartentry.ui.notes.AddUnitNoteActivity
import com.ixlatix.storagesmartentry.ui.notes.NoteCommentDetailDialogFragment
import com.ixlatix.storagesmartentry.ui.notes.NoteCommentsDelegate
import com.ixlatix.storagesmartentry.ui.sitemap.ManageSiteMapsActivity
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Creating a task, its comments, a site map and managing downloaded maps: screens started as their callers start them. */
@RunWith(RobolectricTestRunner::class)
class InstallTest : UnitsTest() {

    @Test
    fun reportedIssueBecomesANoteOnTheServer() {
        signIn("tenant@example.com", "tenant123")
        val activity = Robolectric.buildActivity(AddUnitNoteActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.title_edit_text).setText("Gate")
        activity.findViewById<EditText>(R.id.message_edit_text).setText("The gate does not close")
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        waitUntil { activity.isFinishing }
        val note = stub.server.state.getJSONArray("notes").let { it.getJSONObject(it.length() - 1) }
        assertEquals("The gate does not close", note.getString("description"))
        assertEquals("site-1", note.getString("siteUUID"))
    }

    @Test
    fun deletedMapLeavesTheList() {
        signIn("manager@example.com", "manager123")
        var done = false
        ApiClient(app).getSiteMap { _, _ -> done = true }
        waitUntil { done }
        val activity = Robolectric.buildActivity(ManageSiteMapsActivity::class.java,
            Intent(app, ManageSiteMapsActivity::class.java).putExtra("siteUUID", "site-1")).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount == 1 }
        list.getChildAt(0).findViewById<android.view.View>(R.id.accessory).performClick()
        confirm()
        waitUntil { list.childCount == 0 }
        var maps = -1
        DatabaseHelper(app).fetchAllMaps { maps = it.size }
        waitUntil { maps == 0 }
    }

    @Test
    fun commentIsAddedEditedAndDeleted() {
        signIn("manager@example.com", "manager123")
        val host = Robolectric.buildActivity(AddUnitNoteActivity::class.java).setup().get()
        var shown: List<NoteComment> = listOf()
        fun sheet(comment: NoteComment?) = NoteCommentDetailDialogFragment().apply {
            noteUUID = "note-1"; this.comment = comment
            delegate = object : NoteCommentsDelegate { override fun commentsDidChange(comments: List<NoteComment>) { shown = comments } }
            show(host.supportFragmentManager, "comments"); host.supportFragmentManager.executePendingTransactions()
        }
        fun stored() = stub.server.state.getJSONArray("notes").getJSONObject(0).getJSONArray("comments")

        sheet(null).view!!.apply { findViewById<EditText>(R.id.comment_et).setText("Oiled"); findViewById<android.view.View>(R.id.save_button).performClick() }
        waitUntil { shown.size == 2 }
        sheet(shown[1]).view!!.apply { findViewById<EditText>(R.id.comment_et).setText("Oiled twice"); findViewById<android.view.View>(R.id.save_button).performClick() }
        waitUntil { shown.getOrNull(1)?.comment == "Oiled twice" }
        assertEquals("Oiled twice", stored().getJSONObject(1).getString("comment"))
        sheet(shown[1]).view!!.findViewById<android.view.View>(R.id.delete_button).performClick()
        confirm()
        waitUntil { shown.size == 1 }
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
        waitUntil { web.lastLoadDataWithBaseURL != null }
        assert(web.lastLoadDataWithBaseURL.data.contains("[id=\"unit-101\"]{fill:#2B70C6}"))
        activity.statusChanged(com.ixlatix.storagesmartentry.ui.sitemap.SiteMapStatusType.LockStatus)
        waitUntil { web.lastLoadDataWithBaseURL.data.contains("[id=\"unit-101\"]{fill:#D11717}") }
    }
}
