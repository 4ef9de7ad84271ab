/*
 * Exercises the main screen under Robolectric end to end. Each test signs in through LoginHelper,
 * fetches the user's locks through ApiClient, then builds MainActivity and drives its tabs, home
 * views, sheets, dialogs and started activities. Login, network and database work complete
 * asynchronously, so almost every check goes through waitFor, which idles the main looper in 50 ms
 * steps until a condition holds or ten seconds pass. Tests seed extra records into the stub server
 * state before start. The unlock tests place a simulated lock in range, and leave removes it after
 * each test, along with the controller's scanning and device list.
 */
package com.ixlatix.storagesmartentry.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.graphics.drawable.BitmapDrawable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.helpers.LoginHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.UnitFilter
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.controllers.InternalNotificationsController
import com.ixlatix.storagesmartentry.controllers.ReleaseNotesController
import com.ixlatix.storagesmartentry.ui.feedback.FeedbackActivity
import com.ixlatix.storagesmartentry.ui.home.HomeFragment
import com.ixlatix.storagesmartentry.ui.home.InstallerView
import com.ixlatix.storagesmartentry.ui.home.NotificationsBottomFragment
import com.ixlatix.storagesmartentry.views.NotificationCell
import com.ixlatix.storagesmartentry.views.SiteHealthView
import com.ixlatix.storagesmartentry.ui.home.SiteManagerView
import com.ixlatix.storagesmartentry.ui.home.SliceSelectedDialog
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView
import com.ixlatix.storagesmartentry.ui.more.MoreFragment
import com.ixlatix.storagesmartentry.ui.nav.SearchFragment
import com.ixlatix.storagesmartentry.ui.units.UnitsFragment
import com.ixlatix.storagesmartentry.ui.users.AddUserActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import android.Manifest
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.controllers.WeatherRefreshCache
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.ui.home.ClientGuideView
import com.ixlatix.storagesmartentry.views.FavoriteView
import com.ixlatix.storagesmartentry.views.HomeGridCell
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : UnitsTest() {
    /**
     * MAC of the simulated lock that unlocks puts in range and leave takes out of range.
     */
    private val MAC = "AA:BB:CC:00:01:01"

    /**
     * Loops until condition is true and fails with "timed out" after ten seconds of wall time.
     * Each round runs the main-looper tasks due in the next 50 ms of simulated time, then sleeps
     * 10 ms of real time so background work can post its results.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @After
    fun leave() {
        // Runs after every test: scanning stops and the controller's devices are cleared, so a
        // discovered or unlocked lock does not carry into the next test; taking MAC out of range
        // is harmless for tests that never placed it.
        NokeDeviceController.getInstance(app).apply { stopScanning(app); clearDevices() }
        NokeRadio.shared().takeOutOfRange(MAC)
    }

    private fun start(email: String, password: String): MainActivity {
        // Resets the weather cache's refresh time before each start, so a time left by an earlier
        // test does not carry over into this one.
        WeatherRefreshCache.setLastRefreshTime(null)
        // step counts finished callbacks. Login must succeed (its error is asserted null) before
        // the locks are fetched, and both must finish before the activity is built, so
        // MainActivity starts with the user and the locks in place.
        var step = 0
        LoginHelper(app).login(email, "", "", password) { error, _ -> assertNull(error); step++ }
        waitFor { step == 1 }
        ApiClient(app).getLocksByUser { step++ }
        waitFor { step == 2 }
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * single() throws when there is no fragment of type T or more than one, so every use also
     * checks that the tab exists exactly once.
     */
    private inline fun <reified T> MainActivity.tab() = supportFragmentManager.fragments.filterIsInstance<T>().single()

    @Test
    fun tabsAreHiddenAndShownAndTheMoreTabGetsItsBadge() {
        val main = start("tenant@example.com", "tenant123")
        // Home is shown first; tapping the units tab shows units and only hides home, so the
        // fragment is still found by tab.
        waitFor { !main.tab<HomeFragment>().isHidden }
        main.findViewById<View>(R.id.tab_units).performClick()
        waitFor { !main.tab<UnitsFragment>().isHidden }
        assertTrue(main.tab<HomeFragment>().isHidden)

        // Sends the broadcast the activity listens for, aimed at the more tab; opening that tab
        // must then hide the badge again.
        main.sendBroadcast(Intent("ShowBadgeIntentFilter").putExtra("onFragment", "more").putExtra("show", true))
        waitFor { main.findViewById<View>(R.id.more_badge).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.tab_more).performClick()
        waitFor { !main.tab<MoreFragment>().isHidden }
        assertEquals(View.GONE, main.findViewById<View>(R.id.more_badge).visibility)
    }

    @Test
    fun homeShowsTheSelectedSiteItsImageItsWeatherAndItsHours() {
        val main = start("tenant@example.com", "tenant123")
        waitFor { main.text(R.id.site_name) == "Main Street Storage" }
        // The server's 2x2 site image, not the default one.
        waitFor { (main.findViewById<ImageView>(R.id.site_image).drawable as? BitmapDrawable)?.bitmap?.width == 2 }
        // The weather text counts as loaded once it contains a degree sign.
        waitFor { main.text(R.id.weather_widget).contains("°") }
        main.findViewById<View>(R.id.site_hours).performClick()
        // The hours sheet is found by its "sitehours" tag and must reach seven rows in its
        // sheet_list.
        waitFor { main.supportFragmentManager.findFragmentByTag("sitehours")?.view?.findViewById<ViewGroup>(R.id.sheet_list)?.childCount == 7 }
    }

    /** Taps the switch-site button, picks [name] on the site screen it opens and hands that screen's result to [main]. */
    private fun switchSite(main: MainActivity, name: String) {
        waitFor { main.findViewById<View>(R.id.switch_site_button).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.switch_site_button).performClick()
        // Takes the intent the button started for a result. The site screen is built by reflection
        // from that intent's class name, so the test does not need to name the screen class.
        val request = shadowOf(main).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val select = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent).setup().get()
        // The site list is either the screen's recycler_view or the first child of its content
        // view, which covers both layouts.
        val list = select.findViewById<RecyclerView?>(R.id.recycler_view) ?: select.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        waitFor { list.childCount == 2 }
        (0 until 2).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == name }.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // Robolectric does not deliver the result by itself, so it is handed to main here, with
        // RESULT_OK and null data.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun switchingSiteShowsTheNewSiteWithoutTheOldCodeAndNotifications() {
        // Gives the manager a second site, so there is a site to switch to and the site list has
        // two rows.
        stored("users", "user-manager").getJSONArray("siteUUIDs").put("site-2")
        val main = start("manager@example.com", "manager123")
        val code = main.findViewById<View>(R.id.daily_access_code_tv)
        val badge = main.findViewById<View>(R.id.payment_indicator)
        // Before the switch, the code ending in 2468 and the payment indicator must both be
        // visible, so their hiding afterwards is a real change and not the starting state.
        waitFor { main.text(R.id.daily_access_code_tv).endsWith("2468") && code.visibility == View.VISIBLE && badge.visibility == View.VISIBLE }
        switchSite(main, "Lakeside Storage")
        waitFor { main.text(R.id.site_name) == "Lakeside Storage" && code.visibility == View.GONE && badge.visibility == View.GONE }
    }

    /**
     * Shared body of the unlock tests. It grants location, puts the lock in range at -50 named
     * "101", starts as the tenant, waits until the controller has discovered the lock, runs tap,
     * then waits for UNLOCKED. lock is a lambda, so each poll reads the controller's current
     * device.
     */
    private fun unlocks(tap: (MainActivity) -> Unit) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        NokeRadio.shared().placeInRange(MAC, "101", -50, "2E-1", false)
        val main = start("tenant@example.com", "tenant123")
        val lock = { NokeDeviceController.getInstance(app).getDeviceByMac(MAC)?.connectionState }
        waitFor { lock() == NokeDevice.DISCOVERED }
        tap(main)
        waitFor { lock() == NokeDevice.UNLOCKED }
    }

    @Test
    fun aTapOnAUnitOfTheHomeGridUnlocksIt() = unlocks { main ->
        val grid = main.tab<ClientGuideView>().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The cell is looked up again on each call, because RecyclerView can recycle and rebind
        // its child views.
        val cell = { (0 until grid.childCount).map { grid.getChildAt(it) as HomeGridCell }.firstOrNull { it.unitName.text == "101" } }
        // An INVISIBLE out-of-range label is taken to mean the cell shows the lock as reachable
        // before the tap.
        waitFor { cell()?.outOfRangeTextView?.visibility == View.INVISIBLE }
        cell()!!.performClick()
    }

    /** A unit with two locks gets a cell per lock, each named after its own lock. */
    @Test
    fun aUnitWithTwoLocksGetsACellNamedAfterEachLock() {
        val locks = stub.server.state.getJSONArray("locks")
        // Copies the first lock record through its JSON text and changes only uuid, id, name and
        // mac, so the copy keeps every other field of the original lock.
        locks.put(JSONObject(locks.getJSONObject(0).toString()).put("uuid", "lock-101b").put("id", 1019).put("name", "101 back").put("mac", "AA:BB:CC:00:01:09"))
        val grid = start("tenant@example.com", "tenant123").tab<ClientGuideView>().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val names = { (grid.adapter as RecyclerViewAdapter<SEUnitandDevices>).items.map { it.unit.name }.sorted() }
        waitFor { names().size == 4 }
        // Four cells: one for each of unit 101's two locks, plus 103 and the gate.
        assertEquals(listOf("101", "101 back", "103", "Front Gate"), names())
    }

    /** The home grid's users-saved receiver goes with its view: a closed main screen leaves none behind. */
    @Test
    fun theHomeGridsReceiverGoesWithItsView() {
        start("tenant@example.com", "tenant123")
        // Counts the app's registered receivers whose class name starts with ClientGuideView's
        // class name, which also covers its inner and anonymous classes.
        val receivers = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith(ClientGuideView::class.java.name) } }
        val before = receivers()
        // A second main screen goes all the way from create to destroy; any receiver its home grid
        // left registered would raise the count.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(before, receivers())
    }

    /** A lock error alert closed with back, not OK, still lets the next error show. */
    @Test
    fun aLockErrorAlertClosedWithBackLetsTheNextOneShow() {
        val home = start("tenant@example.com", "tenant123").tab<ClientGuideView>()
        // Finds a showing platform AlertDialog with exactly this message among every dialog shown
        // so far.
        val alert = { message: String -> ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().firstOrNull { it.isShowing && shadowOf(it).message == message } }
        home.showErrorDialog("Lock 101 did not answer")
        waitFor { alert("Lock 101 did not answer") != null }
        // cancel closes the alert as the back key would, without pressing its OK button.
        alert("Lock 101 did not answer")!!.cancel()
        // Runs the callbacks the cancel queued before the second error is requested.
        shadowOf(Looper.getMainLooper()).idle()
        home.showErrorDialog("Lock 103 did not answer")
        waitFor { alert("Lock 103 did not answer") != null }
    }

    @Test
    fun aTapOnAFavouriteUnlocksIt() {
        // The favourites bar needs five units; the tenant rents two and opens the gate.
        val units = stub.server.state.getJSONArray("units")
        // Clones the first unit twice as "104" and "105", each with its own uuid and a numeric id
        // taken from its name.
        listOf("104", "105").forEach { units.put(JSONObject(units.getJSONObject(0).toString()).put("uuid", "unit-$it").put("id", it.toInt()).put("name", it)) }
        unlocks { main ->
            val bar = main.findViewById<ViewGroup>(R.id.favorites_bar)
            // Finds the favourite by its unit's uuid, looked up again on each poll.
            val favourite = { (0 until bar.childCount).map { bar.getChildAt(it) as FavoriteView }.firstOrNull { it.unitandDevices?.unit?.uuid == "unit-101" } }
            // Waits until the unit's first device is Discovered, so the tap reaches a lock that is
            // in range.
            waitFor { favourite()?.unitandDevices?.getFirstDevice(main)?.connectionState == ConnectionState.Discovered }
            favourite()!!.findViewById<View>(R.id.image_layout).performClick()
        }
    }

    @Test
    fun theOverlockSliceOfTheDashboardShowsOverlockedUnits() {
        val main = start("manager@example.com", "manager123")
        // Slices: rented, vacant, overlock, one rentable unit each (seed units 101-103; the vacant gate is a site entry).
        waitFor { main.findViewById<PieChartView?>(R.id.chart_view)?.pieChartData?.values?.map { it.value } == listOf(1f, 1f, 1f) }
        // Unit 102's lock has a flat battery, 103's lock lost its gateway.
        waitFor { main.findViewById<SiteHealthView>(R.id.battery_health_view).count == 1 && main.findViewById<SiteHealthView>(R.id.gateway_health_view).count == 1 }
        // A tap while a refresh refills the slice labels does nothing (SiteManagerView.onValueSelected): tap again, as a user would.
        waitFor {
            // Index 2 is the overlock slice in the order given above; the pending transactions are
            // run at once, so a dialog that was opened is found in the same poll.
            main.tab<SiteManagerView>().onValueSelected(2, SliceValue(1f, 0))
            main.supportFragmentManager.executePendingTransactions()
            main.supportFragmentManager.fragments.any { it is SliceSelectedDialog }
        }
        // The dialog's action button must open the units tab with the overlock rental filter as
        // the only active filter.
        main.tab<SliceSelectedDialog>().requireView().findViewById<View>(R.id.action_button).performClick()
        waitFor { !main.tab<UnitsFragment>().isHidden }
        assertEquals(listOf(UnitFilter.Rental(main).overlock), main.rentalFilters)
        assertEquals(1, main.activeFilterCount())
    }

    @Test
    fun aSearchWithNoMatchListsNothing() {
        val main = start("manager@example.com", "manager123")
        main.findViewById<View>(R.id.tab_search).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is SearchFragment } }
        val search = main.tab<SearchFragment>().requireView()
        val list = search.findViewById<RecyclerView>(R.id.search_recycler_view)
        // Assigning the text drives the search: "10" matches three items, and a text that matches
        // nothing must empty the list instead of keeping the old three.
        search.findViewById<TextView>(R.id.search_field).text = "10"
        waitFor { list.adapter!!.itemCount == 3 }
        search.findViewById<TextView>(R.id.search_field).text = "no such unit"
        waitFor { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun theSitesPhoneIsDialledAfterConfirming() {
        val main = start("tenant@example.com", "tenant123")
        waitFor { main.text(R.id.site_name) == "Main Street Storage" }
        main.findViewById<View>(R.id.site_phone).performClick()
        // The dial intent is checked only after the confirmation dialog's positive button has been
        // pressed.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peek leaves the intent in place, so nextStartedActivity can still read its data below.
        waitFor { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertEquals("tel:5550100100", shadowOf(main).nextStartedActivity.data.toString())
    }

    @Test
    fun theAddMenuLeadsATenantToSharing() {
        val main = start("tenant@example.com", "tenant123")
        main.findViewById<View>(R.id.tab_add).performClick()
        waitFor { main.supportFragmentManager.findFragmentByTag("add")?.view != null }
        // The first row of the sheet tagged "add" must start AddUserActivity for a tenant.
        main.supportFragmentManager.findFragmentByTag("add")!!.requireView().findViewById<View>(R.id.first_add_layout).performClick()
        assertEquals(AddUserActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun theEntriesSheetListsTheTenantsUnits() {
        val main = start("tenant@example.com", "tenant123")
        main.findViewById<View>(R.id.entries_view).performClick()
        waitFor { main.supportFragmentManager.findFragmentByTag("entries")?.view != null }
        val list = main.supportFragmentManager.findFragmentByTag("entries")!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Two rows are expected, one for each of the tenant's units.
        waitFor { list.childCount == 2 }
    }

    @Test
    fun aTenantAcceptsTheOneTouchOfferShownOnce() {
        val main = start("tenant@example.com", "tenant123")
        // offer matches the latest alert only when its title is the one-touch confirmation text,
        // so other alerts are ignored.
        val offer = { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == main.getString(R.string.enable_one_touch_confirm) } }
        waitFor { offer()?.isShowing == true }
        offer()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { SharedPreferencesHelper(app).oneTouchEnabled }
        // Resets the recorded alerts, so a second main screen, built after the offer was accepted,
        // must not show it again; idle runs that screen's posted work before the check.
        ShadowAlertDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(offer())
    }

    @Test
    fun theRentIsPaidOnTheSitesPaymentPage() {
        // Gives site-1 a payment page before signing in; the started view intent must carry
        // exactly this address.
        stored("sites", "site-1").put("paymentUrl", "https://pay.example.com/main-street")
        val main = start("tenant@example.com", "tenant123")
        main.findViewById<View>(R.id.payment_view).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        // confirm answers the AppCompat alert that payment_view opened.
        confirm()
        waitFor { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("https://pay.example.com/main-street", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun aManagerReadsTheNotificationsAndDismissesOne() {
        val main = start("manager@example.com", "manager123")
        // One internal notification and one release note are loaded before the sheet opens. For
        // the manager, a tap on payment_view opens the notifications sheet, which lists both.
        waitFor { InternalNotificationsController.notifications.size == 1 && ReleaseNotesController.releaseNotes.size == 1 }
        main.findViewById<View>(R.id.payment_view).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is NotificationsBottomFragment && it.view != null } }
        val list = main.tab<NotificationsBottomFragment>().requireView().findViewById<ViewGroup>(R.id.sheet_list)
        assertEquals(2, list.childCount)
        (list.getChildAt(0) as NotificationCell).findViewById<View>(R.id.close).performClick()
        assertEquals(1, list.childCount)
        assertTrue(InternalNotificationsController.notifications.isEmpty())
    }

    @Test
    fun theFeedbackPromptLeadsToTheFeedbackScreen() {
        val main = start("tenant@example.com", "tenant123")
        // The trigger count is set to 35 before the site image tap; the next main screen built
        // afterwards must show the feedback prompt.
        SharedPreferencesHelper(app).triggerEventCount = 35
        main.findViewById<View>(R.id.site_image).performClick()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setBoolean with a null receiver resets the static showFeedbackPrompt field after the new
        // screen has read it, so later tests do not start with the prompt.
        MainActivity::class.java.getDeclaredField("showFeedbackPrompt").apply { isAccessible = true }.setBoolean(null, false)
        val prompt = next.findViewById<View>(R.id.feedback_prompt_view)
        assertEquals(View.VISIBLE, prompt.visibility)
        prompt.findViewById<View>(R.id.prompt_feedback).performClick()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(next).nextStartedActivity.component?.className)
    }

    @Test
    fun anInstallerGetsTheInstallerHomeWhoseCountsFollowASiteSwitch() {
        // Gives the installer a second site to switch to.
        stored("users", "user-installer").getJSONArray("siteUUIDs").put("site-2")
        val main = start("installer@example.com", "installer123")
        waitFor { main.supportFragmentManager.fragments.any { it is InstallerView && it.view != null } }
        val counts = { main.tab<InstallerView>().requireView().findViewById<TextView>(R.id.install_counts).text.toString() }
        // The expected text is install_counts formatted with 4, 5, 1, 1 for the first site and
        // with 1, 1, 0, 0 after the switch, so the counts must be worked out again for the new
        // site.
        waitFor { counts() == main.getString(R.string.install_counts, 4, 5, 1, 1) }
        switchSite(main, "Lakeside Storage")
        waitFor { counts() == main.getString(R.string.install_counts, 1, 1, 0, 0) }
    }

    @Test
    fun aSearchTypedFastObservesOnlyTheLastText() {
        val main = start("manager@example.com", "manager123")
        main.findViewById<View>(R.id.tab_search).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is SearchFragment } }
        val search = main.tab<SearchFragment>()
        val field = search.requireView().findViewById<TextView>(R.id.search_field)
        // A text's unit and user queries have both answered once two database tasks queued after them have run.
        fun settle() = repeat(2) { var done = false; DatabaseHelper(app).fetchAllShares { done = true }; waitUntil { done } }
        field.text = "10"
        settle()
        waitFor { search.mUnitsSearchTableAdapter.itemCount == 3 }
        // Records how many observers the fragment's LifecycleRegistry holds after one settled
        // search.
        val observers = (search.lifecycle as androidx.lifecycle.LifecycleRegistry).observerCount
        // Two texts typed in quick succession must leave the same observer count, so the dropped
        // text's observers were removed and did not pile up.
        field.text = "1"
        field.text = "10"
        settle()
        assertEquals(observers, (search.lifecycle as androidx.lifecycle.LifecycleRegistry).observerCount)
    }
}
