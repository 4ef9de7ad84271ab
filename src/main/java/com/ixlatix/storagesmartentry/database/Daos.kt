/*
 * Declares the Room DAOs behind AppDatabase, one interface per table. Every @Insert uses REPLACE,
 * so a row with an existing primary key overwrites the old one. Each query returning
 * SEUnitandDevices is marked @Transaction, so a unit and its related rows load together. LiveData
 * queries re-run when their tables change. LIKE parameters are used as given, so callers supply
 * the % wildcards.
 */
package com.ixlatix.storagesmartentry.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.room.Update
import androidx.sqlite.db.SimpleSQLiteQuery
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.database.entities.PositionBeacon
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.database.entities.SEHold
import com.ixlatix.storagesmartentry.database.entities.SEHoliday
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.database.entities.SESiteMap
import com.ixlatix.storagesmartentry.database.entities.SESiteMapSVG
import com.ixlatix.storagesmartentry.database.entities.SESupportTicket
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitZone
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.database.entities.SiteImage
import com.ixlatix.storagesmartentry.helpers.SiteMapLayerType

/**
 * REPLACE deletes the conflicting row and inserts the new one. No column of the old row survives
 * unless the new object carries it.
 */
private const val REPLACE = OnConflictStrategy.REPLACE

@Dao
interface SEUnitDao {
    /**
     * Inserts or overwrites by primary key. `update` below changes an existing row only and does
     * nothing if the unit is absent.
     */
    @Insert(onConflict = REPLACE) fun upsert(unit: SEUnit)
    @Insert(onConflict = REPLACE) fun insertAll(units: List<SEUnit>)
    @Update fun update(unit: SEUnit)
    @Query("DELETE FROM units") fun deleteAll()
    @Query("DELETE FROM units WHERE uuid = :uuid") fun deleteByUUID(uuid: String)
    @Query("SELECT uuid FROM units") fun allUnitUUIDs(): List<String>
    @Query("SELECT * FROM units WHERE uuid = :uuid") fun unitWithUUID(uuid: String): SEUnit?
    @Transaction @Query("SELECT * FROM units WHERE uuid = :uuid") fun fetchUnitByUUID(uuid: String): SEUnitandDevices?
    @Transaction @Query("SELECT * FROM units WHERE name = :name") fun unitByName(name: String): SEUnitandDevices?
    @Query("SELECT * FROM units WHERE uuid IN (:uuids)") fun unitsWithUUIDs(uuids: List<String>): List<SEUnit>
    /**
     * An empty `uuids` list returns an empty result.
     */
    @Transaction @Query("SELECT * FROM units WHERE uuid IN (:uuids)")
    fun unitsAndDevicesWithUUIDs(uuids: List<String>): List<SEUnitandDevices>
    @Transaction @Query("SELECT * FROM units WHERE uuid IN (:uuids)")
    fun observeUnitsWithUUIDs(uuids: List<String>): LiveData<List<SEUnitandDevices>>
    @Transaction @Query("SELECT * FROM units") fun fetchAll(): List<SEUnitandDevices>
    /**
     * Most used first by `useCount`. Units with equal counts come back in no set order.
     */
    @Transaction @Query("SELECT * FROM units ORDER BY useCount DESC") fun favoriteUnits(): List<SEUnitandDevices>
    @Transaction @Query("SELECT * FROM units WHERE accessType = :type")
    fun getAllOfAccessType(type: AccessType): List<SEUnitandDevices>
    @Transaction @Query("SELECT * FROM units WHERE accessType = :type")
    fun observeAllOfAccessType(type: AccessType): LiveData<List<SEUnitandDevices>>
    /**
     * Units whose iconType is NULL are left out too, since NULL != 'Alarm' is not true in SQL.
     */
    @Transaction @Query("SELECT * FROM units WHERE iconType != 'Alarm'") fun observeAllNoAlarm(): LiveData<List<SEUnitandDevices>>
    @Query("SELECT * FROM units WHERE iconType = :type") fun getAllOfHardwareType(type: HardwareType): List<SEUnit>
    @Transaction @Query("SELECT * FROM units WHERE iconType = :type")
    fun observeUnitsWithHardwareType(type: HardwareType): LiveData<List<SEUnitandDevices>>
    /**
     * Only Rentable units count. Enums bind by name here, for example `unitsFor(Vacant)` compares
     * with the text of that name.
     */
    @Transaction @Query("SELECT * FROM units WHERE rentalState = :state AND accessType = 'Rentable'") fun unitsFor(state: RentalState): List<SEUnitandDevices>
    /**
     * NOT IN also leaves out units whose rentalState is NULL.
     */
    @Query("SELECT * FROM units WHERE rentalState NOT IN ('Vacant', 'Rented', 'Overlock') AND accessType = 'Rentable'")
    fun rentalStateOther(): List<SEUnit>
    @Query("SELECT COUNT(*) FROM units") fun getCount(): Int
    @Transaction @Query("SELECT * FROM units WHERE userUUID = :userUUID")
    fun unitsForUser(userUUID: String): LiveData<List<SEUnitandDevices>>
    /**
     * Same SQL as `unitsForUser`.
     */
    @Transaction @Query("SELECT * FROM units WHERE userUUID = :userUUID")
    fun observeSharableUnits(userUUID: String): LiveData<List<SEUnitandDevices>>
    /**
     * Example: "%12%" matches any name containing 12. SQLite LIKE ignores ASCII case.
     */
    @Transaction @Query("SELECT * FROM units WHERE name LIKE :pattern") fun searchBy(pattern: String): LiveData<List<SEUnitandDevices>>
    @Query("SELECT units.* FROM units INNER JOIN unitZones ON units.uuid = unitZones.unitUUID WHERE unitZones.zoneUUID = :zone_uuid")
    fun getUnitsForZoneUUID(zone_uuid: String): List<SEUnit>
    /**
     * observedEntities names the tables the LiveData watches, since Room cannot read them from a
     * raw query. A filter that reads another table will not refresh when that table changes.
     */
    @Transaction @RawQuery(observedEntities = [SEUnit::class, PersistedNokeDevice::class, SEShare::class, SEHold::class])
    fun observeUnitsWithFilter(query: SimpleSQLiteQuery): LiveData<List<SEUnitandDevices>>
    /**
     * A one-shot read, so it needs no observed tables. The query must select unit rows so Room can
     * build SEUnitandDevices.
     */
    @Transaction @RawQuery fun fetchUnitsWithFilter(query: SimpleSQLiteQuery): List<SEUnitandDevices>
    @Query("SELECT COUNT(*) FROM units WHERE demoMode = 1") fun getDemoModeUnitCount(): Int
    @Query("UPDATE units SET demoMode = 0") fun clearAllDemoModeUnits()
    /** Demo mode runs on one unit: every other unit loses the flag. */
    @Query("UPDATE units SET demoMode = 0 WHERE uuid != :unitUUID") fun removeAllDemoModeCredential(unitUUID: String)
    /**
     * Sets the flag on this unit only. Keeping a single demo unit also needs
     * `removeAllDemoModeCredential`.
     */
    @Query("UPDATE units SET demoMode = :demoMode WHERE uuid = :unitUUID") fun setDemoModeForUnit(demoMode: Boolean, unitUUID: String)
}

@Dao
interface UnitZoneDao {
    /**
     * Adds or overwrites matching keys only. Replacing a unit's zone links means deleting them by
     * unit first.
     */
    @Insert(onConflict = REPLACE) fun insert(refs: List<SEUnitZone>)
    @Query("DELETE FROM unitZones WHERE unitUUID = :unitUUID") fun deleteItemsByUnitUUID(unitUUID: String)
    @Query("DELETE FROM unitZones") fun deleteAll()
    @Query("SELECT unitUUID FROM unitZones WHERE zoneUUID = :zoneUUID") fun unitUUIDsForZone(zoneUUID: String): List<String>
}

@Dao
interface SEUserDao {
    @Insert(onConflict = REPLACE) fun insert(user: SEUser)
    @Insert(onConflict = REPLACE) fun insert(users: List<SEUser>)
    @Query("SELECT * FROM users") fun fetchAll(): List<SEUser>
    @Query("SELECT * FROM users WHERE uuid = :uuid") fun fetchUserWithUUID(uuid: String): SEUser?
    @Query("SELECT * FROM users WHERE uuid IN (:uuids)") fun usersWithUUIDs(uuids: List<String>): List<SEUser>
    @Query("SELECT * FROM users WHERE onSiteUUID = :siteUUID") fun usersOnSite(siteUUID: String): List<SEUser>
    @Query("SELECT uuid FROM users WHERE isEmployee = 1") fun allEmployeeUUIDs(): List<String>
    @Query("DELETE FROM users WHERE uuid = :uuid") fun deleteUserByUUID(uuid: String)
    /** Tenants only: employees and local demo users have their own sweeps. */
    @Query("DELETE FROM users WHERE isEmployee = 0 AND demoMode = 0 AND uuid NOT IN (:keep)") fun deleteStaleUsers(keep: List<String>)
    /**
     * Keeps exactly one user row, and deletes employees and demo users too.
     */
    @Query("DELETE FROM users WHERE uuid != :userUUID") fun deleteAllExcluding(userUUID: String)
    /**
     * The same pattern is tested against all four columns. A NULL column just fails its own test.
     */
    @Query("SELECT * FROM users WHERE firstName LIKE :pattern OR lastName LIKE :pattern OR email LIKE :pattern OR phone LIKE :pattern")
    fun searchBy(pattern: String): LiveData<List<SEUser>>
    /**
     * The parentheses make the exclusion apply to every LIKE branch. Without them, an OR match
     * would bring the excluded user back.
     */
    @Query("SELECT * FROM users WHERE uuid != :excludeUserUUID AND (firstName LIKE :pattern OR lastName LIKE :pattern OR email LIKE :pattern OR phone LIKE :pattern)")
    fun searchByAndExclude(excludeUserUUID: String, pattern: String): LiveData<List<SEUser>>
    @Query("SELECT * FROM users WHERE uuid != :userUUID") fun observeUsersExcluding(userUUID: String): LiveData<List<SEUser>?>
    @Query("SELECT * FROM users WHERE demoMode = 1") fun fetchDemoModeUsers(): List<SEUser>
    @Query("SELECT * FROM users WHERE demoMode = 1") fun observeDemoModeUsers(): LiveData<List<SEUser>>
    @Query("SELECT COUNT(*) FROM users WHERE demoMode = 1") fun getDemoModeUserCount(): Int
    /**
     * Removes demo users only; demo shares and demo units are cleared through SEShareDao and
     * SEUnitDao.
     */
    @Query("DELETE FROM users WHERE demoMode = 1") fun deleteAllDemoModeUsers()
}

@Dao
interface SEShareDao {
    @Insert(onConflict = REPLACE) fun insert(share: SEShare)
    @Query("DELETE FROM shares") fun deleteAll()
    @Query("DELETE FROM shares WHERE uuid = :uuid") fun deleteShare(uuid: String)
    /**
     * Deletes every share of one unit to one recipient, however many there are.
     */
    @Query("DELETE FROM shares WHERE recipientUUID = :user_uuid AND unitUUID = :unitUUID") fun deleteShare(user_uuid: String, unitUUID: String)
    @Query("DELETE FROM shares WHERE recipientUUID = :userUUID") fun deleteSharesForUser(userUUID: String)
    /**
     * Deletes demo shares too. An empty `keep` deletes every share, since NOT IN () is true for
     * all rows.
     */
    @Query("DELETE FROM shares WHERE uuid NOT IN (:keep)") fun deleteStaleShares(keep: List<String>)
    @Query("DELETE FROM shares WHERE demoMode = 1") fun deleteAllDemoModeShares()
    @Query("SELECT * FROM shares WHERE recipientUUID = :userUUID") fun fetchReceivedShares(userUUID: String): List<SEShare>
    /**
     * Same SQL as `fetchReceivedShares`.
     */
    @Query("SELECT * FROM shares WHERE recipientUUID = :recipientUUID") fun fetchSharesForUser(recipientUUID: String): List<SEShare>
    @Query("SELECT * FROM shares WHERE recipientUUID = :userUUID AND unitUUID = :unitUUID")
    fun sharesForUnitAndUser(userUUID: String, unitUUID: String): List<SEShare>
    @Query("SELECT * FROM shares") fun fetchAll(): List<SEShare>
    /**
     * Property form of `fetchAll`: Kotlin reads `.all` and Java calls `getAll()`.
     */
    @get:Query("SELECT * FROM shares") val all: List<SEShare>
    @Query("SELECT * FROM shares WHERE recipientUUID = :userUUID") fun observeSharesForUser(userUUID: String): LiveData<List<SEShare>>
    @Query("SELECT * FROM shares WHERE unitUUID = :unitUUID") fun observeSharesForUnit(unitUUID: String): LiveData<List<SEShare>?>
}

@Dao
interface SEGatewayDao {
    @Insert(onConflict = REPLACE) fun insert(gateways: List<SEGateway>)
    @Update fun update(gateway: SEGateway)
    @Query("DELETE FROM gateways") fun deleteAll()
    @Query("DELETE FROM gateways WHERE uuid = :uuid") fun deleteByUUID(uuid: String)
    @Query("SELECT * FROM gateways") fun getAll(): List<SEGateway>
    @Query("SELECT COUNT(*) FROM gateways") fun getCount(): Int
    @Query("SELECT * FROM gateways WHERE uuid = :uuid") fun gatewayByUUID(uuid: String): SEGateway?
    @Query("SELECT * FROM gateways WHERE mac = :mac") fun gatewayByMac(mac: String): SEGateway?
    @Query("SELECT * FROM gateways WHERE uuid IN (:uuids)") fun gatewaysWithUUIDs(uuids: List<String>): List<SEGateway>
    @Query("SELECT * FROM gateways") fun observeAll(): LiveData<List<SEGateway>>
    /**
     * One pattern checks name or MAC, for example "%gate%".
     */
    @Query("SELECT * FROM gateways WHERE name LIKE :pattern OR mac LIKE :pattern") fun search(pattern: String): LiveData<List<SEGateway>>
}

@Dao
interface SESiteDao {
    @Insert(onConflict = REPLACE) fun upsert(site: SESite)
    @Query("SELECT * FROM sites") fun fetchAll(): List<SESite>
    @Query("SELECT * FROM sites WHERE uuid = :uuid") fun fetchSiteWithUUID(uuid: String): SESite?
    @Query("SELECT * FROM sites WHERE name LIKE :text") fun searchAll(text: String): List<SESite>
    @Query("SELECT COUNT(*) FROM sites") fun getCount(): Int
}

@Dao
interface SiteImageDao {
    @Insert(onConflict = REPLACE) fun insert(image: SiteImage)
    /**
     * LIMIT 1 without ORDER BY: with several rows, which one comes back is not defined.
     */
    @Query("SELECT * FROM siteImages LIMIT 1") fun getSiteimage(): SiteImage?
}

@Dao
interface QRLockDao {
    @Insert(onConflict = REPLACE) fun saveLock(lock: QRLock)
    @Query("SELECT * FROM qrLocks") fun allLocks(): Array<QRLock>
    @Query("SELECT COUNT(*) FROM qrLocks") fun locksCount(): Int
    @Query("DELETE FROM qrLocks") fun deleteAll()
    @androidx.room.Delete fun delete(lock: QRLock)
    @Update fun update(lock: QRLock)
    @Query("SELECT * FROM qrLocks") fun observeAll(): LiveData<Array<QRLock>>
}

@Dao
interface PersistedSEZoneDao {
    @Insert(onConflict = REPLACE) fun insertAll(zones: List<PersistedSEZone>)
    @Query("DELETE FROM zones") fun deleteAll()
    @Query("DELETE FROM zones WHERE uuid = :uuid") fun deleteByUUID(uuid: String)
    @Query("SELECT uuid FROM zones") fun allZoneUUIDs(): List<String>
    @Query("SELECT * FROM zones") fun allZones(): List<PersistedSEZone>
}

@Dao
interface SEHoldDao {
    @Insert(onConflict = REPLACE) fun insert(holds: List<SEHold>)
    @Query("SELECT uuid FROM holds") fun holdUUIDs(): List<String>
    @Query("SELECT * FROM holds WHERE uuid = :uuid") fun fetchHoldByUUID(uuid: String): SEHold?
    @Query("DELETE FROM holds WHERE uuid = :uuid") fun deleteByUUID(uuid: String)
    @Query("SELECT * FROM holds WHERE lockUUID = :lockUUID") fun fetchHoldsForLockUUID(lockUUID: String): List<SEHold>
}

@Dao
interface SEAccessCodeDao {
    @Insert(onConflict = REPLACE) fun insert(codes: List<SEAccessCode>)
    @Query("SELECT uuid FROM accessCodes") fun allUUIDs(): List<String>
    @Query("DELETE FROM accessCodes WHERE uuid = :uuid") fun deleteByUUID(uuid: String)
    @Query("SELECT * FROM accessCodes") fun observeAll(): LiveData<List<SEAccessCode>>
    @Query("SELECT * FROM accessCodes WHERE code LIKE :pattern OR unitName LIKE :pattern OR userName LIKE :pattern")
    fun searchAccessCodes(pattern: String): LiveData<List<SEAccessCode>>
}

@Dao
interface SESiteMapDao {
    @Insert(onConflict = REPLACE) fun insert(maps: List<SESiteMap>)
    @Query("DELETE FROM siteMaps") fun deleteAll()
    @Query("DELETE FROM siteMaps WHERE mapUUID = :mapUUID") fun deleteByUUID(mapUUID: String)
    @Query("SELECT * FROM siteMaps WHERE siteUUID = :siteUUID") fun fetchMapsBySite(siteUUID: String): List<SESiteMap>
    @Query("SELECT * FROM siteMaps") fun fetchAll(): List<SESiteMap>
}

@Dao
interface SESiteMapSVGDao {
    @Insert(onConflict = REPLACE) fun insert(svgs: List<SESiteMapSVG>)
    @Query("DELETE FROM siteMapSVGs") fun deleteAll()
    /**
     * Both filters must match, so the result holds one layer type of one map.
     */
    @Query("SELECT * FROM siteMapSVGs WHERE mapUUID = :mapUUID AND type = :type")
    fun fetchSVGs(mapUUID: String, type: SiteMapLayerType): List<SESiteMapSVG>
}

@Dao
interface PositionBeaconDao {
    @Insert(onConflict = REPLACE) fun saveBeacon(beacon: PositionBeacon)
    @Query("SELECT * FROM positionBeacons WHERE mac = :mac") fun deviceByMac(mac: String): PositionBeacon?
}

@Dao
interface SESupportTicketDao {
    @Insert(onConflict = REPLACE) fun insert(tickets: List<SESupportTicket>)
    @Query("SELECT id FROM supportTickets") fun allIds(): List<Int>
    @Query("DELETE FROM supportTickets WHERE id = :id") fun deleteById(id: Int)
    /**
     * The LiveData holds null while no ticket has that id.
     */
    @Query("SELECT * FROM supportTickets WHERE id = :id") fun observeById(id: Int): LiveData<SESupportTicket>
    @Query("SELECT * FROM supportTickets") fun observeAll(): LiveData<List<SESupportTicket>>
}

@Dao
interface SEHolidayDao {
    @Query("DELETE FROM seholiday") fun deleteAll()
    @Insert(onConflict = REPLACE) fun insert(holidays: List<SEHoliday>)
    /**
     * `date` must equal the stored text exactly, since SQL does no date parsing here.
     */
    @Query("SELECT * FROM seholiday WHERE dateString = :date") fun holidaysByDate(date: String): List<SEHoliday>
}
