/*
 * Checks the SQL that UnitFilter builds by running it against an in-memory SQLite database seeded
 * with four units, their zone links and two zones. The expected name lists trace how filters
 * combine: filters in one group are ORed, and the groups are ANDed. deviceQueryString is compared
 * as plain strings. The filter helper fixes the constructor's argument order, so each call names
 * only the groups it fills.
 */
package com.ixlatix.storagesmartentry.core

import android.database.sqlite.SQLiteDatabase
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.models.Filter
import com.ixlatix.storagesmartentry.models.UnitFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitFilterTest {
    /**
     * Vacant and Overlock both require Rentable access; units 1 and 3 match the first and unit 2
     * matches the second.
     */
    private val vacant = Filter("Available", "(rentalState == 'Vacant' AND accessType == 'Rentable')")
    private val overlock = Filter("Overlock", "(rentalState == 'Overlock' AND accessType == 'Rentable')")
    private val gate = Filter("Gate", "iconType == 'Gate'")
    private val lowBattery = Filter("Low battery", "battery == 0")

    /**
     * Maps named groups onto UnitFilter's positional constructor; the two arrayOf() slots are left
     * empty in every call.
     */
    private fun filter(rental: List<Filter> = listOf(), hardware: List<Filter> = listOf(), device: List<Filter> = listOf(),
                       other: List<Filter> = listOf(), zones: List<PersistedSEZone> = listOf()) =
        UnitFilter(rental.toTypedArray(), hardware.toTypedArray(), arrayOf(), other.toTypedArray(), device.toTypedArray(), arrayOf(), zones.toTypedArray())

    /**
     * Appends ORDER BY name, so getQueryString has to return a statement that accepts that suffix;
     * rows are read until the cursor runs out, and use closes it.
     */
    private fun names(db: SQLiteDatabase, sql: String) = db.rawQuery("$sql ORDER BY name", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")) else null }.toList()
    }

    @Test
    fun groupsAreOredInsideAndAndedTogether() {
        // A null path opens an in-memory database, so nothing persists between runs.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE units (uuid TEXT, name TEXT, rentalState TEXT, accessType TEXT, iconType TEXT)")
        db.execSQL("CREATE TABLE unitZones (unitUUID TEXT, zoneUUID TEXT)")
        db.execSQL("CREATE TABLE zones (uuid TEXT, name TEXT)")
        // Each entry gives the unit number, rental state, access type, icon and first zone; unit 1
        // gets a second zone below.
        listOf("1,Vacant,Rentable,Unit,z1", "2,Overlock,Rentable,Gate,z1", "3,Vacant,Rentable,Gate,z2", "4,Rented,Rentable,Gate,z1").forEach {
            val (n, state, access, icon, zone) = it.split(",")
            db.execSQL("INSERT INTO units VALUES ('u$n', '$n', '$state', '$access', '$icon')")
            db.execSQL("INSERT INTO unitZones VALUES ('u$n', '$zone')")
        }
        db.execSQL("INSERT INTO zones VALUES ('z1', 'North'), ('z2', 'South')")
        db.execSQL("INSERT INTO unitZones VALUES ('u1', 'z2')")

        assertEquals(listOf("1", "2", "3", "4"), names(db, filter().getQueryString()))
        // Vacant OR Overlock gives 1, 2 and 3; ANDed with Gate (2, 3, 4) this leaves 2 and 3.
        assertEquals(listOf("2", "3"), names(db, filter(listOf(vacant, overlock), listOf(gate)).getQueryString()))
        // Gate (2, 3, 4) AND zone z1 (1, 2, 4) leaves 2 and 4.
        assertEquals(listOf("2", "4"), names(db, filter(hardware = listOf(gate), zones = listOf(PersistedSEZone("z1"))).getQueryString()))
        // unit 1 lies in both zones and is listed once
        assertEquals(listOf("1", "2", "3", "4"), names(db, filter(zones = listOf(PersistedSEZone("z1"), PersistedSEZone("z2"))).getQueryString()))

        // With no device filters there is no device query at all.
        assertNull(filter().deviceQueryString())
        // Adding an Other filter whose query is empty gives a string with no WHERE clause, even
        // though a device filter is present.
        assertEquals("SELECT * FROM devices", filter(device = listOf(lowBattery), other = listOf(Filter("Other", ""))).deviceQueryString())
        // A lone device filter appears in parentheses after WHERE, followed by a trailing space.
        assertEquals("SELECT * FROM devices WHERE (battery == 0) ", filter(device = listOf(lowBattery)).deviceQueryString())
    }
}
