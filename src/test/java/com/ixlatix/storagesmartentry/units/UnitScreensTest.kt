/*
 * Robolectric tests cover smaller unit screens: a unit's activity log, the zone picker, the units
 * shared with a user, and who is on site. start builds any Activity type with the given extras,
 * and list finds its recycler view. One test loads another unit's log while online and then sends
 * the app offline. It checks that the unit's own list does not show the cached logs of the other
 * unit.
 */
package com.ixlatix.storagesmartentry.units

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.ui.units.OnSiteUsersActivity
import com.ixlatix.storagesmartentry.ui.units.SelectItemActivity
import com.ixlatix.storagesmartentry.ui.units.UnitActivity
import com.ixlatix.storagesmartentry.ui.units.UnitsForUserActivity
import com.ixlatix.storagesmartentry.views.TitleCell
import com.ixlatix.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UnitScreensTest : UnitsTest() {

    /**
     * setClass replaces any component on the intent, so callers pass only extras.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    private fun Activity.list() = findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun unitActivityListsTheUnitsLog() {
        signIn("tenant@example.com", "tenant123")
        val activity = start(UnitActivity::class.java, Intent().putExtra("unitUUID", "unit-101"))
        waitUntil { (activity.list().adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun zonePickerReturnsTheTappedZone() {
        signIn("manager@example.com", "manager123")
        val activity = start(SelectItemActivity::class.java, Intent().putExtra("selectType", "Zone"))
        waitUntil { activity.list().findViewHolderForAdapterPosition(0) != null }
        val row = activity.list().findViewHolderForAdapterPosition(0)!!.itemView as TitleCell
        row.performClick()
        // Tapping a zone finishes the picker with RESULT_OK and the zone's name in the
        // selectedZoneName extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(row.title.text, shadowOf(activity).resultIntent.getStringExtra("selectedZoneName"))
    }

    @Test
    fun tenantStopsSharingAUnit() {
        signIn("tenant@example.com", "tenant123")
        // Opens the units shared with user-tenant2; confirming removal empties the server's
        // shares.
        val activity = start(UnitsForUserActivity::class.java, Intent().putExtra("userUUID", "user-tenant2")
            .putExtra("username", "Sam").putExtra("email", "tenant2@example.com"))
        waitUntil { activity.list().findViewHolderForAdapterPosition(0) != null }
        activity.list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.onItemClicked(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { stub.server.state.getJSONArray("shares").length() == 0 }
    }

    @Test
    fun managerSeesWhoIsOnSite() {
        // The user is marked as on site before sign-in, so the manager's list shows them.
        stored("users", "user-tenant").put("onSiteUUID", "site-1")
        signIn("manager@example.com", "manager123")
        val activity = start(OnSiteUsersActivity::class.java)
        waitUntil { activity.list().findViewHolderForAdapterPosition(0) != null }
        assertEquals("Tina Tenant", (activity.list().findViewHolderForAdapterPosition(0)!!.itemView as TitleCell).title.text.toString())
    }

    /** Offline, a unit's activity list shows none of the logs that another unit's list has stored. */
    @Test
    fun unitActivityShowsNoOtherUnitsLog() {
        // The copy is made by reparsing the stored log, so the stored "act-2" entry is not
        // changed; the copy gets its own uuid and belongs to unit-102.
        stub.server.state.getJSONArray("activity").put(JSONObject(stored("activity", "act-2").toString())
            .put("uuid", "act-3").put("unitUUID", "unit-102").put("unitName", "102"))
        signIn("manager@example.com", "manager123")
        // Opening unit-102 while online stores its log locally before the app goes offline.
        val other = start(UnitActivity::class.java, Intent().putExtra("unitUUID", "unit-102"))
        waitUntil { (other.list().adapter?.itemCount ?: 0) > 0 }
        // Points the API at a local address on port 1 so later requests fail, as the getLockInfo
        // check below confirms.
        StubServer.pointApp(app, "http://127.0.0.1:1/")
        val activity = start(UnitActivity::class.java, Intent().putExtra("unitUUID", "unit-101"))
        var failed = false
        // A non-null callback argument is an error, which shows that the app is offline.
        ApiClient(app).getLockInfo { failed = it != null }
        waitUntil { failed }
        // Waits before reading the count so the offline load of unit-101's list has time to
        // finish.
        Thread.sleep(500)
        waitUntil { true }
        assertEquals(0, activity.list().adapter!!.itemCount)
    }

    @Test
    fun addingUnitsForAUserPassesTheirPhoneAndCountryCode() {
        signIn("tenant@example.com", "tenant123")
        val activity = start(UnitsForUserActivity::class.java, Intent().putExtra("userUUID", "user-tenant2").putExtra("username", "Sam")
            .putExtra("phone", "5557654321").putExtra("countryCode", "1"))
        activity.findViewById<View>(R.id.add_btn).performClick()
        val next = shadowOf(activity).nextStartedActivity
        // The add button passes the user's phone and country code on to the next screen.
        assertEquals(listOf("5557654321", "1"), listOf(next.getStringExtra("phone"), next.getStringExtra("countryCode")))
    }
}
