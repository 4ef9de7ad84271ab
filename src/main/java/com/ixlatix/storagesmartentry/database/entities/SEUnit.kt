/*
 * Room row for units, plus the unitZones join table that links units to zones. A unit's zone uuids
 * live only in memory, and createCrossReferences turns them into one SEUnitZone per zone for
 * storing.
 */
package com.ixlatix.storagesmartentry.database.entities

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = SEUnit.TABLE_NAME)
class SEUnit(
    @PrimaryKey var uuid: String = "",
    var name: String = "",
    var userUUID: String = "",
    var shareWManagers: Boolean = false,
    var accessType: AccessType = AccessType.Rentable,
    var rentalState: RentalState = RentalState.Vacant,
    var iconType: HardwareType = HardwareType.Unit,
    var isExit: Boolean = false,
    var useCount: Int = 0,
    var lastUpdateTime: Long = 0,
    var demoMode: Boolean = false,
    var size: String = "",
    var price: String = "",
    var id: Int = 0
) : GsonParcelable() {
    /**
     * Not stored in the units table, so it is empty on units read back from Room.
     */
    @Ignore
    var zoneUUIDs: List<String> = listOf()

    fun createCrossReferences(): List<SEUnitZone> = zoneUUIDs.map { SEUnitZone(uuid, it) }

    companion object {
        const val TABLE_NAME = "units"
    }
}

@Entity(tableName = "unitZones", primaryKeys = ["unitUUID", "zoneUUID"])
class SEUnitZone(var unitUUID: String = "", var zoneUUID: String = "")
