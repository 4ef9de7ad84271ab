package com.ixlatix.storagesmartentry.database

import android.os.Looper
import androidx.lifecycle.LiveData
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.database.entities.SEHold
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.UnitFilter
import androidx.sqlite.db.SimpleSQLiteQuery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val helper = DatabaseHelper(context)

    @After
    fun closeDatabase() {
        AppDatabase.getAppDatabase(context).close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Waits for a DatabaseHelper completion (they run on its serial background task queue). */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var result: T? = null
        call { result = it; latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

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

    private fun unit(uuid: String, state: RentalState, access: AccessType = AccessType.Rentable, icon: HardwareType = HardwareType.Unit) =
        SEUnit(uuid, "Unit $uuid", rentalState = state, accessType = access, iconType = icon).apply { zoneUUIDs = listOf("z-$uuid") }

    private fun device(uuid: String, unitUUID: String, type: HardwareType = HardwareType.Unit) =
        PersistedNokeDevice().apply { this.uuid = uuid; this.unitUUID = unitUUID; mac = "MAC-$uuid"; hwType = type }

    private fun saveSite() {
        await<Unit> { done -> helper.saveUnits(listOf(unit("1", RentalState.Rented), unit("2", RentalState.Vacant),
            unit("3", RentalState.Repo), unit("4", RentalState.Vacant, AccessType.Site, HardwareType.Gate))) { done(Unit) } }
        await<Unit> { done -> helper.saveDevices(listOf(device("d1", "1"), device("d2", "1"), device("d4", "4", HardwareType.Gate))) { done(Unit) } }
        await<Unit> { done -> helper.saveHolds(listOf(SEHold("h1", lockUUID = "d4", commandStatus = "complete"))) { done(Unit) } }
    }

    @Test
    fun savedUnitsReadBackWithDevicesHoldsAndShares() {
        saveSite()
        helper.insertShare(SEShare("s1", "tenant-2", 0, "1", 0))
        val rented = await<SEUnitandDevices?> { helper.fetchUnitByUUID("1", it) }!!
        assertEquals(listOf("d1", "d2"), rented.devices.map { it.device.uuid }.sorted())
        assertEquals(listOf("tenant-2"), rented.shares.map { it.recipientUUID })
        val gate = await<SEUnitandDevices?> { helper.fetchUnitByUUID("4", it) }!!
        assertEquals("h1", gate.hold()?.uuid)
        assertNull(await<SEUnitandDevices?> { helper.fetchUnitByUUID("missing", it) })
        val chart = await<HashMap<String, Int>> { helper.chartData(it) }
        assertEquals(mapOf("rented" to 1, "vacant" to 2, "overlock" to 0, "other" to 1, "total" to 3), chart.toMap())
    }

    @Test
    fun clientResaveKeepsUseCountAndDropsOutdatedUnits() {
        SharedPreferencesHelper(context).setUserType(PermissionHelper.UserType.Client)
        saveSite()
        await<Unit> { done -> helper.updateUnit(unit("2", RentalState.Vacant).apply { useCount = 5 }); helper.fetchAllUnits { done(Unit) } }
        await<Unit> { done -> helper.saveUnits(listOf(unit("1", RentalState.Rented), unit("2", RentalState.Vacant))) { done(Unit) } }
        val favorites = await<List<SEUnitandDevices>?> { helper.favoriteUnits(it) }!!
        assertEquals(listOf("2" to 5, "1" to 0), favorites.map { it.unit.uuid to it.unit.useCount })
    }

    @Test
    fun unitFiltersMatchStoredEnumNames() {
        saveSite()
        await<Unit> { done -> helper.saveZones(listOf(PersistedSEZone("z-2", "North"))) { }; helper.getAllZones { done(Unit) } }
        fun filtered(filter: UnitFilter) = firstValue(await<LiveData<List<SEUnitandDevices>>> {
            helper.unitsWithFilter(SimpleSQLiteQuery(filter.getQueryString()), it)
        })!!.map { it.unit.uuid }.sorted()
        val rental = UnitFilter.Rental(context)
        val hardware = UnitFilter.Hardware(context)
        fun filter(rentals: Array<com.ixlatix.storagesmartentry.models.Filter>, hw: Array<com.ixlatix.storagesmartentry.models.Filter> = arrayOf(),
                   zones: Array<PersistedSEZone> = arrayOf()) = UnitFilter(rentals, hw, arrayOf(), arrayOf(), arrayOf(), arrayOf(), zones)
        assertEquals(listOf("2"), filtered(filter(arrayOf(rental.vacant))))
        assertEquals(listOf("1", "3"), filtered(filter(arrayOf(rental.rented, rental.other), arrayOf(hardware.unit))))
        assertEquals(listOf("4"), filtered(filter(arrayOf(), arrayOf(hardware.gate))))
        assertEquals(listOf("2"), filtered(filter(arrayOf(rental.vacant), zones = arrayOf(PersistedSEZone("z-2", "North")))))
        assertEquals(listOf<String>(), filtered(filter(arrayOf(rental.overlock))))
    }

    @Test
    fun saveSharesKeepsReceivedShares() {
        SharedPreferencesHelper(context).setUserUUID("me")
        helper.insertShare(SEShare("given-old", "other", 0, "1", 0))
        helper.insertShare(SEShare("received", "me", 0, "2", 0))
        helper.saveShares(arrayOf(SEShare("given-new", "other", 0, "1", 0)))
        val shares = await<List<SEShare>> { helper.fetchAllShares(it) }
        assertEquals(listOf("given-new", "received"), shares.map { it.uuid }.sorted())
    }

    @Test
    fun demoSharesAndDemoUnit() {
        saveSite()
        helper.createDemoShares(SEUser(phone = "5550001"), -10, listOf("1", "2"), null)
        val users = await<List<SEUser>> { helper.fetchUsers(true, it) }
        assertEquals(listOf("-10" to "5550001"), users.map { it.uuid to it.phone })
        assertEquals(listOf("1", "2"), await<List<SEShare>?> { helper.fetchSharesForUser("-10", it) }!!.map { it.unitUUID }.sorted())
        helper.deleteAllDemoModeShares()
        assertEquals(0, await<List<SEShare>?> { helper.fetchSharesForUser("-10", it) }!!.size)
        helper.setUnitToDemoMode(unit("1", RentalState.Vacant))
        helper.setUnitToDemoMode(unit("2", RentalState.Vacant))
        assertEquals(1, await<Int> { helper.getDemoModeUnitCount(it) })
        assertEquals("2", await<List<SEUnitandDevices>?> { helper.fetchUnitsWithFilter(SimpleSQLiteQuery("SELECT * FROM units WHERE demoMode == 1"), it) }!!.single().unit.uuid)
    }
}
