package com.ixlatix.storagesmartentry.install

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.ui.notes.AddUnitNoteActivity
import com.ixlatix.storagesmartentry.ui.sitemap.ManageSiteMapsActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J95 create a task, J101 manage downloaded maps: screens started as their callers start them. */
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
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.childCount == 0 }
        var maps = -1
        DatabaseHelper(app).fetchAllMaps { maps = it.size }
        waitUntil { maps == 0 }
    }
}
