package com.ixlatix.storagesmartentry.database

import androidx.lifecycle.LiveData
import com.ixlatix.storagesmartentry.database.entities.PositionBeacon
import com.ixlatix.storagesmartentry.database.entities.SEHoliday
import com.ixlatix.storagesmartentry.database.entities.SESiteMap
import com.ixlatix.storagesmartentry.database.entities.SESiteMapSVG
import com.ixlatix.storagesmartentry.database.entities.SESupportTicket
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.start
import com.ixlatix.storagesmartentry.helpers.SiteMapLayerType
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapStatusType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DatabaseHelper {

    companion object {
        val TAG = DatabaseHelper::class.java.simpleName
        val SQL_CHUNK_SIZE = 999 //SQL limits to 999 host parameters
    }

    /**
     * When this is null, every call below falls back to 0, an empty list, null or a no-op, and
     * completions still run.
     */
    private var database: AppDatabase? = AppDatabase.getInstance(context)

    // ====  Install Tool Methods

    fun getInstallToolCounts(completion: (Map<String, Int>) -> Unit) {
        postTask {
            val unitCount = database?.seUnitDao()?.getCount() ?: 0
            val deviceCount = database?.persistedNokeDeviceDao()?.getCount() ?: 0
            val gatewayCount = database?.seGatewayDao()?.getCount() ?: 0
            val keypadCount = database?.persistedNokeDeviceDao()?.getKeypadCount() ?: 0
            completion(hashMapOf("unitCount" to unitCount,
                "deviceCount" to deviceCount,
                "gatewayCount" to gatewayCount,
                "keypadCount" to keypadCount))
        }
    }

    fun updateInstallStep(uuid: String, step: Int, completion: () -> Unit) {
        postTask {
            database?.persistedNokeDeviceDao()?.updateInstallStep(uuid, step)
            completion()
        }
    }

    fun seed1000Locks() {}

    // ====  Site Maps Methods

    fun deleteAllMapData() {
        postTask {
            database?.seSiteMapDao()?.deleteAll()
            // Both tables are cleared in one task, so a later task never sees the maps deleted
            // while their SVGs remain.
            database?.seSiteMapSVGDao()?.deleteAll()
        }
    }

    fun insertSiteMaps(maps: List<SESiteMap>) {
        postTask {
            database?.seSiteMapDao()?.insert(maps)
        }
    }

    fun deleteMap(map: SESiteMap, completion: () -> Unit) {
        postTask {
            database?.seSiteMapDao()?.deleteByUUID(map.mapUUID)
            completion()
        }
    }

    fun fetchMapsForSite(siteUUID: String, completion: (List<SESiteMap>) -> Unit) {
        postTask {
            val maps = database?.seSiteMapDao()?.fetchMapsBySite(siteUUID) ?: emptyList()
            completion(maps)
        }
    }

    fun fetchAllMaps(completion: (List<SESiteMap>) -> Unit) {
        postTask {
            val maps = database?.seSiteMapDao()?.fetchAll() ?: emptyList()
            completion(maps)
        }
    }

    fun insertSVGs(svgs: List<SESiteMapSVG>) {
        postTask {
            database?.seSiteMapSVGDao()?.insert(svgs)
        }
    }

    fun fetchSVGs(mapUUID: String, type: SiteMapLayerType, completion: (List<SESiteMapSVG>) -> Unit) {
        postTask {
            val svgs = database?.seSiteMapSVGDao()?.fetchSVGs(mapUUID, type) ?: emptyList()
            completion(svgs)
        }
    }

    fun getFillColors(statusType: SiteMapStatusType, completion: (Map<String, String>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.fetchAll() ?: emptyList()
            // If two units share a uuid, the later one's colour wins.
            val fillColors = units.associate {
                it.unit.uuid to it.fillColor(statusType, context)
            }
            completion(fillColors)
        }
    }

    // ====  Firmware Methods
    fun updateFwVersion(uuid: String, fwVersion: String) {
        postTask {
            // The DAO takes the version first and the uuid second, the reverse of this method's
            // parameters.
            database?.persistedNokeDeviceDao()?.updateFwVersion(fwVersion, uuid)
        }
    }

    // ====  Beacon Methods

    fun addBeacon(beacon: PositionBeacon) {
        postTask {
            database?.positionBeaconDao()?.saveBeacon(beacon)
        }
    }

    fun fetchBeaconByMac(mac: String, completion: (PositionBeacon?) -> Unit) {
        postTask {
            val device = database?.positionBeaconDao()?.deviceByMac(mac)
            completion(device)
        }
    }

    // ====  Support Ticket Methods

    fun saveSupportTickets(tickets: List<SESupportTicket>?, completion: () -> Unit) {
        // The ids are taken before posting. A null list gives no ids, so every stored ticket is
        // then deleted as stale.
        val ids = tickets?.map { it.id } ?: emptyList()
        postTask {
            tickets?.let {
                debugLog("SUPPORTTICKETS", "count: ${it.size}")
                database?.seSupportTicketDao()?.insert(it)
            }
            // This runs after the insert in the same task, so the table ends up holding exactly
            // the incoming tickets.
            deleteStaleSupportTickets(ids)
            completion()
        }
    }

    fun observeSupportTicket(id: Int, completion: (LiveData<SESupportTicket>?) -> Unit) {
        postTask {
            val data = database?.seSupportTicketDao()?.observeById(id)
            completion(data)
        }
    }

    fun saveSupportTicket(ticket: SESupportTicket, completion: () -> Unit) {
        postTask {
            database?.seSupportTicketDao()?.insert(listOf(ticket))
            completion()
        }
    }

    /**
     * This makes DAO calls directly on the calling thread, so it is only called from inside a
     * postTask block.
     */
    private fun deleteStaleSupportTickets(tickets: List<Int>) {
        val allIds = database?.seSupportTicketDao()?.allIds() ?: emptyList()
        // For example, stored ids 1, 2 and 3 with incoming ids [2] delete 1 and 3.
        val deletableIds = allIds.minus(tickets)
        deletableIds.forEach {
            database?.seSupportTicketDao()?.deleteById(it)
        }
    }

    fun observeSupportTickets(completion: (LiveData<List<SESupportTicket>>?) -> Unit) {
        postTask {
            val data = database?.seSupportTicketDao()?.observeAll()
            completion(data)
        }
    }

    // ====  Holiday Methods
    fun saveHolidays(holidays: List<SEHoliday>, completion: () -> Unit) {
        postTask {
            // The table is cleared before the insert so it holds only the latest set. An empty
            // list leaves it empty.
            database?.seHolidayDao()?.deleteAll()
            database?.seHolidayDao()?.insert(holidays)
            completion()
        }
    }

    fun holidaysForToday(completion: (List<SEHoliday>) -> Unit) {
        postTask {
            // The pattern includes the time and zone offset, so the lookup key depends on the
            // device's default time zone.
            val hyphonatedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()).format(Date().start())
            val holidays = database?.seHolidayDao()?.holidaysByDate(hyphonatedDate) ?: emptyList()
            completion(holidays)
        }
    }

    interface UnitsChangedListener {
        fun unitsChanged(units: List<SEUnitandDevices>)
    }
}
