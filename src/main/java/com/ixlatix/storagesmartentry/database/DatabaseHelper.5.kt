package com.ixlatix.storagesmartentry.database

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.sqlite.db.SimpleSQLiteQuery
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.getOptionalInt
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the DAO calls; most methods queue their work through postTask and report through a
 * completion callback.
 */
class DatabaseHelper internal constructor(private val context: Context) {

    /**
     * Every access uses ?., so calls made while this is null query nothing and report null.
     */
    private var database: AppDatabase? = null

    private fun allGatewaysTask(completion: (List<SEGateway>?) ->Unit) {
        // Plain let, not ?.let, so the completion always runs and gets null when the database is
        // not set.
        database?.seGatewayDao()?.getAll().let {
            completion(it)
        }
    }

    fun gatewaysWithUUIDs(withUUIDs: List<String>,  completion: (List<SEGateway>?) ->Unit) {
        postTask {
            database?.seGatewayDao()?.gatewaysWithUUIDs(withUUIDs).let {
                completion(it)
            }
        }
    }

    /**
     * Synchronous, unlike most methods here; returns null when the database is not set.
     */
    fun allConnectedDevices() : List<PersistedNokeDevice>? {
        return database?.persistedNokeDeviceDao()?.getConnectedDevices()
    }

    fun lowBatteryDevices(completion: (List<PersistedNokeDevice>?) -> Unit) {
        postTask {
            database?.persistedNokeDeviceDao()?.lowBatteryDevices().let {
                val models = it
                completion(models)
            }
        }
    }

    fun removeOfflineKeys() {
        postTask {
            database?.persistedNokeDeviceDao()?.removeOfflineKeys()
        }
    }

    fun updateMasterOfflineKey(key: String, command: String, mac: String) {
        postTask {
            database?.persistedNokeDeviceDao()?.updateMasterOfflineKey(key,command,mac)
        }
    }

    fun updateBatteryStatuses(lockData : JSONArray, completion: () -> Unit) {

        postTask {
            for (i in 0 until lockData.length()) {
                // A non-object entry or a missing lockUUID or batteryStatus throws here, and the
                // completion below is then not reached.
                val obj = lockData.get(i) as JSONObject
                var uuid = obj.getString("lockUUID")
                val batteryStatus = obj.getString("batteryStatus")
                database?.persistedNokeDeviceDao()?.updateBatteryStatusByUUID(batteryStatus,uuid)

                val linkQuality = obj.getOptionalInt("linkQuality") ?: null
                val linkCost = obj.getOptionalInt("linkCost") ?: null
                val radioPower = obj.getOptionalInt("radioPower") ?: null
                val nextHopRssi = obj.getOptionalInt("nextHopRssi") ?: null
                // Mesh info is written only when all four values are present; a partial set leaves
                // the stored values unchanged.
                if (linkQuality != null &&
                    linkCost != null &&
                    radioPower != null &&
                    nextHopRssi != null) {

                    database?.persistedNokeDeviceDao()
                        ?.updateMeshNetworkInfo(uuid,linkQuality,linkCost,radioPower,nextHopRssi)
                }

                val fwVersions = obj.getOptionalString("bleAppVersion") ?: null
                fwVersions?.let {
                    Log.d("UPDATEFWVERSION",it)
                    // An empty version string is skipped, so a blank value never overwrites a
                    // stored firmware version.
                    if (it != "") {
                        database?.persistedNokeDeviceDao()?.updateFwVersion(it,uuid)
                    }
                }


                val wpFwVersions = obj.getOptionalString("wpAppVersion") ?: null
                wpFwVersions?.let {
                    Log.d("UPDATEFWVERSION",it)
                    if (it != "") {
                        database?.persistedNokeDeviceDao()?.updateWpVersion(it,uuid)
                    }
                }

            }
            // The completion runs once, after every entry has been processed.
            completion()
        }
    }

    fun setAllDevicesToDisconnected() {
        postTask {
            database?.persistedNokeDeviceDao()?.setDevicesToDisconnected()
        }
    }

    fun updateDevice(device : PersistedNokeDevice) {
        postTask {
            database?.persistedNokeDeviceDao()?.update(device)
        }
    }

    fun updateDeviceConnectionState(state : ConnectionState, mac : String) {
        postTask {
            database?.persistedNokeDeviceDao()?.updateConnectionStateByMac(state,mac)
        }
    }

    fun deleteDevice(device : PersistedNokeDevice) {
        postTask {
            NokeDeviceController.getInstance(context).removeDevice(device.mac)
            database?.persistedNokeDeviceDao()?.delete(device)
        }
    }

    fun updateUnit(unit: SEUnit) {
        postTask {
            database?.seUnitDao()?.update(unit)
        }
    }

    fun deviceByMac(mac : String?, completion: (PersistedNokeDevice?) -> Unit) {
        postTask {
            var returnValue : PersistedNokeDevice? = null
            // A null MAC skips the query, and the completion gets null.
            mac?.let{
                returnValue = database?.persistedNokeDeviceDao()?.deviceByMac(it)
            }
            completion(returnValue)
        }
    }

    fun hopDevice(shortMac: String, completion: (PersistedNokeDevice?) -> Unit) {
        // LIKE pattern: matches a device whose MAC ends with the short MAC
        var mac = "%" + shortMac
        postTask {
            completion(database?.persistedNokeDeviceDao()?.deviceByShortMac(mac))
        }
    }

    fun connectionStateByMac(mac : String?, completion: (ConnectionState?) -> Unit) {
        postTask {
            var returnValue : ConnectionState? = null
            // A null MAC skips the query, and the completion gets null.
            mac?.let{
                returnValue = database?.persistedNokeDeviceDao()?.connectionStateByMac(it)
            }
            completion(returnValue)
        }
    }

    fun devicesWithFilter(query: SimpleSQLiteQuery, completion: (LiveData<List<PersistedNokeDevice>>?) -> Unit) {
        postTask {
            database?.persistedNokeDeviceDao()?.observeDevicesWithFilter(query).let {
                completion(it)
            }
        }
    }

    fun unitsWithFilter(query: SimpleSQLiteQuery, completion: (LiveData<List<SEUnitandDevices>>?) -> Unit) {
        // This runs on the calling thread, not through postTask; the completion gets the LiveData,
        // or null when the database is not set.
        database?.seUnitDao()?.observeUnitsWithFilter(query).let {
            completion(it)
        }
    }

    fun fetchUnitsWithFilter(query: SimpleSQLiteQuery, completion: (List<SEUnitandDevices>?) -> Unit) {
        postTask {
            database?.seUnitDao()?.fetchUnitsWithFilter(query).let {
                completion(it)
            }
        }

    }

    fun fetchUnitByUUID(uuid: String, completion: (SEUnitandDevices?) -> Unit) {
        postTask {
            database?.seUnitDao()?.fetchUnitByUUID(uuid).let {
                completion(it)
            }
        }
    }

    fun fetchUnitByName(name: String, completion: (SEUnitandDevices?) -> Unit) {
        postTask {
            database?.seUnitDao()?.unitByName(name).let {
                completion(it)
            }
        }
    }

    fun fetchUnitByMac(mac: String, completion: (SEUnitandDevices?) -> Unit) {
        postTask {
            // The completion is only called when a device with this MAC exists
            val device = database?.persistedNokeDeviceDao()?.deviceByMac(mac)
            device?.let {
                // The unit is found through the device's unitUUID, so a device without a matching
                // unit passes null to the completion.
                val unit = database?.seUnitDao()?.fetchUnitByUUID(device.unitUUID)
                completion(unit)
            }
        }
    }

}
