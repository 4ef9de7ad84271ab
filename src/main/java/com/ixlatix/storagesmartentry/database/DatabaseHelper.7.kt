package com.ixlatix.storagesmartentry.database

import androidx.lifecycle.LiveData
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode
import com.ixlatix.storagesmartentry.database.entities.SEHold
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.debugLog
import java.util.Date

class DatabaseHelper {

    private var database: AppDatabase? = null

    //*******************************************************************************************
    //
    // Private Functions
    //
    //*******************************************************************************************

    // Task body run by setUnitToDemoMode: flags the unit, then reloads the entries
    private fun setUnitToDemoModeTask(helper: DatabaseHelper, unit: SEUnit) {
        helper.database?.seUnitDao()?.setUnitToDemoMode(unit.uuid)
        helper.fetchEntries(setUnitToDemoModeCompletion(unit, helper))
    }

    fun demoModeUsers(completion: (LiveData<List<SEUser>>?) -> Unit) {
        postTask {
            completion(database?.seUserDao()?.observeDemoModeUsers())
        }
    }

    fun deleteShare(userUUID: String, unitUUID: String) {
        postTask {
            database?.seShareDao()?.deleteShare(user_uuid = userUUID, unitUUID = unitUUID)
        }
    }

    // Zones
    fun deleteZones(completion: () -> Unit) {
        postTask {
            database?.persistedSEZoneDao()?.deleteAll()
            completion()
        }
    }

    fun saveZones(zones: List<PersistedSEZone>, completion: () -> Unit) {
        val task = Runnable {
            val zoneUUIDs = zones.map { it.uuid }.filter { it != "" }

            database?.persistedSEZoneDao()?.insertAll(zones)
            // This queues a further task, so stale zones are removed after this task ends, not
            // before insertAll returns. An empty zone list removes every stored zone.
            deleteStaleZones(zoneUUIDs)
        }

        // The caller is notified right away; saving happens afterwards on the task queue
        completion()
        // Because completion runs before this is queued, callers must not expect the zones to be
        // stored yet when it fires.
        postTask(task)
    }

    fun deleteStaleZones(zoneUUIDs: List<String>) {
        postTask {
            // Without a database nothing is compared or deleted.
            val storedZoneUUIDs = database?.persistedSEZoneDao()?.allZoneUUIDs() ?: return@postTask
            val deletedZones = storedZoneUUIDs.minus(zoneUUIDs)

            for (uuid in deletedZones) {
                database?.persistedSEZoneDao()?.deleteByUUID(uuid)
            }
        }
    }

    fun getAllZones(completion: (List<PersistedSEZone>) -> Unit) {
        postTask {
            // An absent database gives an empty list rather than null.
            completion(database?.persistedSEZoneDao()?.allZones() ?: listOf())
        }
    }

    fun testZoneReferences() {
        postTask {
            database?.persistedSEZoneDao()?.allZones()?.forEach { zone ->
                val unitsInZone = database?.seUnitDao()?.getUnitsForZoneUUID(zone_uuid = zone.uuid) ?: listOf()

                debugLog("SEZONE", "Zone: ${zone.name} has ${unitsInZone.size} units")
            }
        }
    }

    fun getUnitUUIDsForZoneUUID(zoneUUID: String, completion: (List<String>) -> Unit) {
        postTask {
            completion(database?.unitZoneDao()?.unitUUIDsForZone(zoneUUID) ?: listOf())
        }
    }

    // Holds
    fun saveHolds(holds: List<SEHold>?, completion: () -> Unit) {
        val task = Runnable {
            debugLog("HOLD", "Saving holds: ${holds?.size}")

            // A null holds list counts as empty, so every stored hold is deleted as stale.
            val allHolds = database?.seHoldDao()?.holdUUIDs() ?: listOf()
            val updatedHolds = (holds ?: listOf()).map { it.uuid }.filter { it != "" }
            val deletedHolds = allHolds.minus(updatedHolds)

            // Stale holds go before the insert, so a hold still sent is kept.
            deleteStaleHolds(deletedHolds)

            database?.seHoldDao()?.insert(holds ?: listOf())

            holds?.forEach { hold ->
                triggerUpdate(hold.lockUUID)
            }

            completion()
        }

        postTask(task)
    }

    /**
     * Runs on the caller's task; it does not queue work itself.
     */
    private fun deleteStaleHolds(holdUUIDs: List<String>) {
        for (uuid in holdUUIDs) {
            database?.seHoldDao()?.fetchHoldByUUID(uuid)?.lockUUID?.let {
                triggerUpdate(it)
            } ?: triggerUpdate("")

            // Now that we have triggered an update, delete hold
            database?.seHoldDao()?.deleteByUUID(uuid)
        }
    }

    fun holdsForLockUUID(lockUUID: String, completion: (List<SEHold>?) -> Unit) {
        postTask {
            completion(database?.seHoldDao()?.fetchHoldsForLockUUID(lockUUID = lockUUID))
        }
    }

    fun fetchHoldByUUID(uuid: String, completion: (SEHold?) -> Unit) {
        postTask {
            completion(database?.seHoldDao()?.fetchHoldByUUID(uuid))
        }
    }

    /**
     * Stamps the device and its unit with the current time. Nothing is stamped when no device
     * matches lockUUID.
     */
    private fun triggerUpdate(lockUUID: String) {
        val persistedDevice = database?.persistedNokeDeviceDao()?.deviceByUUID(lockUUID) ?: return

        persistedDevice.let {
            it.lastUpdateTime = Date().time
            database?.persistedNokeDeviceDao()?.update(it)
        }


        database?.seUnitDao()?.unitWithUUID(persistedDevice.unitUUID)?.let {
            it.lastUpdateTime = Date().time
            database?.seUnitDao()?.update(it)
        }
    }

    // Access codes
    fun saveAccessCodes(accessCodes: List<SEAccessCode>?, completion: () -> Unit) {
        val codes = accessCodes ?: listOf()
        // The ids are taken before the task runs. A null list gives no ids, so every stored access
        // code is deleted, although nothing is inserted.
        val ids = codes.map { it.uuid }

        postTask {
            if (accessCodes != null) {
                database?.seAccessCodeDao()?.insert(accessCodes)
            }

            deleteStaleAccessCodes(ids)
            completion()
        }
    }

    private fun deleteStaleAccessCodes(ids: List<String>) {
        val storedAccessCodes = database?.seAccessCodeDao()?.allUUIDs() ?: listOf()
        val deletedAccessCodes = storedAccessCodes.minus(ids)
        // mapNotNull is used only to loop; its result is dropped.
        deletedAccessCodes.mapNotNull { database?.seAccessCodeDao()?.deleteByUUID(it) }
    }

    fun observeAccessCodes(completion: (LiveData<List<SEAccessCode>>?) -> Unit) {
        postTask {
            completion(database?.seAccessCodeDao()?.observeAll())
        }
    }

    fun observeAccessCodes(searchText: String, completion: (LiveData<List<SEAccessCode>>?) -> Unit) {
        postTask {
            // The trailing % makes the search text a prefix pattern.
            completion(database?.seAccessCodeDao()?.searchAccessCodes("$searchText%"))
        }
    }

    // Install tool counts
    fun getInstallToolCounts(completion: (HashMap<String, Int>) -> Unit) {
        postTask {
            getInstallToolCountsTask(this, completion)
        }
    }
}
