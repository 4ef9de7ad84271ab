package com.ixlatix.storagesmartentry.database

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.helpers.PermissionHelper

class DatabaseHelper(val context: Context) {
    /**
     * All DAO calls go through ?., so with a null database writes do nothing and reads fall back
     * to empty lists or false.
     */
    private var database: AppDatabase? = AppDatabase.getAppDatabase(context)

    private fun postTask(runnable: Runnable) {
        // AsyncTask.execute uses the shared serial executor, so posted tasks run one at a time in
        // the order they were posted. Every completion below is called on that background thread,
        // not the main thread.
        AsyncTask.execute(runnable)
    }

    // -- SE Units
    fun saveUnit(unit: SEUnit, completion: () -> Unit) {
        postTask {
            database?.seUnitDao()?.upsert(unit)
            // Old cross references are cleared first so zones dropped from this unit don't stay
            // linked to it.
            database?.unitZoneDao()?.deleteItemsByUnitUUID(unit.uuid)
            database?.unitZoneDao()?.insert(unit.createCrossReferences())
            completion()
        }
    }

    /**
     * If units is null, nothing is saved and completion is never called.
     */
    fun saveUnits(units: List<SEUnit>?, completion: (() -> Unit)? = null) {
        if (units != null) {
            // Delete all the existing units first
            database?.seUnitDao()?.deleteAll()
            val unitUUIDs = units.map { it.uuid }
            val isClient = PermissionHelper(context).isClient

            postTask {
                if (isClient) {
                    for (unit in units) {
                        val existingUnit = database?.seUnitDao()?.unitWithUUID(unit.uuid)
                        // Keeps the stored useCount so the upsert doesn't overwrite it with the
                        // incoming value.
                        existingUnit?.let { e ->
                            unit.useCount = e.useCount
                        }
                        database?.seUnitDao()?.upsert(unit)
                    }
                } else {
                    val crossReferences = units.flatMap { it.createCrossReferences() }
                    // Delete all the crossreferences
                    database?.unitZoneDao()?.deleteAll()
                    // Add the new crossreferences
                    database?.unitZoneDao()?.insert(crossReferences)
                    database?.seUnitDao()?.insertAll(units)
                }

                // This posts a new task, so it runs after the current one ends; completion can
                // fire before outdated rows are deleted and before the broadcast goes out.
                deleteOutdatedUnits(unitUUIDs)

                completion?.invoke()
            }
        }
    }

    fun favoriteUnits(completion: (units: List<SEUnitandDevices>?) -> Unit) {
        postTask {
            val favoriteUnits = database?.seUnitDao()?.favoriteUnits()
            completion(favoriteUnits)
        }
    }

    fun observeUnits(withUUIDs: List<String>, completion: (units: LiveData<List<SEUnitandDevices>>?) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.observeUnitsWithUUIDs(withUUIDs)
            completion(units)
        }
    }

    private fun deleteOutdatedUnits(unitUUIDs: List<String>) {
        postTask {
            // Stored [a, b, c] minus incoming [a, c] leaves [b] to delete.
            val outdatedUnitUUIDs = database?.seUnitDao()?.allUnitUUIDs()?.minus(unitUUIDs)
            outdatedUnitUUIDs?.forEach { uuidToRemove ->
                database?.seUnitDao()?.deleteByUUID(uuidToRemove)
            }

            // Sent on every save, even when nothing was deleted.
            val intent = Intent()
            intent.action = "LocksSavedIntentFilter"
            context.sendBroadcast(intent)
        }
    }

    fun fetchUnitsAndEntries(completion: (units: List<SEUnitandDevices>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.fetchAll(); completion(units ?: emptyList())
        }

    }

    fun fetchUnits(completion: (units: List<SEUnitandDevices>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.getAllOfAccessType(AccessType.Rentable)
            completion(units ?: emptyList())
        }
    }

    fun fetchEntries(completion: (entries: List<SEUnitandDevices>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.getAllOfAccessType(AccessType.Site)
            completion(units ?: emptyList())
        }
    }

    fun fetchAllUnits(completion: (units: List<SEUnitandDevices>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.fetchAll()
            completion(units ?: emptyList())
        }
    }

    // -- Devices

    fun saveDevices(
        devices: List<PersistedNokeDevice>?,
        hardwareType: HardwareType? = null,
        deleteOutdated: Boolean = true,
        completion: (() -> Unit)? = null
    ) {
        if (devices != null) {
            val incomingDeviceUUIDs = devices.map { it.uuid }

            postTask {
                for (device in devices) {
                    NokeDeviceController.getInstance(context).addDevice(device, true)
                }

                // Delete outdated devices
                if (hardwareType == null) {
                    if (deleteOutdated) deleteOutdatedDevices(incomingDeviceUUIDs)

                } else if (hardwareType == HardwareType.Fob) deleteOutdatedFobs(incomingDeviceUUIDs)

                if (PermissionHelper(context).isClient) {
                    for (device in devices) {
                        database?.persistedNokeDeviceDao()?.upsert(nokeDevice = device)
                    }
                } else {
                    database?.persistedNokeDeviceDao()?.insertAll(devices)
                }

                completion?.invoke()
            }

        } else {
            // With null devices, completion runs right away on the caller's thread.
            completion?.invoke()
        }
    }

    fun hasKeypad(completion: (hasKeypad: Boolean) -> Unit) {
        postTask {
            val keypads = database?.persistedNokeDeviceDao()?.getAllKeypads()
            completion(keypads?.isNotEmpty() == true)
        }
    }

    fun offlineKeysExpired(completion: (offlineKeysExpired: Boolean) -> Unit) {
        postTask {
            val expirations = database?.persistedNokeDeviceDao()?.getAll()?.filter {
                it.hasOfflineUnlock()
            }?.map {
                it.offlineKeyExpired()
            }
            // True if any device with offline unlock has an expired key. No such devices gives
            // false.
            completion(expirations?.contains(true) ?: false)
        }
    }

    private fun deleteOutdatedDevices(deviceUUIDs: List<String>) {
        postTask {
            val devicesToDelete = database?.persistedNokeDeviceDao()?.allDeviceUUIDs()?.filter {
                deviceUUIDs.contains(it) == false
            }
            devicesToDelete?.forEach { uuid ->
                database?.persistedNokeDeviceDao()?.deleteByUUID(uuid)
            }
        }
    }

    private fun deleteOutdatedFobs(fobUUIDs: List<String>) {
        postTask {
            val fobsToDelete =
                database?.persistedNokeDeviceDao()?.outdatedFobs(fobUUIDs)
            fobsToDelete?.forEach { fob ->
                database?.persistedNokeDeviceDao()?.delete(fob)
            }
        }
    }

    fun fetchDeviceByUUID(uuid: String, completion: (device: PersistedNokeDevice?) -> Unit) {
        postTask { loadDeviceByUUID(completion, this, uuid) }
    }

    companion object {
        val TAG: String = DatabaseHelper::class.java.simpleName
        val SQL_CHUNK_SIZE = 999
    }
}
