/*
 * Drives each More-menu destination under Robolectric. A test signs in as the tenant or manager
 * account, then reaches the screen either by building it directly or through moreRow from
 * MainActivity. It acts on the screen's views and checks one outcome: the next started Intent, the
 * activity's result, a shared preference, or the server state held by stub. The private helpers
 * chain: started polls an activity until it has launched something, open checks that Intent's
 * target class before building that activity from it, and rowWithText waits for a RecyclerView row
 * to bind.
 */
package com.ixlatix.storagesmartentry.more

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.AccountSetupProgressItem
import com.ixlatix.storagesmartentry.models.Tutorial
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.feedback.FeedbackActivity
import com.ixlatix.storagesmartentry.ui.more.AccessCodesActivity
import com.ixlatix.storagesmartentry.ui.more.AccountSetupProgressActivity
import com.ixlatix.storagesmartentry.ui.more.AddGatewayActivity
import com.ixlatix.storagesmartentry.ui.more.AdvancedAccountSettingsActivity
import com.ixlatix.storagesmartentry.ui.more.SecurityActivity
import com.ixlatix.storagesmartentry.ui.more.SupportDialogFragment
import com.ixlatix.storagesmartentry.ui.more.TutorialsActivity
import com.ixlatix.storagesmartentry.ui.qrscanner.ScanQrActivity
import com.ixlatix.storagesmartentry.ui.welcome.WelcomeIntroActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

/** Moving out, one-touch setup, a failed map download, searching access codes, calling support, security, tutorials, adding a gateway, feedback and the support user's installer mode: More rows of MainActivity and the screens they lead to, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoreScreensTest : UnitsTest() {

    /**
     * Polls with waitUntil because the launch can follow asynchronous work. Robolectric's
     * nextStartedActivity removes the intent as it is read, so the first non-null value is
     * captured in next in the same step and returned. A later call on the same activity only sees
     * later launches.
     */
    private fun started(from: Activity): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /**
     * Fails with both class names when the click started a different screen than expected. It then
     * builds and sets up the activity from that very intent, so the new screen gets the extras
     * exactly as the app sent them.
     */
    private inline fun <reified T : Activity> open(intent: Intent): T {
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * Rows bind asynchronously, so it first waits until some attached child shows text in the view
     * with id, then returns the first such child. Only children currently laid out are searched,
     * so a row outside the laid-out area is never found.
     */
    private fun rowWithText(list: RecyclerView, id: Int, text: String): View {
        waitUntil { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(id)?.text == text } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(id)?.text == text }
    }


    @Test
    fun tenantMovingOutNamesHisOnlyUnit() {
        // The test expects that, with userUUID on unit-103 blanked, unit-101 is the tenant's one
        // remaining unit. Removing the account must then hand unit-101 back to the caller as
        // RESULT_OK with the unitUUID extra.
        stored("units", "unit-103").put("userUUID", "")
        signIn("tenant@example.com", "tenant123")
        val activity = Robolectric.buildActivity(AdvancedAccountSettingsActivity::class.java).setup().get()
        rowWithText(activity.findViewById(R.id.recycler_view), R.id.text_view, activity.getString(R.string.remove_user_account)).performClick()
        // The row opens a confirmation dialog, and confirm is only called once that dialog exists.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        confirm()
        // Finishing marks the end of the removal round trip, so the result code and extra are read
        // only after it.
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("unit-101", shadowOf(activity).resultIntent.getStringExtra("unitUUID"))
    }

    @Test
    fun tenantEnablesOneTouchFromTheSetupChecklist() {
        // One-touch is checked in two places. On the server, the first entry of the user's
        // setupSteps must name enabled_one_step and be complete. On the device, the
        // oneTouchEnabled preference must be set.
        signIn("tenant@example.com", "tenant123")
        val activity = Robolectric.buildActivity(AccountSetupProgressActivity::class.java).setup().get()
        rowWithText(activity.findViewById(R.id.recycler_view), R.id.text_view, activity.getString(R.string.setup_step_one_step)).performClick()
        confirm()
        // Waits on the server record gaining setupSteps rather than on the UI, because the request
        // completes asynchronously.
        waitUntil { stored("users", "user-tenant").has("setupSteps") }
        val step = stored("users", "user-tenant").getJSONArray("setupSteps").getJSONObject(0)
        assertEquals("enabled_one_step", step.getString("name"))
        assertTrue(step.getBoolean("complete"))
        assertTrue(SharedPreferencesHelper(app).oneTouchEnabled)
    }

    @Test
    fun failedMapDownloadLeavesTheSetupStepOpen() {
        signIn("manager@example.com", "manager123")
        // Emptying the manager's siteUUIDs on the server is what the test relies on to make the
        // map download fail with the access message.
        stored("users", "user-manager").put("siteUUIDs", JSONArray())
        val activity = Robolectric.buildActivity(AccountSetupProgressActivity::class.java).setup().get()
        rowWithText(activity.findViewById(R.id.recycler_view), R.id.text_view, activity.getString(R.string.setup_step_download_map)).performClick()
        confirm()
        // Matches the exact message text of the latest dialog. The safe casts let the poll keep
        // returning false while the latest dialog is not an AlertDialog or has no message view.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "You do not have access to this site" }
        // Reads the checklist back through ApiClient rather than from the screen, so the assertion
        // checks what the server reports. single also fails if download_map is missing or appears
        // twice.
        var steps: List<AccountSetupProgressItem>? = null
        ApiClient(app).getUserAccountSetupStatus { _, list -> steps = list }
        waitUntil { steps != null }
        assertFalse(steps!!.single { it.name == "download_map" }.complete)
    }

    @Test
    fun accessCodeSearchTypedFastObservesOnlyTheLastQuery() {
        signIn("manager@example.com", "manager123")
        val activity = Robolectric.buildActivity(AccessCodesActivity::class.java).setup().get()
        // Waiting for one shown code gives a settled starting point. The lifecycle observer count
        // taken next is the baseline, and it must be equal again after both searches.
        waitUntil { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 }
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        // Two characters typed while the database thread is still busy: both queries wait for it.
        val busy = CountDownLatch(1)
        // The callback blocks on the latch, holding the database thread. The two queries typed
        // next therefore queue behind it, and countDown releases them together.
        DatabaseHelper(app).fetchAllShares { busy.await() }
        // Submit is false, so these calls only change the query text and fire text-change
        // listeners.
        activity.findViewById<SearchView>(R.id.search_view).setQuery("1", false)
        activity.findViewById<SearchView>(R.id.search_view).setQuery("19", false)
        busy.countDown()
        // The list must end empty for the query 19 while the observer count is unchanged, so the
        // two searches leave no extra lifecycle observers registered.
        waitUntil { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 0 }
        assertEquals(observers, (activity.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun managerCallsTheSiteSupportNumber() {
        // The number set on site-1 must come back as a tel: URI in an ACTION_DIAL intent, which
        // opens the dialer rather than placing the call.
        stored("sites", "site-1").put("supportPhoneNumber", "5550199000")
        val (main, row) = moreRow("manager@example.com", "manager123", R.string.help_and_support)
        row.performClick()
        // The dialog fragment is shown asynchronously, so the test waits for its view before
        // clicking the call button inside it.
        waitUntil { main.supportFragmentManager.findFragmentByTag("Support")?.view != null }
        (main.supportFragmentManager.findFragmentByTag("Support") as SupportDialogFragment).requireView().findViewById<View>(R.id.call_support).performClick()
        val call = started(main)
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:5550199000", call.dataString)
    }

    @Test
    fun managerSeesTheAlarmUnitsUnderSecurity() {
        // Adds an Alarm-type unit for site-1 to the server state. The Security list is expected to
        // show unit names uppercased, so the row is looked up as BACK DOOR ALARM.
        stub.server.state.getJSONArray("units").put(JSONObject("""{"uuid":"unit-alarm","siteUUID":"site-1","name":"Back door alarm","accessType":"Site","iconType":"Alarm"}"""))
        val (main, row) = moreRow("manager@example.com", "manager123", R.string.security)
        row.performClick()
        val security = open<SecurityActivity>(started(main))
        // There is no separate assertion: the test relies on rowWithText waiting for that row.
        rowWithText(security.findViewById(R.id.recycler_view), R.id.name_view, "BACK DOOR ALARM")
    }

    @Test
    fun managerOpensATutorialFromTheList() {
        val (main, row) = moreRow("manager@example.com", "manager123", R.string.tutorials)
        row.performClick()
        val tutorials = open<TutorialsActivity>(started(main))
        // Tapping the row must start WelcomeIntroActivity with a parcelable list under tutorials
        // that holds exactly one tutorial, tut-1.
        rowWithText(tutorials.findViewById(R.id.recycler_view), R.id.text_view, "Unlocking your unit").performClick()
        val intro = started(tutorials)
        assertEquals(WelcomeIntroActivity::class.java.name, intro.component?.className)
        assertEquals(listOf("tut-1"), intro.getParcelableArrayListExtra<Tutorial>("tutorials")?.map { it.uuid })
    }

    @Test
    fun managerAddsAGatewayFromItsQrCode() {
        val (main, row) = moreRow("manager@example.com", "manager123", R.string.add_gateway)
        row.performClick()
        val scan = open<ScanQrActivity>(started(main))
        // The code is typed into the QR screen's text field instead of being scanned, and Done
        // passes it on to AddGatewayActivity.
        scan.findViewById<EditText>(R.id.code_edit_text).setText("GW0002")
        scan.findViewById<View>(R.id.done_button).performClick()
        val add = open<AddGatewayActivity>(started(scan))
        add.findViewById<EditText>(R.id.name_text).setText("Back gateway")
        add.findViewById<EditText>(R.id.comments_text).setText("By the lift")
        add.findViewById<View>(R.id.save_button).performClick()
        waitUntil { add.isFinishing }
        // The new gateway is read at index 1, so the server state is expected to hold one gateway
        // already. Its serial comes from the QR step, and siteUUID must be site-1.
        val gateway = stub.server.state.getJSONArray("gateways").getJSONObject(1)
        assertEquals("GW0002", gateway.getString("serial"))
        assertEquals("Back gateway", gateway.getString("name"))
        assertEquals("site-1", gateway.getString("siteUUID"))
    }

    @Test
    fun tenantSendsFiveStarFeedbackToTheFacility() {
        val (main, row) = moreRow("tenant@example.com", "tenant123", R.string.feedback)
        row.performClick()
        val feedback = open<FeedbackActivity>(started(main))
        // Five stars plus a comment must reach the server with forFacility true. The activity must
        // then finish with showRatingDialog set in its result intent.
        feedback.findViewById<View>(R.id.star_5).performClick()
        feedback.findViewById<EditText>(R.id.comments).setText("Great gate")
        feedback.findViewById<View>(R.id.submit_button).performClick()
        // Accepts the dialog shown after Submit, before waiting for the activity to finish.
        confirm()
        waitUntil { feedback.isFinishing }
        val sent = stub.server.state.getJSONArray("feedback").getJSONObject(0)
        assertEquals(5, sent.getInt("rating"))
        assertEquals("Great gate", sent.getString("feedback"))
        assertTrue(sent.getBoolean("forFacility"))
        assertTrue(shadowOf(feedback).resultIntent.getBooleanExtra("showRatingDialog", false))
    }

    @Test
    fun supportUserSwitchesToTheInstallerView() {
        // Adding support_view_gateways to the manager's permissions is what the test relies on for
        // the installer view row to exist. moreRow throws if no row has that title.
        stored("users", "user-manager").getJSONArray("permissions").put("support_view_gateways")
        val (main, row) = moreRow("manager@example.com", "manager123", R.string.installer_view)
        row.performClick()
        // The tap both sets simulatedInstallerMode and restarts MainActivity while finishing the
        // current one.
        assertTrue(SharedPreferencesHelper(app).simulatedInstallerMode)
        val restart = started(main)
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // Kotlin gives the infix and higher precedence than !=, so this checks that the CLEAR_TOP
        // bit is set whatever other flags are present.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(main.isFinishing)
    }
}
