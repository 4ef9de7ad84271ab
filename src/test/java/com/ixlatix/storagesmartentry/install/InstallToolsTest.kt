/*
 * Drives the installer and task screens under Robolectric: a test signs in as a seeded user, walks
 * from screen to screen, and checks both what the screens list and what ends up in
 * stub.server.state. The helpers work together. rows lays a RecyclerView out so its rows exist,
 * row finds one row by its text, and started pulls the Intent that the previous screen sent for a
 * given activity class. open then builds the next screen from that exact Intent. Steps that depend
 * on a server answer go through waitUntil before rows or server state are read.
 */
package com.ixlatix.storagesmartentry.install

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.models.SiteAudit
import com.ixlatix.storagesmartentry.models.UnitNote
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.install.InstallChecklistDetailActivity
import com.ixlatix.storagesmartentry.ui.units.SelectUnitsActivity
import com.ixlatix.storagesmartentry.ui.install.InstallerResourcesActivity
import com.ixlatix.storagesmartentry.ui.install.InstallerToolsActivity
import com.ixlatix.storagesmartentry.ui.install.SiteAuditDetailActivity
import com.ixlatix.storagesmartentry.ui.install.SiteAuditsActivity
import com.ixlatix.storagesmartentry.ui.install.TestAccessCodesActivity
import com.ixlatix.storagesmartentry.ui.more.MoreFragment
import com.ixlatix.storagesmartentry.ui.more.ToolDetailsActivity
import com.ixlatix.storagesmartentry.ui.notes.NoteDetailActivity
import com.ixlatix.storagesmartentry.ui.notes.UnitNotesActivity
import com.ixlatix.storagesmartentry.ui.units.DeviceDetailActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** Installer tools, the install checklist, site audits, test access codes, a unit's tasks, editing and completing a task. */
@RunWith(RobolectricTestRunner::class)
class InstallToolsTest : UnitsTest() {

    /**
     * Forcing a measure and layout at 480 by 5000 pixels makes RecyclerView bind its current
     * adapter items to child views before they are read. Only rows that fit in that height are
     * returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Returns null instead of throwing when the row has no TextView with this id, so row can scan
     * lists whose rows differ. The default id is R.id.text_view.
     */
    private fun text(row: View, id: Int = R.id.text_view) = row.findViewById<TextView>(id)?.text?.toString()

    /**
     * The lambda passed to waitUntil returns only a Boolean, so the matching row is looked up a
     * second time to return it. Example: row(list(tools), units + ": 4") goes on only once a row
     * reads exactly that count.
     */
    private fun row(list: RecyclerView, title: String, id: Int = R.id.text_view): View {
        waitUntil { rows(list).any { text(it, id) == title } }
        return rows(list).first { text(it, id) == title }
    }

    /**
     * Drains the application's queue of started activities until one targets cls. Intents for
     * other classes taken from the queue along the way are dropped, so a later call can't see
     * them. The condition both records the match in found and returns whether there was one, which
     * is why found!! is safe to return.
     */
    private fun started(cls: Class<*>): Intent {
        var found: Intent? = null
        waitUntil { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; found != null }
        return found!!
    }

    /**
     * setup runs the activity through create, start, resume and visible before the instance is
     * returned. The intent is either the one another screen started or a plain one.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T = Robolectric.buildActivity(cls, intent).setup().get()

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun installerToolsCountTheSiteAndOpenADevice() {
        signIn("installer@example.com", "installer123")
        val main = open(MainActivity::class.java)
        main.findViewById<View>(R.id.tab_more).performClick()
        // The More tab's list belongs to the MoreFragment's view, not the activity's. single()
        // fails if the tab added no MoreFragment or several.
        val more = main.supportFragmentManager.fragments.filterIsInstance<MoreFragment>().single().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Rows in the More list carry their label in title_text_view, so the lookup is given that
        // id.
        row(more, main.getString(R.string.installer_tools), R.id.title_text_view).performClick()
        val resources = open(InstallerResourcesActivity::class.java, started(InstallerResourcesActivity::class.java))
        row(list(resources), app.getString(R.string.installer_tools)).performClick()
        val tools = open(InstallerToolsActivity::class.java, started(InstallerToolsActivity::class.java))
        // Because row waits, these three lines both wait for and check the counts built from
        // server data: 4 units, 1 keypad and 1 gateway.
        row(list(tools), app.getString(R.string.units) + ": 4")
        row(list(tools), app.getString(R.string.keypads) + ": 1")
        row(list(tools), app.getString(R.string.gateways) + ": 1")
        // Opens the second row by position. The details screen it leads to is expected to list 3
        // rows.
        rows(list(tools))[1].performClick()
        val details = open(ToolDetailsActivity::class.java, started(ToolDetailsActivity::class.java))
        assertEquals(3, rows(list(details)).size)
        row(list(details), "101", R.id.title).performClick()
        // The device screen receives the unit's MAC address as the "mac" extra.
        assertEquals("AA:BB:CC:00:01:01", started(DeviceDetailActivity::class.java).getStringExtra("mac"))
    }

    @Test
    fun checklistNotesUnitsAndCompletionReachTheServer() {
        signIn("installer@example.com", "installer123")
        // The ShowInstallChecklistIntentFilter action makes MainActivity start the checklist
        // detail screen, and its Intent is replayed on the next line.
        open(MainActivity::class.java, Intent(app, MainActivity::class.java).setAction("ShowInstallChecklistIntentFilter"))
        val screen = open(InstallChecklistDetailActivity::class.java, started(InstallChecklistDetailActivity::class.java))
        // A local function, so each call rereads the first checklist from server state instead of
        // keeping an old copy.
        fun checklist() = stub.server.state.getJSONArray("installChecklists").getJSONObject(0)

        // Sets the text and then sends the Done editor action, as the keyboard would.
        row(list(screen), app.getString(R.string.complete_unit_notes)).findViewById<EditText>(R.id.edit_text).apply {
            setText("Wired"); onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        // The screen takes the server's answer before the units are picked, so a late answer can't undo them.
        waitUntil { screen.checklist?.completeNotes == "Wired" }
        // The picker is started for a result. Its Intent is kept as pick so the result can later
        // be delivered against that same request.
        row(list(screen), app.getString(R.string.complete_units) + ": 0").performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        val picker = open(SelectUnitsActivity::class.java, pick)
        // At least two units must have loaded before the first two rows are clicked.
        waitUntil { rows(list(picker)).size > 1 }
        rows(list(picker)).take(2).forEach { it.performClick() }
        picker.findViewById<View>(R.id.done_button).performClick()
        // The picker's result is handed to the checklist screen by hand, using the picker's own
        // result Intent.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // Both lists are checked. The next test shows the checklist starting with 2 incomplete
        // units, so picking two as complete should move it from 0 and 2 to 2 and 0.
        waitUntil { checklist().getJSONArray("completeUnits").length() == 2 && checklist().getJSONArray("incompleteUnits").length() == 0 }
        row(list(screen), app.getString(R.string.complete_units) + ": 2")
        // The last row's button sends the completion.
        rows(list(screen)).last().findViewById<View>(R.id.button).performClick()
        waitUntil { checklist().optString("completeStatus") == "complete" }
        // Completing the checklist must not overwrite the notes saved earlier.
        assertEquals("Wired", checklist().optString("completeNotes"))
    }

    @Test
    fun checklistKeepsThePickedListAndItsNotesWhenTurnedWhilePicking() {
        signIn("installer@example.com", "installer123")
        open(MainActivity::class.java, Intent(app, MainActivity::class.java).setAction("ShowInstallChecklistIntentFilter"))
        // Kept as a controller so the activity can be recreated in the middle of picking.
        val controller = Robolectric.buildActivity(InstallChecklistDetailActivity::class.java, started(InstallChecklistDetailActivity::class.java)).setup()
        val screen = controller.get()
        fun checklist() = stub.server.state.getJSONArray("installChecklists").getJSONObject(0)

        row(list(screen), app.getString(R.string.complete_unit_notes)).findViewById<EditText>(R.id.edit_text).apply {
            setText("Wired"); onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        waitUntil { screen.checklist?.completeNotes == "Wired" }
        // Opens the picker for the incomplete units, which read 2 at this point.
        row(list(screen), app.getString(R.string.incomplete_units) + ": 2").performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        val picker = open(SelectUnitsActivity::class.java, pick)
        waitUntil { rows(list(picker)).size > 1 }
        // Clicking only the first row changes the picked set. Afterwards the server must keep
        // exactly unit 102 as incomplete.
        rows(list(picker)).first().performClick()
        picker.findViewById<View>(R.id.done_button).performClick()
        // Destroys and rebuilds the screen, as turning the device would, before the result
        // arrives. The new instance therefore has to come back with the checklist and its notes.
        controller.recreate()
        // controller.get() now returns the recreated instance, and the result is delivered to it.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        waitUntil { checklist().getJSONArray("incompleteUnits").length() == 1 }
        assertEquals("""[{"id":102}]""", checklist().getJSONArray("incompleteUnits").toString())
        // Turning the device while picking must neither move units to complete nor lose the notes.
        assertEquals(0, checklist().getJSONArray("completeUnits").length())
        assertEquals("Wired", checklist().optString("completeNotes"))
    }

    @Test
    fun startedAuditIsCreatedAndOpened() {
        signIn("installer@example.com", "installer123")
        val audits = open(SiteAuditsActivity::class.java)
        // One audit is listed at the start, so the new audit is expected at index 1 of the
        // server's audits.
        waitUntil { rows(list(audits)).size == 1 }
        audits.findViewById<View>(R.id.add_btn).performClick()
        // The audit is looked for on the server only after confirm().
        confirm()
        waitUntil { stub.server.state.getJSONArray("audits").length() == 2 }
        val created = stub.server.state.getJSONArray("audits").getJSONObject(1)
        assertEquals("in_progress", created.getString("status"))
        var detail: Intent? = null
        // Only a start with request code AUDIT_DETAIL counts. The ?. lets the check simply fail
        // while nothing has been started yet.
        waitUntil { detail = shadowOf(audits).nextStartedActivityForResult?.takeIf { it.requestCode == SiteAuditsActivity.AUDIT_DETAIL }?.intent; detail != null }
        assertEquals(SiteAuditDetailActivity::class.java.name, detail!!.component?.className)
        // The audit passed as a Parcelable must be the one the server created, matched by uuid.
        assertEquals(created.getString("uuid"), detail!!.getParcelableExtra<SiteAudit>("audit")!!.uuid)
    }

    @Test
    fun keypadTestCodesComeFromTheServer() {
        signIn("installer@example.com", "installer123")
        // The lock is chosen through the "uuid" extra. After row has waited for 1234, the whole
        // list must be exactly that one row.
        val screen = open(TestAccessCodesActivity::class.java, Intent(app, TestAccessCodesActivity::class.java).putExtra("uuid", "lock-gate"))
        row(list(screen), "1234")
        assertEquals(listOf("1234"), rows(list(screen)).map { text(it) })
    }

    @Test
    fun unitTasksListTheUnitsNotesAndOpenOne() {
        signIn("manager@example.com", "manager123")
        var unit: SEUnit? = null
        // fetchUnitByUUID answers through a callback, so the unit is captured and waited for
        // before the screen opens.
        DatabaseHelper(app).fetchUnitByUUID("unit-102") { unit = it?.unit }
        waitUntil { unit != null }
        val screen = open(UnitNotesActivity::class.java, Intent(app, UnitNotesActivity::class.java).putExtra("unit", unit))
        row(list(screen), "Door sticks when it is cold").performClick()
        // The screen that opens must receive note-1 as a UnitNote Parcelable.
        assertEquals("note-1", started(NoteDetailActivity::class.java).getParcelableExtra<UnitNote>("note")!!.noteUUID)
    }

    @Test
    fun taskIsEditedGetsItsPhotoAndIsCompleted() {
        signIn("manager@example.com", "manager123")
        var note: UnitNote? = null
        // single() fails unless unit-102 has exactly one note.
        ApiClient(app).getUnitNotes("unit-102") { _, notes -> note = notes.single() }
        waitUntil { note != null }
        val screen = open(NoteDetailActivity::class.java, Intent(app, NoteDetailActivity::class.java).putExtra("note", note))

        row(list(screen), app.getString(R.string.message)).findViewById<EditText>(R.id.edit_text).apply {
            setText("Oiled the door"); onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        // The edit counts as saved only once the stored note's description has changed.
        waitUntil { stored("notes", "note-1").optString("description") == "Oiled the door" }

        // Add photo starts a request for a result. The result is a 3-byte file in the cache
        // directory, passed back as the "uri" extra.
        row(list(screen), app.getString(R.string.add_photo)).performClick()
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("uri", Uri.fromFile(photo)))
        waitUntil { stored("notes", "note-1").has("imageUrl") }
        // The bytes downloaded from imageUrl must equal the file's bytes, which checks the upload
        // end to end.
        assertArrayEquals(photo.readBytes(), URL(stored("notes", "note-1").getString("imageUrl")).readBytes())

        // The status is read only after the screen is finishing.
        screen.findViewById<View>(R.id.complete_button).performClick()
        waitUntil { screen.isFinishing }
        assertEquals("resolved", stored("notes", "note-1").getString("status"))
    }
}
