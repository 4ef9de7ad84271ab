/*
 * Covers the More tab rows and the settings, account and fobs screens under Robolectric. The
 * top-level moreRow extension on UnitsTest is also used by the other test classes in this package.
 * It signs in, builds MainActivity, switches to the More tab and returns the activity together
 * with the row whose title matches. Each test then acts on a row or screen. It checks the outcome
 * in the server record from stored, in SharedPreferencesHelper, or in Room through DatabaseHelper.
 */
package com.ixlatix.storagesmartentry.more

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.account.AccountActivity
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.login.LoginValidateActivity
import com.ixlatix.storagesmartentry.ui.more.FobsActivity
import com.ixlatix.storagesmartentry.ui.more.MoreFragment
import com.ixlatix.storagesmartentry.ui.more.SettingsActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Opens the More tab of MainActivity as the given user and finds the row titled [title]. */
internal fun UnitsTest.moreRow(email: String, password: String, title: Int): Pair<MainActivity, View> {
    signIn(email, password)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.tab_more).performClick()
    // single fails if there is no MoreFragment or more than one, so the tab click must have added
    // exactly one.
    val list = main.supportFragmentManager.fragments.filterIsInstance<MoreFragment>().single().requireView().findViewById<RecyclerView>(R.id.recycler_view)
    waitUntil { list.childCount > 0 }
    // The explicit 480 by 5000 pixel measure and layout makes the RecyclerView lay out as many
    // rows as fit that height. Only attached children are searched below, so rows beyond a normal
    // screen height would otherwise be missed.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 480, 5000)
    // first throws when no laid-out row carries the title, which fails the calling test.
    val row = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.title_text_view).text == main.getString(title) }
    return main to row
}

/** More rows, syncing facility details, logging out (from the More tab of MainActivity), settings, the account and my fobs. */
@RunWith(RobolectricTestRunner::class)
class MoreTest : UnitsTest() {

    @Test
    fun managerSyncsFacilityDetails() {
        val (main, row) = moreRow("manager@example.com", "manager123", R.string.sync_facility_details)
        // The row's detail line must be the sync tooltip string. Tapping the row must then
        // eventually give site-1 a lastSyncDate on the server.
        assertEquals(main.getString(R.string.sync_unit_details_tooltip), row.findViewById<TextView>(R.id.detail_text_view).text.toString())
        row.performClick()
        waitUntil { stored("sites", "site-1").has("lastSyncDate") }
    }

    @Test
    fun logoutEndsTheSession() {
        val (main, row) = moreRow("tenant@example.com", "tenant123", R.string.logout)
        row.performClick()
        // Accepts the logout dialog through its positive button. Idling the main looper then runs
        // the work posted to it before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The token may be null or empty after logout, and the elvis operator makes both pass.
        assertEquals("", SharedPreferencesHelper(app).token ?: "")
        assertEquals(LoginValidateActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun tenantSiteTimeSwitchIsSentAndStored() {
        signIn("tenant@example.com", "tenant123")
        val list = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until more than three rows are bound, so the display time row is among the
        // children searched.
        waitUntil { list.childCount > 3 }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_view)?.text == app.getString(R.string.display_time) }
        // One tap must both set the useSiteTime preference and send settings to the server, which
        // stores useSiteTime as the string true.
        row.findViewById<SwitchCompat>(R.id.cell_switch).performClick()
        waitUntil { stored("users", "user-tenant").has("settings") }
        assertTrue(SharedPreferencesHelper(app).useSiteTime)
        assertEquals("true", stored("users", "user-tenant").getJSONObject("settings").getString("useSiteTime"))
    }

    /** Opens Account and returns its First Name and Last Name fields. */
    private fun accountNames(): List<EditText> {
        val list = Robolectric.buildActivity(AccountActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        // Rows 0 and 1 are the first and last name cells, so at least two children must be bound.
        waitUntil { list.childCount > 1 }
        return (0..1).map { list.getChildAt(it).findViewById(R.id.edit_text) }
    }

    /** The tenant's first and last name as Room holds them. */
    private fun storedNames(): List<String> {
        var user: SEUser? = null
        // fetchUser answers through a callback, so the result is captured and polled for.
        DatabaseHelper(app).fetchUser("user-tenant") { user = it }
        waitUntil { user != null }
        return listOf(user!!.firstName, user!!.lastName)
    }

    /** The tenant types a new first and then last name on one Account screen; the server keeps both and Account shows them when reopened. */
    @Test
    fun tenantRenamesHimselfOnTheAccountScreen() {
        signIn("tenant@example.com", "tenant123")
        val names = accountNames()
        // The screen first shows exactly what Room holds.
        assertEquals(storedNames(), names.map { it.text.toString() })
        names.zip(listOf("Tess", "Nwosu")).forEachIndexed { i, (field, name) ->
            assertTrue(field.requestFocus())
            field.setText(name)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            waitUntil { storedNames()[i] == name }
        }
        // After both edits the server record holds both names, meaning the last-name save did not
        // overwrite the first name.
        assertEquals(listOf("Tess", "Nwosu"), listOf("firstName", "lastName").map { stored("users", "user-tenant").getString(it) })
        assertEquals(listOf("Tess", "Nwosu"), accountNames().map { it.text.toString() })
    }

    @Test
    fun tenantSeesHisFobs() {
        signIn("tenant@example.com", "tenant123")
        val list = Robolectric.buildActivity(FobsActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        // Passes only when exactly one fob row is bound and it shows Tina's fob.
        waitUntil { list.childCount == 1 && list.getChildAt(0).findViewById<TextView>(R.id.text_view)?.text == "Tina's fob" }
    }
}
