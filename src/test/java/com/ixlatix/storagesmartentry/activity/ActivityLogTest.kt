/*
 * Robolectric tests of the Activity tab against the stub server. Each test signs in, unlocks a
 * lock so the server logs a new event, opens MainActivity on the Activity tab and polls the
 * adapter's row uuids until they match. The tests cover a tenant's own row, filtering by type,
 * date, user and unit, and paging as the list scrolls to its end.
 */
package com.ixlatix.storagesmartentry.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.activity.ActivityFiltersActivity
import com.ixlatix.storagesmartentry.ui.activity.ActivityFragment
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ActivityLogTest : UnitsTest() {
    /**
     * Set by unlockAndShowLog, so every test has to call it before touching the fragment.
     */
    private lateinit var fragment: ActivityFragment

    private lateinit var main: MainActivity

    /** Signs in, unlocks [mac] through the server (which logs it) and shows the Activity tab of MainActivity. */
    private fun unlockAndShowLog(email: String, password: String, mac: String): RecyclerView {
        signIn(email, password)
        var unlocked = false
        // unlocked turns true only when the command returns no error, and the wait below blocks
        // until then.
        ApiClient(app).requestLockCommands("unlock", mac, "s1", null) { _, e -> unlocked = e == null }
        waitUntil { unlocked }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_activity).performClick()
        // single() fails the test if there is not exactly one ActivityFragment.
        fragment = main.supportFragmentManager.fragments.filterIsInstance<ActivityFragment>().single()
        waitUntil { !fragment.isHidden }
        return fragment.requireView().findViewById(R.id.activity_recycler_view)
    }

    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView) = (list.adapter as RecyclerViewAdapter<ActivityLog>).items.map { it.uuid }

    /**
     * The list gets no child views in a test until it is measured and laid out. Fixing it at
     * 1080×1920 makes getChildAt(0) exist.
     */
    private fun layOut(list: RecyclerView) = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * The last entry in the server's activity array is taken as the newest event, which is the
     * unlock just made.
     */
    private fun newest() = stub.server.state.getJSONArray("activity").let { it.getJSONObject(it.length() - 1).getString("uuid") }

    @Test
    fun tenantsUnlockShowsAsARow() {
        val list = unlockAndShowLog("tenant@example.com", "tenant123", "AA:BB:CC:00:01:01")
        // Waits until the unlock's event is the top row before reading that row's views.
        waitUntil { rows(list).firstOrNull() == newest() }
        val row = layOut(list).getChildAt(0)
        assertEquals("Tina Tenant", row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("unlocked 101", row.findViewById<TextView>(R.id.detail).text.toString())
        assertEquals(R.drawable.act_unlocked, shadowOf(row.findViewById<ImageView>(R.id.image_view).drawable).createdFromResId)
    }

    @Test
    fun managerFiltersByTypeAndDateRange() {
        val list = unlockAndShowLog("manager@example.com", "manager123", "AA:BB:CC:00:01:02")
        // The manager sees three rows, newest first: the unlock, then act-2, then act-1.
        waitUntil { rows(list) == listOf(newest(), "act-2", "act-1") }

        fragment.requireView().findViewById<View>(R.id.filters_toggle_view).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val filters = Robolectric.buildActivity(ActivityFiltersActivity::class.java, request.intent).setup().get()
        // The filter screen is driven directly and its result handed back to MainActivity through
        // receiveResult. The screen never runs as a real activity for result.
        filters.itemTapped(IndexPath(3, 0))
        filters.findViewById<View>(R.id.done_button).performClick()
        shadowOf(main).receiveResult(request.intent, shadowOf(filters).resultCode, shadowOf(filters).resultIntent)
        // After the type filter act-2 no longer shows.
        waitUntil { rows(list) == listOf(newest(), "act-1") }

        // 3 600 000 ms is one hour ago, which is after the seeded events. Only the unlock just
        // made is left.
        fragment.startDateSelected(Date(System.currentTimeMillis() - 3_600_000))
        waitUntil { rows(list) == listOf(newest()) }
    }

    @Test
    fun userAndUnitFiltersReachTheServer() {
        val list = unlockAndShowLog("manager@example.com", "manager123", "AA:BB:CC:00:01:02")
        waitUntil { rows(list).size == 3 }
        // Filtering by one user leaves the two seeded rows. Filtering by one unit then leaves only
        // the new unlock.
        fragment.filtersSelected(emptyList(), listOf("user-tenant"), emptyList(), emptyList())
        waitUntil { rows(list) == listOf("act-2", "act-1") }
        fragment.filtersSelected(emptyList(), emptyList(), listOf("unit-102"), emptyList())
        waitUntil { rows(list) == listOf(newest()) }
    }

    @Test
    fun scrollingToTheEndLoadsEachNextPage() {
        val events = stub.server.state.getJSONArray("activity")
        // Adds 400 copies of the first event with uuids old-0 to old-399 and an old date, so they
        // sort after the recent rows.
        repeat(400) { events.put(JSONObject(events.getJSONObject(0).toString()).put("uuid", "old-$it").put("createdAt", "2024-01-01T00:00:00Z")) }
        val list = unlockAndShowLog("tenant@example.com", "tenant123", "AA:BB:CC:00:01:01")
        // The expected counts grow in steps of 200 and end at 403 once the last page brings in the
        // remaining three rows.
        for (loaded in listOf(200, 400, 403)) {
            waitUntil { rows(list).size == loaded && !fragment.fetchInProgress }
            // Scrolling to the last loaded row and laying out again triggers the next page. The
            // fetchInProgress check above waits for the previous fetch to finish first.
            list.scrollToPosition(loaded - 1)
            layOut(list)
        }
    }
}
