package com.ixlatix.storagesmartentry.database

import androidx.lifecycle.LiveData
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser

class DatabaseHelper {
    /**
     * While this is null, every method below still calls its completion, with 0, null or an empty
     * list in place of query results.
     */
    private var database: AppDatabase? = null

    companion object {
        /**
         * Chunk size for `IN (...)` queries that take a list as an argument, so that the
         * number of SQLite host parameters stays under its limit.
         */
        private val SQL_CHUNK_SIZE: Int
    }

    fun unitCount(forRentalState: RentalState, completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.unitsFor(forRentalState)?.size ?: 0)
        }
    }

    fun chartData(completion: (HashMap<String, Int>) -> Unit) {
        postTask {
            // Each key comes from its own query. "total" counts only Rentable units, so the state
            // counts need not add up to it.
            val chartData: HashMap<String, Int> = hashMapOf()
            chartData["rented"] = database?.seUnitDao()?.unitsFor(RentalState.Rented)?.size ?: 0
            chartData["vacant"] = database?.seUnitDao()?.unitsFor(RentalState.Vacant)?.size ?: 0
            chartData["overlock"] = database?.seUnitDao()?.unitsFor(RentalState.Overlock)?.size ?: 0
            chartData["other"] = database?.seUnitDao()?.rentalStateOther()?.size ?: 0
            chartData["total"] = database?.seUnitDao()?.getAllOfAccessType(AccessType.Rentable)?.size ?: 0
            completion(chartData)
        }
    }

    fun rentableUnitCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.getAllOfAccessType(AccessType.Rentable)?.size ?: 0)
        }
    }

    fun totalUnitCount(completion: (Int) -> Unit) {
        postTask {
            // Counts units of every access type, unlike rentableUnitCount.
            completion(database?.seUnitDao()?.getCount() ?: 0)
        }
    }

    fun getAlarmCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.getAllOfHardwareType(HardwareType.Alarm)?.size ?: 0)
        }
    }

    fun unitCountOther(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.rentalStateOther()?.size ?: 0)
        }
    }

    fun lowBatteryUnits(completion: (List<SEUnit>?) -> Unit) {
        postTask {
            var units: List<SEUnit>? = null

            // units stays null only when seUnitDao is unavailable. A missing device DAO still
            // queries units with an empty UUID list.
            database?.seUnitDao()?.let { dao ->
                val devices = database?.persistedNokeDeviceDao()?.lowBatteryDevices() ?: emptyList()
                units = dao.unitsWithUUIDs(devices.map { it.unitUUID })
            }

            completion(units)
        }
    }

    fun badGatewayUnits(completion: (List<SEUnit>?) -> Unit) {
        postTask {
            var units: List<SEUnit>? = null

            database?.seUnitDao()?.let { dao ->
                val devices = database?.persistedNokeDeviceDao()?.badGatewayDevices() ?: emptyList()
                units = dao.unitsWithUUIDs(devices.map { it.unitUUID })
            }

            completion(units)
        }
    }

    /**
     * Gathers a list of SEUsers from list of UUIDs in the [UUIDs] parameter.
     * @param UUIDs - [List] of [String] UUID's.
     * @param completion - receives a [List] of [SEUser]'s or null
     */
    fun usersWithUUIDs(UUIDs: List<String>, completion: (List<SEUser>?) -> Unit) {
        postTask {
            completion(database?.seUserDao()?.usersWithUUIDs(UUIDs))
        }
    }

    fun openUnits(completion: (List<SEUnit>?) -> Unit) {
        postTask {
            val units = mutableListOf<SEUnit>()

            val unitUUIDs =
                (database?.persistedNokeDeviceDao()?.openDevices() ?: emptyList()).map { it.unitUUID }

            // Use chunks to avoid too many host parameters
            unitUUIDs.chunked(SQL_CHUNK_SIZE).forEach {
                val unitsForChunk = database?.seUnitDao()?.unitsWithUUIDs(it)
                if (unitsForChunk != null) {
                    units.addAll(unitsForChunk)
                }
            }

            // Always a non-null list, empty when there is no database or no open device, unlike
            // lowBatteryUnits and badGatewayUnits.
            completion(units)
        }
    }

    fun deviceCount(versionString: String, completion: (Int?) -> Unit) {
        postTask {
            // Wraps the argument in % wildcards so it matches anywhere in the stored version, e.g.
            // "2.1" becomes "%2.1%".
            completion(database?.persistedNokeDeviceDao()?.countForVersionString("%${versionString}%"))
        }
    }

    fun unitCountLowBattery(completion: (Int) -> Unit) {
        // A null result from lowBatteryUnits is reported as 0, so callers cannot tell a missing
        // database from no matches.
        lowBatteryUnits { completion(it?.size ?: 0) }
    }

    fun unitCountBadGateway(completion: (Int) -> Unit) {
        badGatewayUnits { completion(it?.size ?: 0) }
    }

    fun unitCountOpen(completion: (Int) -> Unit) {
        openUnits { completion(it?.size ?: 0) }
    }

    fun unitsWithUUIDs(withUUIDs: List<String>, completion: (List<SEUnit>?) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.unitsWithUUIDs(withUUIDs))
        }
    }

    /**
     * Passes the LiveData itself, which the caller observes later, rather than a loaded list.
     */
    fun unitsForUser(userUUID: String, completion: (LiveData<List<SEUnitandDevices>>?) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.unitsForUser(userUUID))
        }
    }

    fun unitAndDevices(withUUIDs: List<String>, completion: (List<SEUnitandDevices>?) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.unitsAndDevicesWithUUIDs(withUUIDs))
        }
    }

    fun units(forRentalState: RentalState, completion: (List<SEUnitandDevices>?) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.unitsFor(forRentalState))
        }
    }

    fun allUnitControllers(completion: (List<PersistedNokeDevice>?) -> Unit) {
        postTask {
            completion(database?.persistedNokeDeviceDao()?.getAllUnitControllers())
        }
    }

    fun allDeviceUUIDs(completion: (List<String>?) -> Unit) {
        postTask {
            completion(database?.persistedNokeDeviceDao()?.allDeviceUUIDs())
        }
    }

    fun lowBatteryUUIDs(completion: (List<String>?) -> Unit) {
        postTask {
            completion(database?.persistedNokeDeviceDao()?.lowBatteryDeviceUUIDs())
        }
    }

    fun allGateways(completion: (List<SEGateway>?) -> Unit) {
        postTask {
            completion(database?.seGatewayDao()?.getAll())
        }
    }

}
