/*
 * Exercises DatabaseHelper's callback-based reads and writes against the app database under
 * Robolectric, along with site deserialising, date formatting in site time and site-map colours.
 * Writes go through await so each one finishes before the next read. A few calls are
 * fire-and-forget and rely on the helper running its tasks in order. LiveData results are pulled
 * with firstValue, which pumps the main looper. After every test the database singleton is closed,
 * its cached instance is cleared by reflection and the file is deleted, so each test starts empty.
 */
package com.ixlatix.storagesmartentry.database

import android.graphics.Color
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.sqlite.db.SimpleSQLiteQuery
import com.ixlatix.storagesmartentry.database.entities.*
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.UnitFilter
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapStatusType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val helper = DatabaseHelper(context)

    @After
    fun closeDatabase() {
        // The database is closed first, then the private static instance field is nulled, so the
        // next getAppDatabase call opens a new database rather than returning the closed one. The
        // file is deleted after both steps, so the new database starts empty.
        AppDatabase.getAppDatabase(context).close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        context.deleteDatabase("smartentry.db")
        // SiteHelper's selected site is reset too, so a site chosen in one test is not seen by the
        // next.
        SiteHelper.clearSite()
    }

    /** Waits for a completion; DatabaseHelper runs its tasks one by one on a background thread. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // If the callback does not fire within 10 seconds, result stays null and is returned
        // through the unchecked cast, so the failure shows up at the caller's !! or assertion.
        val latch = CountDownLatch(1)
        var result: T? = null
        call { result = it; latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Polls every 20 ms, idling the main looper so values posted there are delivered. It gives up
     * after 5 seconds and returns null; an emitted null counts as no value yet.
     */
    private fun <T> firstValue(live: LiveData<T>): T? {
        var value: T? = null
        live.observeForever { value = it }
        val end = System.currentTimeMillis() + 5000
        while (value == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return value
    }

    /**
     * Each unit is placed in its own zone, z-<uuid>, which the zone filter test relies on.
     */
    private fun unit(uuid: String, state: RentalState, access: AccessType = AccessType.Rentable, icon: HardwareType = HardwareType.Unit) =
        SEUnit(uuid, "Unit $uuid", rentalState = state, accessType = access, iconType = icon).apply { zoneUUIDs = listOf("z-$uuid") }

    /**
     * The MAC is set equal to the uuid.
     */
    private fun device(uuid: String, unitUUID: String) = PersistedNokeDevice().apply { this.uuid = uuid; this.unitUUID = unitUUID; mac = uuid }

    /**
     * Default site: unit 1 is rented with devices d1 and d2, unit 2 is vacant, unit 3 is in Repo,
     * and unit 4 is a vacant gate with site access holding device d4, whose lock carries hold h1.
     * Each save is awaited in turn.
     */
    private fun saveSite(vararg units: SEUnit = arrayOf(unit("1", RentalState.Rented), unit("2", RentalState.Vacant),
        unit("3", RentalState.Repo), unit("4", RentalState.Vacant, AccessType.Site, HardwareType.Gate))) {
        await<Unit> { done -> helper.saveUnits(units.toList()) { done(Unit) } }
        await<Unit> { done -> helper.saveDevices(listOf(device("d1", "1"), device("d2", "1"), device("d4", "4"))) { done(Unit) } }
        await<Unit> { done -> helper.saveHolds(listOf(SEHold("h1", lockUUID = "d4", commandStatus = "complete"))) { done(Unit) } }
    }

    @Test
    fun savedUnitsReadBackWithDevicesHoldsSharesAndCounts() {
        saveSite()
        // insertShare is not awaited; the fetch that follows is queued behind it on the helper's
        // task thread.
        helper.insertShare(SEShare("s1", "tenant-2", 0, "1", 0))
        val rented = await<SEUnitandDevices?> { helper.fetchUnitByUUID("1", it) }!!
        assertEquals(listOf("d1", "d2"), rented.devices.map { it.device.uuid }.sorted())
        assertEquals(listOf("tenant-2"), rented.shares.map { it.recipientUUID })
        // Unit 4 gets its hold through device d4, the lock that h1 names.
        assertEquals("h1", await<SEUnitandDevices?> { helper.fetchUnitByUUID("4", it) }!!.hold()?.uuid)
        assertNull(await<SEUnitandDevices?> { helper.fetchUnitByUUID("missing", it) })
        // Traced: rented counts unit 1, vacant counts unit 2, other counts unit 3 in Repo, and the
        // total is their sum, 3.
        val chart = await<HashMap<String, Int>> { helper.chartData(it) }
        // The vacant gate is a site entry, not a rental: the slices count rentable units only.
        assertEquals(mapOf("rented" to 1, "vacant" to 1, "overlock" to 0, "other" to 1, "total" to 3), chart.toMap())
    }

    @Test
    fun clientResaveKeepsUseCountAndDropsOutdatedUnits() {
        // Favourites are read as a client; before any save the list is empty, not null.
        SharedPreferencesHelper(context).setUserType(PermissionHelper.UserType.Client)
        assertEquals(0, await<List<SEUnitandDevices>?> { helper.favoriteUnits(it) }!!.size)
        saveSite()
        // The use count is raised between two saves. The second save lists only units 1 and 2, so
        // units 3 and 4 go. Unit 2 keeps its count of 5, which also places it ahead of unit 1.
        helper.updateUnit(unit("2", RentalState.Vacant).apply { useCount = 5 })
        saveSite(unit("1", RentalState.Rented), unit("2", RentalState.Vacant))
        val favorites = await<List<SEUnitandDevices>?> { helper.favoriteUnits(it) }!!
        assertEquals(listOf("2" to 5, "1" to 0), favorites.map { it.unit.uuid to it.unit.useCount })
    }

    @Test
    fun unitFiltersMatchStoredEnumNames() {
        saveSite()
        val zone = PersistedSEZone("z-2", "North")
        // saveZones is not awaited; awaiting getAllZones makes sure the zone is stored before the
        // queries run.
        helper.saveZones(listOf(zone)) {}
        await<List<PersistedSEZone>> { helper.getAllZones(it) }
        val rental = UnitFilter.Rental(context)
        val gate = UnitFilter.Hardware(context).gate
        // Builds the query from only the rental, hardware and zone groups, and returns the sorted
        // unit uuids from the LiveData's first value.
        fun units(rentals: Array<com.ixlatix.storagesmartentry.models.Filter>, hardware: Array<com.ixlatix.storagesmartentry.models.Filter> = arrayOf(),
                  zones: Array<PersistedSEZone> = arrayOf()): List<String> {
            val query = UnitFilter(rentals, hardware, arrayOf(), arrayOf(), arrayOf(), arrayOf(), zones).getQueryString()
            return firstValue(await<LiveData<List<SEUnitandDevices>>> { helper.unitsWithFilter(SimpleSQLiteQuery(query), it) })!!
                .map { it.unit.uuid }.sorted()
        }
        // Repo counts as other, so rented plus other gives units 1 and 3.
        assertEquals(listOf("1", "3"), units(arrayOf(rental.rented, rental.other)))
        assertEquals(listOf("4"), units(arrayOf(), arrayOf(gate)))
        // Unit 2 is the only vacant unit in z-2; unit 4 is vacant but sits in z-4.
        assertEquals(listOf("2"), units(arrayOf(rental.vacant), zones = arrayOf(zone)))
        // No unit is in overlock, so the result is an empty list rather than null.
        assertEquals(listOf<String>(), units(arrayOf(rental.overlock)))
    }

    @Test
    fun saveSharesKeepsReceivedShares() {
        SharedPreferencesHelper(context).setUserUUID("me")
        // The given share is replaced by the resave, while the share received by the signed-in
        // user "me" survives it.
        helper.insertShare(SEShare("given-old", "other", 0, "1", 0))
        helper.insertShare(SEShare("received", "me", 0, "2", 0))
        helper.saveShares(arrayOf(SEShare("given-new", "other", 0, "1", 0)))
        assertEquals(listOf("given-new", "received"), await<List<SEShare>> { helper.fetchAllShares(it) }.map { it.uuid }.sorted())
    }

    @Test
    fun demoSharesAndDemoUnit() {
        saveSite()
        // Creates demo user -10 with this phone and one share for each listed unit.
        helper.createDemoShares(SEUser(phone = "5550001"), -10, listOf("1", "2"), null)
        assertEquals(listOf("-10" to "5550001"), await<List<SEUser>> { helper.fetchUsers(true, it) }.map { it.uuid to it.phone })
        assertEquals(listOf("1", "2"), await<List<SEShare>?> { helper.fetchSharesForUser("-10", it) }!!.map { it.unitUUID }.sorted())
        helper.deleteAllDemoModeShares()
        assertEquals(0, await<List<SEShare>?> { helper.fetchSharesForUser("-10", it) }!!.size)
        // Setting unit 2 after unit 1 leaves only unit 2 in demo mode, as the query below shows.
        helper.setUnitToDemoMode(unit("1", RentalState.Vacant))
        helper.setUnitToDemoMode(unit("2", RentalState.Vacant))
        val demoUnits = await<List<SEUnitandDevices>?> { helper.fetchUnitsWithFilter(SimpleSQLiteQuery("SELECT * FROM units WHERE demoMode == 1"), it) }
        assertEquals(listOf("2"), demoUnits!!.map { it.unit.uuid })
        helper.saveUser(SEUser("staff"))
        // The counts are one demo unit and one demo user; the staff user saved just before is not
        // counted.
        assertEquals(1 to 1, await<Int> { helper.getDemoModeUnitCount(it) } to await<Int> { helper.getDemoModeUserCount(it) })
        helper.clearDemoModeUnits()
        helper.deleteAllDemoModeUsers()
        assertEquals(0 to 0, await<Int> { helper.getDemoModeUnitCount(it) } to await<Int> { helper.getDemoModeUserCount(it) })
        assertEquals(listOf("staff"), await<List<SEUser>> { helper.fetchUsers(false, it) }.map { it.uuid })
    }

    @Test
    fun resavedHoldsAndAccessCodesDropStaleRows() {
        saveSite()
        // h1 is not in the new list and disappears; the new holds attach to locks d4 and d1.
        await<Unit> { done -> helper.saveHolds(listOf(SEHold("h2", lockUUID = "d4", commandStatus = null), SEHold("h3", lockUUID = "d1", commandStatus = null))) { done(Unit) } }
        // Reads lock d4 and then d1, so the order follows the locks rather than the hold uuids.
        fun holds() = listOf("d4", "d1").flatMap { lock -> await<List<SEHold>?> { helper.holdsForLockUUID(lock, it) }!!.map { it.uuid } }
        assertEquals(listOf("h2", "h3"), holds())
        // A null list clears all holds.
        await<Unit> { done -> helper.saveHolds(null) { done(Unit) } }
        assertEquals(listOf<String>(), holds())
        // Saves the given codes, or none for null, and reads the sorted uuids back from the
        // observed LiveData.
        fun codes(uuids: List<String>?): List<String> {
            await<Unit> { done -> helper.saveAccessCodes(uuids?.map { SEAccessCode(it) }) { done(Unit) } }
            return firstValue(await<LiveData<List<SEAccessCode>>?> { helper.observeAccessCodes(it) }!!)!!.map { it.uuid }.sorted()
        }
        codes(listOf("a", "b"))
        // a is dropped because the second save does not list it.
        assertEquals(listOf("b", "c"), codes(listOf("b", "c")))
        assertEquals(listOf<String>(), codes(null))
    }

    @Test
    fun dashboardCountsOnEmptyAndOpenSite() {
        // With nothing stored, every slice and the total are 0 rather than missing.
        assertEquals(mapOf("rented" to 0, "vacant" to 0, "overlock" to 0, "other" to 0, "total" to 0), await<HashMap<String, Int>> { helper.chartData(it) }.toMap())
        assertEquals(0, await<Int> { helper.unitCountOpen(it) })
        saveSite()
        val states = listOf(HardwareState.Open, HardwareState.HoldOpen, HardwareState.Unlocked, HardwareState.Locked)
        // zip pairs devices with states in order: d1 Open, d2 HoldOpen, d4 Unlocked, d3 Locked.
        val devices = listOf(device("d1", "1"), device("d2", "1"), device("d4", "4"), device("d3", "3")).zip(states) { d, s -> d.apply { hwState = s } }
        await<Unit> { done -> helper.saveDevices(devices) { done(Unit) } }
        assertEquals(2, await<Int> { helper.unitCountOpen(it) })
    }

    /**
     * The seed file path is resolved against the test's working directory.
     */
    private fun seedSites(): JSONArray = JSONObject(File("stubs/server/seed.json").readText()).getJSONArray("sites")

    @Test
    fun aSiteMissingAFieldIsSkippedAndTheRestAreKept() {
        // Removing the first site's phone drops that site alone, and the other still deserialises.
        val sites = seedSites().apply { getJSONObject(0).remove("phone") }
        assertEquals(listOf("site-2"), SESite.Deserializer().deserializeArray(sites.toString()).map { it.uuid })
    }

    @Test
    fun dateAndTimeInSiteTimeShowsTheTimeOnce() {
        SharedPreferencesHelper(context).apply { siteUUID = "site-1"; useSiteTime = true }
        // The sites are stored and site-1 is selected before formatting, so the site's zone is
        // loaded.
        await<Unit> { done -> helper.saveSites(SESite.Deserializer().deserializeArray(seedSites().toString())) { done(Unit) } }
        await<SESite> { SiteHelper.selectedSite(context, true, it) }
        val date = DateFormatHelper().date("2024-03-09T23:30:00Z", true)!!
        // 23:30 UTC is shown seven hours earlier as 4:30 PM MST, with the time written once after
        // the date.
        assertEquals("Mar 9, 2024 4:30 PM MST", DateFormatHelper().string(date, DateFormatHelper.DateType.DATE_AND_TIME, true, context))
    }

    @Test
    fun siteMapColoursParseForClientsAndStrongSignals() {
        saveSite()
        // d4 is resaved with a link quality of 90.
        await<Unit> { done -> helper.saveDevices(listOf(device("d4", "4").apply { linkQuality = 90 })) { done(Unit) } }
        fun colours(type: SiteMapStatusType) = await<Map<String, String>> { helper.getFillColors(type, it) }.values.map { Color.parseColor(it) }
        // Apart from #646566, every signal-strength colour has the same value, #00FF00.
        assertEquals(Color.parseColor("#00FF00"), colours(SiteMapStatusType.SignalStrength).distinct().single { it != Color.parseColor("#646566") })
        SharedPreferencesHelper(context).setUserType(PermissionHelper.UserType.Client)
        // As a client, every rental-state colour is #00FF00.
        assertEquals(listOf(Color.parseColor("#00FF00")), colours(SiteMapStatusType.RentalState).distinct())
    }
}
