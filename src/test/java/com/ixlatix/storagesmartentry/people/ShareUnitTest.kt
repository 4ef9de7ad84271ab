/*
 * Robolectric tests drive AddUserActivity as the signed-in tenant to cover sharing a unit by
 * phone, sharing with one's own number, and switching from the manager share link to a phone
 * share. addUser prepares everything the screen reads before it is built: it signs in, stores the
 * tenant row in Room, loads the sites and selects one, and waits at each step. nextWith then types
 * a number and taps next. The checks read the intents the screen starts, the dialogs it shows
 * (found by their text) and the stub server's state.
 */
package com.ixlatix.storagesmartentry.people

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.ui.users.AddUserActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShareUnitTest : UnitsTest() {

    /**
     * Returns the first view in the latest dialog's window whose text matches, or null when no
     * dialog is showing or nothing matches, so callers poll it inside waitUntil.
     */
    private fun dialogView(text: String): View? = ShadowDialog.getLatestDialog()?.window?.decorView?.let { d ->
        ArrayList<View>().also { d.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
    }

    /** Signs the tenant in and opens AddUserActivity with [intent]; the site and the tenant are stored first. */
    private fun addUser(intent: Intent): AddUserActivity {
        signIn("tenant@example.com", "tenant123")
        // LoginHelper does not store the signed-in user in Room; AddUserActivity reads it from there.
        DatabaseHelper(app).saveUser(SEUser(uuid = "user-tenant", phone = "5551234567"))
        // The save runs asynchronously, so the row is fetched back until it is there; building the
        // activity earlier could read no user.
        var stored = false
        DatabaseHelper(app).fetchUser("user-tenant") { stored = it != null }
        waitUntil { stored }
        var site = false
        // The flag is set only from the site-selection callback, which runs after the sites have
        // loaded.
        ApiClient(app).getSites { SiteHelper.selectedSite(app) { site = true } }
        waitUntil { site }
        return Robolectric.buildActivity(AddUserActivity::class.java, intent).setup().get().also { waitUntil { true } }
    }

    private fun AddUserActivity.nextWith(phone: String) = apply {
        val edit = findViewById<EditText>(R.id.phone_edit_text)
        // The number is appended to whatever the field already holds rather than replacing it.
        edit.setText(edit.text.toString() + phone)
        findViewById<View>(R.id.next_btn).performClick()
    }

    /**
     * The unitUUID extra preselects the unit, so tapping next goes straight to the sharing
     * dialogs.
     */
    private fun shareUnit101With(phone: String) = addUser(Intent(app, AddUserActivity::class.java).putExtra("unitUUID", "unit-101")).nextWith(phone)

    /** The manager share link, then back and a phone number: the units are picked for a user share, not a manager share. */
    @Test
    fun aPhoneShareAfterTheManagerLinkIsAUserShare() {
        // Without a unitUUID extra, the manager share link is on screen.
        val activity = addUser(Intent(app, AddUserActivity::class.java))
        val link = activity.findViewById<View>(R.id.manager_share)
        assertTrue(link.isShown)
        link.performClick()
        // Robolectric's nextStartedActivity removes the intent it returns, so the later call sees
        // only the intent that the phone share starts.
        assertEquals("Site", shadowOf(activity).nextStartedActivity.getStringExtra("shareType"))
        activity.nextWith("5557654321")
        assertEquals("User", shadowOf(activity).nextStartedActivity.getStringExtra("shareType"))
    }

    @Test
    fun tenantSharesUnitByPhone() {
        val activity = shareUnit101With("5557654321")
        // The share length is chosen first ("indefinitely"), and then the confirmation is accepted
        // with its yes button.
        waitUntil { dialogView(app.getString(R.string.indefinitely)) != null }
        dialogView(app.getString(R.string.indefinitely))!!.performClick()
        waitUntil { dialogView(app.getString(R.string.yes)) != null }
        dialogView(app.getString(R.string.yes))!!.performClick()
        waitUntil { activity.isFinishing }
        // The screen's closing refresh stores the recipient; it lands before the database is deleted.
        var stored = false
        // The fetch is re-issued on every poll, because each callback reports only the state at
        // the time of that read.
        waitUntil { DatabaseHelper(app).fetchUser("user-tenant2") { stored = it != null }; stored }
        val shares = stub.server.state.getJSONArray("shares").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertTrue(shares.any { it.optString("recipientUUID") == "user-tenant2" && it.optString("unitUUID") == "unit-101" })
    }

    @Test
    fun sharingWithOwnNumberIsRefused() {
        // The number matches the phone stored for the tenant in addUser, so the screen shows the
        // self-share refusal.
        shareUnit101With("5551234567")
        waitUntil { dialogView(app.getString(R.string.cannot_share_with_self)) != null }
    }
}
