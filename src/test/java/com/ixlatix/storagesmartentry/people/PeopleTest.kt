/*
 * Covers people and fob screens: unit sharing, fob users and PINs, fob scanning, tenant search and
 * creating a service user. Fob tests run inside withFobInRange, which grants location permissions
 * and places a fob by MAC in range of NokeRadio.shared(). The finally block removes the fob even
 * when the body fails, so it does not stay in range for later tests. Scan screens run on timers
 * posted to the main looper, so idleUntil advances that looper's clock in 200 ms steps while
 * polling. dialogView finds dialog content by its visible text.
 */
package com.ixlatix.storagesmartentry.people

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.ui.fobs.FobLookupScannerActivity
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.fobs.FobUserActivity
import com.ixlatix.storagesmartentry.ui.fobs.ScanFobActivity
import com.ixlatix.storagesmartentry.ui.fobs.SelectTenantActivity
import com.ixlatix.storagesmartentry.ui.units.SelectItemActivity
import com.ixlatix.storagesmartentry.ui.users.CreateUserActivity
import com.ixlatix.storagesmartentry.ui.users.UsersForUnitActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PeopleTest : UnitsTest() {

    /**
     * Searches the latest dialog's window for a view showing the text. It returns null when there
     * is no dialog or no match, so it can be polled.
     */
    private fun dialogView(text: String): View? = ShadowDialog.getLatestDialog()?.window?.decorView?.let { d ->
        ArrayList<View>().also { d.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
    }

    @Test
    fun usersForUnitListsWhoItIsSharedWith() {
        signIn("tenant@example.com", "tenant123")
        var shared = false
        // Shares unit-101 with a second phone number through ApiClient first. shared only becomes
        // true when the callback reports no error.
        ApiClient(app).createShares("", "5557654321", "1", listOf("unit-101"), null) { shared = it == null }
        waitUntil { shared }
        val intent = Intent(app, UsersForUnitActivity::class.java).putExtra("unitUUID", "unit-101")
        val list = Robolectric.buildActivity(UsersForUnitActivity::class.java, intent).setup().get().findViewById<ListView>(R.id.list_view)
        waitUntil { list.adapter?.count == 2 }
        // Each item's text has the phone after a newline. The two phones are sorted, so the check
        // does not depend on list order.
        assertEquals(listOf("5551234567", "5557654321"), (0..1).map { list.adapter.getItem(it).toString().substringAfter("\n") }.sorted())
    }

    /**
     * FobUserActivity gets the user's names and uuid as extras, and only the uuid changes between
     * tests.
     */
    private fun fobUser(uuid: String) = Robolectric.buildActivity(FobUserActivity::class.java,
        Intent(app, FobUserActivity::class.java).putExtra("firstName", "Tina").putExtra("lastName", "T").putExtra("uuid", uuid)).setup().get()

    @Test
    fun managerRequestsTenantsFobPin() {
        signIn("manager@example.com", "manager123")
        val activity = fobUser("user-tenant")
        // Requesting the PIN must reveal pinLayout and store a six-character fobPin on the
        // tenant's server record.
        activity.findViewById<View>(R.id.request_btn).performClick()
        waitUntil { activity.findViewById<View>(R.id.pinLayout).visibility == View.VISIBLE }
        assertEquals(6, stored("users", "user-tenant").getString("fobPin").length)
    }

    @Test
    fun pinByVoiceWithoutPhoneSaysSo() {
        signIn("manager@example.com", "manager123")
        fobUser("user-shared-1").findViewById<View>(R.id.resend_voice).performClick()
        // The test expects user-shared-1 to have no phone number, so choosing voice delivery shows
        // the no_phone_number message.
        waitUntil { dialogView(app.getString(R.string.no_phone_number)) != null }
    }

    /** Signs in, puts the fob [mac] in range of the lock stand-in for [test], and takes it away after. */
    private fun withFobInRange(email: String, password: String, mac: String, test: () -> Unit) {
        signIn(email, password)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        NokeRadio.shared().placeInRange(mac, "fob", -50, "1.3", true)
        try { test() } finally { NokeRadio.shared().takeOutOfRange(mac) }
    }

    /** Waits, letting the main looper's clock run (the scans and the fob's DONE delay are timed). */
    private fun idleUntil(what: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); what() }

    /**
     * The scan mode goes in as the enum's name string under mode. The controller is returned
     * rather than the activity, so a test can drive lifecycle steps.
     */
    private fun scanFob(mode: ScanFobActivity.FobScanType) =
        Robolectric.buildActivity(ScanFobActivity::class.java, Intent(app, ScanFobActivity::class.java).putExtra("mode", mode.name)).setup()

    @Test
    fun managerLooksUpFobOwner() = withFobInRange("manager@example.com", "manager123", "AA:BB:CC:00:0F:01") {
        val text = Robolectric.buildActivity(FobLookupScannerActivity::class.java).setup().get().findViewById<TextView>(R.id.result_text)
        // Two seconds of main-looper time let the scan timers run before polling the result text
        // for the owner's phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil { text.text.contains("5551234567") }
    }

    @Test
    fun tenantAddsHisFob() = withFobInRange("tenant@example.com", "tenant123", "AA:BB:CC:00:0F:09") {
        // In tenant mode the screen first shows nameView for the new fob. After naming it and
        // tapping next, it must start MainActivity and finish. The server must gain one lock with
        // that MAC, named Blue fob and owned by user-tenant.
        val scan = scanFob(ScanFobActivity.FobScanType.Tenant).get()
        idleUntil { scan.findViewById<View>(R.id.nameView).visibility == View.VISIBLE }
        scan.findViewById<EditText>(R.id.name_edit_text).setText("Blue fob")
        scan.findViewById<View>(R.id.next).performClick()
        // peekNextStartedActivity does not remove the intent, so the nextStartedActivity call just
        // after still returns it.
        idleUntil { shadowOf(scan).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(scan).nextStartedActivity.component?.className)
        assertTrue(scan.isFinishing)
        val fob = stub.server.state.getJSONArray("locks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.optString("mac") == "AA:BB:CC:00:0F:09" }
        assertEquals(listOf("Blue fob", "user-tenant"), listOf(fob.optString("name"), fob.optString("userUUID")))
    }

    @Test
    fun managerSyncsATenantsFob() = withFobInRange("manager@example.com", "manager123", "AA:BB:CC:00:0F:01") {
        val controller = scanFob(ScanFobActivity.FobScanType.ManagerSync)
        val scan = controller.get()
        // In ManagerSync mode the scan first starts an owner screen for result, which must carry
        // uuid user-tenant.
        idleUntil { shadowOf(scan).peekNextStartedActivityForResult() != null }
        val owner = shadowOf(scan).nextStartedActivityForResult
        assertEquals("user-tenant", owner.intent.getStringExtra("uuid"))
        // Walks pause, stop, restart and start, delivers a cancelled result with no data, then
        // resumes. This is the order Android uses when a screen returns a result to the one below
        // it.
        controller.pause().stop().restart().start()
        shadowOf(scan).receiveResult(owner.intent, Activity.RESULT_CANCELED, null)
        controller.resume()
        val pulse = scan.findViewById<TextView>(R.id.pulse_text)
        // The pulse text reaching done_caps marks the end of the sync.
        idleUntil { pulse.text == scan.getString(R.string.done_caps) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // generateSequence drains every intent started so far until nextStartedActivity returns
        // null, and one of them must be MainActivity.
        assertTrue(generateSequence { shadowOf(scan).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name })
    }

    /** A manager narrows the tenant list by typing; when the stored users change, the list shows the matches only. */
    @Test
    fun tenantSearchFollowsTheLastQueryOnly() {
        signIn("manager@example.com", "manager123")
        val select = Robolectric.buildActivity(SelectTenantActivity::class.java).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val names = { (list.adapter as RecyclerViewAdapter<SEUser>).items.map { it.firstName } }
        waitUntil { names() == listOf("Tina") }
        val search = select.findViewById<SearchView>(R.id.search_bar)
        // Sleeping lets background work finish, and idle then runs what it posted to the main
        // looper.
        val settle = { Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle() }
        listOf("T", "Ti", "Tin", "Tina").forEach { search.setQuery(it, false) }
        settle()
        val shown = mutableListOf<List<String>>()
        // The observer is added only after the queries have settled, so every onChanged recorded
        // here comes from the refresh caused by the new user.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { shown += names() } })
        // Saving Nora changes the stored users. Each refreshed list must still apply the last
        // query, so every recorded list is exactly Tina and never the unfiltered set or an earlier
        // query's result.
        DatabaseHelper(app).saveUser(SEUser(uuid = "user-new", firstName = "Nora"))
        waitUntil { shown.isNotEmpty() }
        settle()
        assertEquals(setOf(listOf("Tina")), shown.toSet())
    }

    @Test
    fun managerCreatesAServiceUser() {
        signIn("manager@example.com", "manager123")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_add).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("add")?.view != null }
        // The add tab shows a fragment tagged add. Its third option starts CreateUserActivity,
        // which is then built from that intent.
        main.supportFragmentManager.findFragmentByTag("add")!!.requireView().findViewById<View>(R.id.third_add_layout).performClick()
        val create = Robolectric.buildActivity(CreateUserActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = create.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolls the row into view and waits until a view holder exists at that adapter position,
        // since rows that are not laid out have none.
        val cell = { row: Int -> waitUntil { list.scrollToPosition(row); list.findViewHolderForAdapterPosition(row) != null }; list.findViewHolderForAdapterPosition(row)!!.itemView }
        val field = { row: Int -> cell(row).findViewById<EditText>(R.id.edit_text) }
        // The email is taken: the first save is refused, and Save is tapped again with another email.
        mapOf(0 to "Max", 1 to "Fixer", 2 to "15557778888", 3 to "tenant@example.com", 6 to "97531").forEach { (row, text) -> field(row).setText(text) }
        // Each picker row starts SelectItemActivity, where the first item is tapped and Done is
        // tapped only if visible. The picker's result intent is then handed back to
        // CreateUserActivity as RESULT_OK.
        for (row in listOf(4, 5)) {
            field(row).performClick()
            val started = shadowOf(create).nextStartedActivity
            val select = Robolectric.buildActivity(SelectItemActivity::class.java, started).setup().get()
            val rows = select.findViewById<RecyclerView>(R.id.recycler_view)
            waitUntil { rows.findViewHolderForAdapterPosition(0) != null }
            rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            select.findViewById<View>(R.id.done_button).takeIf { it.visibility == View.VISIBLE }?.performClick()
            shadowOf(create).receiveResult(started, Activity.RESULT_OK, shadowOf(select).resultIntent)
        }
        // Row 7 opens a date picker, then a time picker. Accepting both sets the expiration, which
        // must reach the server as a non-empty string.
        field(7).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Row 8 holds the save button.
        cell(8).findViewById<View>(R.id.button).performClick()
        waitUntil { dialogView("A user with this email already exists") != null }
        confirm()
        field(3).setText("max@example.com")
        cell(8).findViewById<View>(R.id.button).performClick()
        waitUntil { create.isFinishing }
        val users = stub.server.state.getJSONArray("users")
        val made = (0 until users.length()).map { users.getJSONObject(it) }.single { it.optString("firstName") == "Max" }
        // The phone typed as 15557778888 must be stored as 5557778888 with country code +1. The
        // zone picker's choice is stored as a JSON array, here holding zone-1.
        assertEquals(listOf("Fixer", "97531", "role-1", "[\"zone-1\"]", "company-1", "5557778888", "+1"),
            listOf("lastName", "accessCode", "roleUUID", "zoneUUIDs", "companyUUID", "phone", "countryCode").map { made.get(it).toString() })
        assertTrue(made.getString("expiration").isNotEmpty())
    }
}
