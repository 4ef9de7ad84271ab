/*
 * Keeps the app's local database in step with server data and answers queries from the UI, running
 * almost every read and write as a task on AsyncTask's shared background executor and passing
 * results to completion callbacks. Save methods mostly follow one pattern: insert or upsert the
 * incoming list, then remove stored rows whose keys are missing from it, so each table mirrors the
 * latest list. Some of these removals are posted as separate tasks, so they run after the task
 * that queued them has finished and after its completion has been called. Some saves also notify
 * other parts of the app through broadcasts or register devices with NokeDeviceController. The
 * only shared state is the nullable database handle; when it is null, writes do nothing and reads
 * report null, empty, false or zero, while a few observe and filter methods run directly on the
 * caller's thread.
 */
package com.ixlatix.storagesmartentry.database

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.sqlite.db.SimpleSQLiteQuery
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.database.entities.ActivityType
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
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
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.database.entities.SiteImage
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getOptionalInt
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.extensions.start
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.extensions.toServerDateString
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteMapLayerType
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapStatusType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * Interacts with the database on a background thread.
 */
class DatabaseHelper(val context: Context) {
    /**
     * Obtained once at construction and reused by every method. Every access goes through safe
     * calls, so a null handle makes each write a silent no-op and makes reads yield null or a
     * fallback value.
     */
    private var database: AppDatabase? = AppDatabase.getAppDatabase(context)

    /**
     * AsyncTask.execute runs the runnable on AsyncTask's default serial executor, so posted tasks
     * run one at a time in the order they were posted, across all callers. A task posted from
     * inside another task starts only after the posting task returns. Completions called inside a
     * task run on that background thread, so a UI caller has to switch threads itself.
     */
    private fun postTask(runnable: Runnable) {
        AsyncTask.execute(runnable)
    }

    // -- SE Units
    fun saveUnit(unit: SEUnit, completion: () -> Unit) {
        postTask {
            database?.seUnitDao()?.upsert(unit)
            database?.unitZoneDao()?.deleteItemsByUnitUUID(unit.uuid)
            database?.unitZoneDao()?.insert(unit.createCrossReferences())
            completion()
        }
    }

    /**
     * A null list does nothing, and the completion is not called in that case. Both branches end
     * by queuing the removal of units missing from the list.
     */
    fun saveUnits(units: List<SEUnit>?, completion: (() -> Unit)? = null) {
        if (units != null) {
            // The UUIDs are captured before posting and are later used to decide which stored
            // units are outdated. Example: stored [a, b, c] and incoming [a, c] gives [b] to
            // delete.
            val unitUUIDs = units.map { it.uuid }
            // isClient is read on the calling thread, so the branch is fixed at call time, even if
            // permissions change before the task runs.
            val isClient = PermissionHelper(context).isClient

            postTask {
                // The client path upserts one unit at a time and does not touch the unit-zone
                // cross references.
                if (isClient) {
                    for (unit in units) {
                        // The stored useCount is copied onto the incoming unit before the upsert,
                        // so the locally kept count survives a server refresh. This changes the
                        // caller's SEUnit objects.
                        val existingUnit = database?.seUnitDao()?.unitWithUUID(unit.uuid)
                        existingUnit?.let { existing ->
                            unit.useCount = existing.useCount
                        }
                        database?.seUnitDao()?.upsert(unit)
                    }
                } else {
                    // The non-client path rebuilds the whole unit-zone table from the incoming
                    // units. Links are built first, the table is wiped, the new links are
                    // inserted, and then the units themselves are inserted with insertAll.
                    val crossReferences = units.flatMap { it.createCrossReferences() }
                    // Delete all the crossreferences
                    database?.unitZoneDao()?.deleteAll()
                    // Add the new crossreferences
                    database?.unitZoneDao()?.insert(crossReferences)
                    database?.seUnitDao()?.insertAll(units)
                }

                // deleteOutdatedUnits posts its own task, which starts only after this task ends.
                // As a result, the completion below runs before stale units are removed and before
                // the locks-saved broadcast is sent.
                deleteOutdatedUnits(unitUUIDs)

                completion?.invoke()
            }
        }
    }

    /**
     * The result is whatever favoriteUnits returns. It is null when there is no database.
     */
    fun favoriteUnits(completion: (units: List<SEUnitandDevices>?) -> Unit) {
        postTask {
            val favoriteUnits = database?.seUnitDao()?.favoriteUnits()
            completion(favoriteUnits)
        }
    }

    /**
     * The LiveData is built on the background thread and handed to the caller, who attaches the
     * observers.
     */
    fun observeUnits(withUUIDs: List<String>, completion: (units: LiveData<List<SEUnitandDevices>>?) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.observeUnitsWithUUIDs(withUUIDs)
            completion(units)
        }
    }

    /**
     * Deletes every stored unit whose UUID is absent from the given list. An empty list removes
     * every unit. The broadcast is sent even when nothing was deleted.
     */
    private fun deleteOutdatedUnits(unitUUIDs: List<String>) {
        postTask {
            // Set difference: allUnitUUIDs minus the incoming UUIDs. Example: stored [u1, u2, u3]
            // minus [u1, u3] leaves [u2].
            val outdatedUnitUUIDs = database?.seUnitDao()?.allUnitUUIDs()?.minus(unitUUIDs)
            outdatedUnitUUIDs?.forEach { uuidToRemove ->
                database?.seUnitDao()?.deleteByUUID(uuidToRemove)
            }

            // Sent with Context.sendBroadcast, not with the LocalBroadcastManager that saveSites
            // uses. A receiver only hears this if it is registered with the matching mechanism.
            val intent = Intent()
            intent.action = "LocksSavedIntentFilter"
            context.sendBroadcast(intent)
        }
    }

    /**
     * Like fetchAllUnits, this uses fetchAll with no access-type filter, so it returns rentable
     * units and site entries together. A missing database yields an empty list.
     */
    fun fetchUnitsAndEntries(completion: (units: List<SEUnitandDevices>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.fetchAll(); completion(units ?: emptyList())
        }

    }

    /**
     * Only units whose access type is Rentable.
     */
    fun fetchUnits(completion: (units: List<SEUnitandDevices>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.getAllOfAccessType(AccessType.Rentable)
            completion(units ?: emptyList())
        }
    }

    /**
     * Only units whose access type is Site. These are the site entries, kept apart from rentable
     * units.
     */
    fun fetchEntries(completion: (entries: List<SEUnitandDevices>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.getAllOfAccessType(AccessType.Site)
            completion(units ?: emptyList())
        }
    }

    /**
     * Every stored unit, or an empty list when there is no database.
     */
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
        // Unlike saveUnits, a null list still calls the completion right away.
        if (devices != null) {
            // The UUID list is captured before posting and used as the set of devices to keep.
            val incomingDeviceUUIDs = devices.map { it.uuid }

            postTask {
                // Each incoming device is registered with NokeDeviceController, with the flag set
                // to true, before any database write.
                for (device in devices) {
                    NokeDeviceController.getInstance(context).addDevice(device, true)
                }

                // Delete outdated devices
                if (hardwareType == null) {
                    if (deleteOutdated) deleteOutdatedDevices(incomingDeviceUUIDs)

                } else if (hardwareType == HardwareType.Fob) deleteOutdatedFobs(incomingDeviceUUIDs)

                // Here isClient is read inside the task, at run time. Clients upsert each device
                // one at a time; other users get a single insertAll.
                if (PermissionHelper(context).isClient) {
                    for (device in devices) {
                        database?.persistedNokeDeviceDao()?.upsert(device)
                    }
                } else {
                    database?.persistedNokeDeviceDao()?.insertAll(devices)
                }

                completion?.invoke()
            }

        } else {
            completion?.invoke()
        }
    }

    /**
     * True only when the keypad query returns a non-empty list. A null database gives false.
     */
    fun hasKeypad(completion: (hasKeypad: Boolean) -> Unit) {
        postTask {
            val keypads = database?.persistedNokeDeviceDao()?.getAllKeypads()
            completion(keypads?.isNotEmpty() == true)
        }
    }

    /**
     * Only devices that have an offline unlock are checked. The result is true when at least one
     * of their offline keys has expired. No such devices, or no database, gives false.
     */
    fun offlineKeysExpired(completion: (offlineKeysExpired: Boolean) -> Unit) {
        postTask {
            val expirations = database?.persistedNokeDeviceDao()?.getAll()?.filter {
                it.hasOfflineUnlock()
            }?.map {
                it.offlineKeyExpired()
            }
            completion(expirations?.contains(true) ?: false)
        }
    }

    /**
     * Same set difference as for units. Example: stored [d1, d2] and kept [d2] deletes d1, and an
     * empty kept list deletes every stored device.
     */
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

    /**
     * Which fobs count as outdated is decided by the outdatedFobs query given the UUIDs to keep.
     * Each returned row is then deleted.
     */
    private fun deleteOutdatedFobs(fobUUIDs: List<String>) {
        postTask {
            val fobsToDelete =
                database?.persistedNokeDeviceDao()?.outdatedFobs(fobUUIDs)
            fobsToDelete?.forEach { fob ->
                database?.persistedNokeDeviceDao()?.delete(fob)
            }
        }
    }

    fun fetchDeviceByUUID(uuid: String, completion: (PersistedNokeDevice?)->Unit) {
        postTask {
            val device = database?.persistedNokeDeviceDao()?.deviceByUUID(uuid)
            completion(device)
        }
    }

    /**
     * Uses getAllUnitControllersNoKeypads, with an empty list when there is no database.
     */
    fun allDevicesNoFobsNoKeypads(completion: (List<PersistedNokeDevice>)->Unit) {
        postTask {
            val devices = database?.persistedNokeDeviceDao()?.getAllUnitControllersNoKeypads() ?: emptyList()
            completion(devices)
        }
    }

    fun observeDevicesNoKeypads(completion: (LiveData<List<PersistedNokeDevice>>?)->Unit) {
        postTask {
            val live = database?.persistedNokeDeviceDao()?.observeDevicesNoKeypads()
            completion(live)
        }
    }

    /**
     * allKeypads is read as a property of the DAO, not through a query method with arguments.
     */
    fun allKeypads(completion: (List<PersistedNokeDevice>)->Unit) {
        postTask {
            val devices = database?.persistedNokeDeviceDao()?.allKeypads ?: emptyList()
            completion(devices)
        }
    }

    fun observeKeypads(completion: (LiveData<List<PersistedNokeDevice>>?)->Unit) {
        postTask {
            val live = database?.persistedNokeDeviceDao()?.observeKeypads()
            completion(live)
        }
    }

    /**
     * A null list is ignored. Each tenant is inserted one by one, and stored users missing from
     * the list are left alone.
     */
    fun saveTenants(tenants: List<SEUser>?) {
        if (tenants == null) return
        postTask {
            tenants.forEach { tenant: SEUser ->
                database?.seUserDao()?.insert(tenant)
            }
        }
    }

    /**
     * Re-registers every stored device with NokeDeviceController. It uses addDevice's default
     * second argument, unlike saveDevices, which passes true.
     */
    fun loadDevices() {
        postTask {
            val devices = database?.persistedNokeDeviceDao()?.all
            devices?.forEach { device: PersistedNokeDevice ->
                NokeDeviceController.getInstance(context).addDevice(device)
            }
        }
    }

    /**
     * Wipes every table the database holds, including the current user's own row.
     */
    fun clearData() {
        postTask {
            database?.clearAllTables()
        }
    }

    /**
     * A narrower reset than clearData. It removes shares, units, all users except the current one,
     * devices, activity and gateways, and leaves every other table as it is.
     */
    fun clearSiteData(){
        postTask {
            database?.seShareDao()?.deleteAll()
            database?.seUnitDao()?.deleteAll()
            val userUUID = SharedPreferencesHelper(context).userUUID
            // The current user's UUID from shared preferences is excluded, so the signed-in user's
            // row survives the reset.
            database?.seUserDao()?.deleteAllExcluding(userUUID)
            database?.persistedNokeDeviceDao()?.deleteAll()
            database?.activityLogDao()?.deleteAll()
            database?.seGatewayDao()?.deleteAll()
        }
    }

    /**
     * Parses the JSON into an SESite and upserts it. When parse yields null, nothing is written.
     */
    fun updateSiteHours(siteData: JSONObject) {
        postTask {
            val site = SESite.parse(siteData)
            site?.let { database?.seSiteDao()?.upsert(it) }
        }
    }

    /**
     * A null array returns at once and does not call the completion.
     */
    fun saveSites(sites: Array<SESite>?, completion: (()->Unit)?=null) {
        if (sites == null) return
        postTask {
            sites.forEach { site ->
                database?.seSiteDao()?.upsert(site)
            }

            // The broadcast and the completion are not sent from this task. They are scheduled on
            // a new non-daemon Timer 2000 ms later and run on that timer's thread.
            val intent = Intent()
            intent.action = "SitesSavedIntentFilter"
            Timer("SitesSaved", false).schedule(object : TimerTask() {
                override fun run() {
                    // Announces the saved sites after a 2 second delay
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    completion?.let { it() }
                }
            }, 2000)
        }
    }

    /**
     * The matching rule for searchText belongs to searchAll; the text is passed unchanged. A
     * missing database gives null.
     */
    fun searchSites(searchText: String, completion: (List<SESite>?)->Unit) {
        postTask {
            val sites = database?.seSiteDao()?.searchAll(searchText)
            completion(sites)
        }
    }

    /**
     * Every stored site, or an empty list when there is no database.
     */
    fun fetchAllSites(completion: (List<SESite>)->Unit) {
        postTask {
            val sites = database?.seSiteDao()?.fetchAll() ?: emptyList()
            completion(sites)
        }
    }

    fun insertShare(share: SEShare) {
        postTask {
            database?.seShareDao()?.insert(share)
        }
    }

    /**
     * A null array is ignored. Stale shares are pruned, but shares received by the current user
     * are always kept, even if the incoming list leaves them out.
     */
    fun saveShares(shares: Array<SEShare>?) {
        if (shares == null) return
        postTask {
            val sharesOfUser = database?.seShareDao()?.fetchReceivedShares(SharedPreferencesHelper(context).userUUID)
            val sharesToKeep: List<String> = sharesOfUser?.map { share: SEShare -> share.uuid } ?: emptyList()
            val updatedShareIDs = shares.map { share: SEShare -> share.uuid }
            // delete any shares not included in updated shares
            // keep received shares
            val allIDsToKeep = updatedShareIDs + sharesToKeep
            database?.seShareDao()?.deleteStaleShares(allIDsToKeep)


            shares.forEach { share: SEShare ->
                database?.seShareDao()?.insert(share)
            }
        }
    }

    /**
     * The reverse of saveShares. Incoming shares are inserted, and only the current user's
     * received shares that are missing from the incoming list are deleted. Other shares are
     * untouched.
     */
    fun updateReceivedShares(shares: Array<SEShare>?) {
        if (shares == null) return
        postTask {
            // Read before the inserts, so only received shares that were already stored can be
            // removed. Example: stored received [r1, r2] and incoming [r2, r3] deletes r1 and
            // inserts r2 and r3.
            val dbShares =
                database?.seShareDao()?.fetchReceivedShares(SharedPreferencesHelper(context).userUUID) ?: emptyList()
            val updatedShareIDs = ArrayList<String>()
            shares.forEach { share: SEShare ->
                updatedShareIDs.add(share.uuid)
                database?.seShareDao()?.insert(share)
            }
            val toRemove = dbShares.filter { share: SEShare ->
                !updatedShareIDs.contains(share.uuid)
            }
            toRemove.forEach { share: SEShare ->
                database?.seShareDao()?.deleteShare(share.uuid)
            }
        }
    }

    /**
     * True when at least one share links this user and this unit. A null database gives false.
     */
    fun unitIsSharedWithUser(userUUID: String, unitUUID: String, completion: (Boolean)->Unit) {
        postTask {
            val shares = database?.seShareDao()?.sharesForUnitAndUser(userUUID, unitUUID)
            completion(!shares.isNullOrEmpty())
        }
    }

    fun fetchLatestShareForUser(recipientUUID: String, completion: (SEShare?)-> Unit) {
        postTask {
            val shares = database?.seShareDao()?.fetchSharesForUser(recipientUUID) ?: emptyList()
            // Sorts ascending by the end date that DateFormatHelper parses, so firstOrNull below
            // gives the share with the earliest end date. Kotlin's compareValues puts a null date
            // before any non-null one. An empty list gives null.
            val sorted = shares.sortedWith { first: SEShare, second: SEShare ->
                compareValues(
                    DateFormatHelper().date(first.endDate), DateFormatHelper().date(second.endDate)
                )
            }
            completion(sorted.firstOrNull())
        }
    }

    /**
     * Passes the DAO's list straight through, or null when there is no database.
     */
    fun fetchSharesForUser(recipientUUID: String, completion: (List<SEShare>?) -> Unit) {
        postTask {
            completion(database?.seShareDao()?.fetchSharesForUser(recipientUUID))
        }
    }

    fun fetchAllShares(completion: (List<SEShare>)->Unit) {
        postTask {
            val shares = database?.seShareDao()?.all ?: emptyList()
            completion(shares)
        }
    }

    /**
     * Runs on the calling thread, with no posted task, and substitutes an empty list when there is
     * no database.
     */
    private fun fetchAllSharesCompletion(completion: ((List<SEShare>) -> Unit)) {
        val sharedAccessList = database?.seShareDao()?.fetchAll()
        completion(sharedAccessList ?: listOf())
    }

    /**
     * The DAO builds the LiveData inside a posted task; the caller observes it.
     */
    fun observeSharesWithUser(userUUID: String, completion:((LiveData<List<SEShare>>?) -> Unit)) {
        postTask(runnable = Runnable {
            val shares = database?.seShareDao()?.observeSharesForUser(userUUID)
            completion(shares)
        })
    }
    fun observeSharesForUnit(unitUUID: String, completion:((LiveData<List<SEShare>?>?) -> Unit)) {
        postTask(runnable = Runnable {
            val shares = database?.seShareDao()?.observeSharesForUnit(unitUUID)
            completion(shares)
        })
    }
    /**
     * demoMode picks the demo-only user query. Otherwise every stored user is returned, with an
     * empty list when there is no database.
     */
    fun fetchUsers(demoMode: Boolean = false, completion: ((List<SEUser>) -> Unit)) {
        postTask(runnable = Runnable {
            val users = if (demoMode) database?.seUserDao()?.fetchDemoModeUsers()
            else database?.seUserDao()?.fetchAll()
            completion(users ?: listOf())
        })
    }
    /**
     * Inserts every incoming employee first. When deleteStale is set, it then deletes stored
     * employees missing from the list. The completion runs at the end of the task, even when there
     * is no database.
     */
    fun saveEmployees(users: List<SEUser>, deleteStale: Boolean, completion:(() -> Unit)) {
        postTask(runnable = Runnable {
            val userDao = database?.seUserDao()
            userDao?.insert(users)
            if (deleteStale) {
                // Empty UUIDs are dropped from the keep list, and the current user is added, so
                // the signed-in user is kept even if the server list leaves them out. Example:
                // incoming [e1, ""] with current user me gives the keep list [e1, me]. A stored e2
                // is then deleted.
                val uuids = users.map { it.uuid }.filter { it != "" }.toMutableList()
                uuids.add(SharedPreferencesHelper(context).userUUID)
                val existingUUIDs = userDao?.allEmployeeUUIDs() ?: listOf()
                for (uuid in existingUUIDs - uuids) { userDao?.deleteUserByUUID(uuid) }
            }
            completion()
        })
    }
    /**
     * A null list is ignored. The current user's UUID is added to the keep list before any
     * pruning.
     */
    fun saveSharedUsers(users: List<SEUser>?, deleteStale: Boolean) {
        if (users == null) return
        postTask(runnable = Runnable {
            val userUUIDs = users.map { it.uuid }.toMutableList()
            userUUIDs.add(SharedPreferencesHelper(context).userUUID)
            // Stale users are deleted before the insert below. Any incoming user that the prune
            // removes is written back straight afterwards.
            if (deleteStale) {
                debugLog(TAG, "DELETE STALE USERS: $userUUIDs")
                database?.seUserDao()?.deleteStaleUsers(userUUIDs)
            }
            database?.seUserDao()?.insert(users)
        })
    }
    /**
     * The site UUID is read from shared preferences when the task runs, not when the method is
     * called.
     */
    fun usersOnSite(completion: ((List<SEUser>) -> Unit)) {
        postTask(runnable = Runnable {
            val siteUUID = SharedPreferencesHelper(context).siteUUID
            completion(database?.seUserDao()?.usersOnSite(siteUUID) ?: listOf())
        })
    }
    /**
     * Insert only. Existing activity rows are kept; deleteAllActivity clears them.
     */
    fun saveActivity(activity: List<ActivityLog>?) {
        if (activity == null) return

        postTask(runnable = Runnable {
            database?.activityLogDao()?.insert(activity)
        })
    }

    /**
     * A null list is ignored. After the insert, checkForImageUrl is called once for each gateway
     * from this background task.
     */
    fun saveGateways(gateways: List<SEGateway>?) {
        if (gateways == null) return

        postTask(runnable = Runnable {
            database?.seGatewayDao()?.insert(gateways)
            for (gateway in gateways) {
                ApiClient(context).checkForImageUrl(gateway.uuid)
            }
        })
    }
    /**
     * Only the first stored gateway is used. Its diagExpiration is parsed by DateFormatHelper and
     * formatted with toDateTimeString. No gateway, no database, or a parse result of null all give
     * null.
     */
    fun gatewayDiagExpiration(completion: (String?) -> Unit) {
        postTask(runnable = Runnable {
            val gateway = database?.seGatewayDao()?.getAll()?.firstOrNull()
            if (gateway != null) {
                val expirationDate = DateFormatHelper().date(gateway.diagExpiration)
                completion(expirationDate?.toDateTimeString())
            }
            else completion(null)
        })
    }
    /**
     * Look-up by UUID; null when no gateway matches or there is no database.
     */
    fun fetchGatewayByUUID(uuid: String, completion: ((SEGateway?) -> Unit)) {
        postTask(runnable = Runnable {
            val gateway = database?.seGatewayDao()?.gatewayByUUID(uuid)
            completion(gateway)
        })
    }
    fun updateGateway(gateway: SEGateway) {
        postTask(runnable = Runnable {
            database?.seGatewayDao()?.update(gateway)
        })
    }

    fun deleteGateway(uuid: String) {
        postTask(runnable = Runnable {
            database?.seGatewayDao()?.deleteByUUID(uuid)
        })
    }

    fun deleteAllActivity() {
        postTask(runnable = Runnable {
            database?.activityLogDao()?.deleteAll()
        })
    }

    fun deleteAllGateways() {
        postTask(runnable = Runnable {
            database?.seGatewayDao()?.deleteAll()
        })
    }

    /**
     * Null when no site has this UUID or there is no database.
     */
    fun fetchSite(byUUID: String, completion: ((SESite?) -> Unit)) {
        postTask(runnable = Runnable {
            completion(database?.seSiteDao()?.fetchSiteWithUUID(byUUID))
        })
    }

    /**
     * The count is nullable, and it is null only when there is no database.
     */
    fun fetchSiteCount(completion: (Int?) -> Unit) {
        postTask(runnable = Runnable {
            completion(database?.seSiteDao()?.getCount())
        })
    }

    fun fetchUser(byUUID: String, completion: ((SEUser?) -> Unit)) {
        postTask(runnable = Runnable {
            completion(database?.seUserDao()?.fetchUserWithUUID(byUUID))
        })
    }

    /**
     * A null user is ignored.
     */
    fun saveUser(user: SEUser?) {
        if (user == null) return
        postTask(runnable = Runnable {
            database?.seUserDao()?.insert(user)
        })
    }

    fun observeSearchUnits(searchText: String, completion: ((LiveData<List<SEUnitandDevices>>?) -> Unit)) {
        postTask(runnable = Runnable {
            val searchBy = database?.seUnitDao()?.searchBy(searchText)
            completion(searchBy)
        })
    }

    /**
     * True when at least one unit is in the Overlock rental state.
     */
    fun tenantHasOverlockedUnit(completion: ((Boolean) -> Unit)) {
        postTask(runnable = Runnable {
            val units = database?.seUnitDao()?.unitsFor(RentalState.Overlock)
            completion((units ?: listOf()).isNotEmpty())
        })
    }

    fun observeSearchUsers(searchText: String, completion: (LiveData<List<SEUser>>?) -> Unit) {
        postTask(runnable = Runnable {
            completion(database?.seUserDao()?.searchBy(searchText))
        })
    }

    /**
     * Counts by loading the matching units and taking the list size. A missing database gives 0.
     */
    fun unitCount(forRentalState: RentalState, completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.unitsFor(forRentalState)?.size ?: 0)
        }
    }

    /**
     * Fills a map under the fixed keys rented, vacant, overlock, other and total. Each value comes
     * from its own query and falls back to 0. total is the count of rentable units from a separate
     * query, not the sum of the other four.
     */
    fun chartData(completion: (HashMap<String, Int>) -> Unit) {
        postTask {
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

    /**
     * Counts every unit row, site entries included. rentableUnitCount counts only Rentable units.
     */
    fun totalUnitCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.getCount() ?: 0)
        }
    }

    /**
     * Counts units whose hardware type is Alarm.
     */
    fun getAlarmCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.getAllOfHardwareType(HardwareType.Alarm)?.size ?: 0)
        }
    }

    /**
     * Uses the same rentalStateOther query as the other key in chartData.
     */
    fun unitCountOther(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.rentalStateOther()?.size ?: 0)
        }
    }

    /**
     * Collects the unit UUIDs of low-battery devices and loads those units in a single
     * unitsWithUUIDs call. There is no chunking here, unlike openUnits. The result stays null when
     * there is no unit DAO.
     */
    fun lowBatteryUnits(completion: (List<SEUnit>?) -> Unit) {
        postTask {
            var units: List<SEUnit>? = null

            database?.seUnitDao()?.let { dao ->
                val devices = database?.persistedNokeDeviceDao()?.lowBatteryDevices() ?: emptyList()
                units = dao.unitsWithUUIDs(devices.map { it.unitUUID })
            }

            completion(units)
        }
    }

    /**
     * Same two-step lookup as lowBatteryUnits, but driven by the badGatewayDevices query.
     */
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

    /**
     * Unlike lowBatteryUnits, this returns an empty list rather than null when there is no
     * database.
     */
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

            completion(units)
        }
    }

    /**
     * The version text is wrapped in % for a substring LIKE match. Example: "2.1" becomes "%2.1%",
     * which matches a stored "v2.1.4". Any % or _ inside versionString also acts as a wildcard.
     */
    fun deviceCount(versionString: String, completion: (Int?) -> Unit) {
        postTask {
            completion(database?.persistedNokeDeviceDao()?.countForVersionString("%${versionString}%"))
        }
    }

    fun unitCountLowBattery(completion: (Int) -> Unit) {
        // Reuses the list lookup and reports its size. The completion runs inside that method's
        // task, and a null list counts as 0.
        lowBatteryUnits { completion(it?.size ?: 0) }
    }

    fun unitCountBadGateway(completion: (Int) -> Unit) {
        badGatewayUnits { completion(it?.size ?: 0) }
    }

    fun unitCountOpen(completion: (Int) -> Unit) {
        openUnits { completion(it?.size ?: 0) }
    }

    /**
     * Passes the UUIDs to the DAO in one call, with no chunking.
     */
    fun unitsWithUUIDs(withUUIDs: List<String>, completion: (List<SEUnit>?) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.unitsWithUUIDs(withUUIDs))
        }
    }

    /**
     * Returns LiveData for the units linked to this user, or null when there is no database.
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

    /**
     * Runs on the calling thread. Because it uses a plain let, the completion is still called,
     * with null, when there is no database.
     */
    private fun allGatewaysTask(completion: (List<SEGateway>?) ->Unit) {
        database?.seGatewayDao()?.getAll().let {
            completion(it)
        }
    }

    fun gatewaysWithUUIDs(withUUIDs: List<String>,  completion: (List<SEGateway>?) ->Unit) {
        postTask {
            // A plain let, so the completion receives null when there is no database instead of
            // being skipped.
            database?.seGatewayDao()?.gatewaysWithUUIDs(withUUIDs).let {
                completion(it)
            }
        }
    }

    /**
     * Queries on the calling thread and returns the result directly.
     */
    fun allConnectedDevices() : List<PersistedNokeDevice>? {
        return database?.persistedNokeDeviceDao()?.getConnectedDevices()
    }

    fun lowBatteryDevices(completion: (List<PersistedNokeDevice>?) -> Unit) {
        postTask {
            // The completion receives null when there is no database.
            database?.persistedNokeDeviceDao()?.lowBatteryDevices().let {
                completion(it)
            }
        }
    }

    fun removeOfflineKeys() {
        postTask {
            database?.persistedNokeDeviceDao()?.removeOfflineKeys()
        }
    }

    /**
     * The arguments are passed to the DAO in the order key, command, mac.
     */
    fun updateMasterOfflineKey(key: String, command: String, mac: String) {
        postTask {
            database?.persistedNokeDeviceDao()?.updateMasterOfflineKey(key,command,mac)
        }
    }

    /**
     * Each array element must be a JSONObject holding the strings lockUUID and batteryStatus. A
     * missing key makes getString throw JSONException, and a non-object element fails the cast.
     * Either exception leaves the rest of the array unprocessed and skips the completion.
     */
    fun updateBatteryStatuses(lockData : JSONArray, completion: () -> Unit) {

        postTask {
            for (i in 0 until lockData.length()) {
                val lock = lockData.get(i) as JSONObject
                var uuid = lock.getString("lockUUID")
                val batteryStatus = lock.getString("batteryStatus")
                database?.persistedNokeDeviceDao()?.updateBatteryStatusByUUID(batteryStatus,uuid)

                val linkQuality = lock.getOptionalInt("linkQuality")
                val linkCost = lock.getOptionalInt("linkCost")
                val radioPower = lock.getOptionalInt("radioPower")
                val nextHopRssi = lock.getOptionalInt("nextHopRssi")
                // Mesh link data is written only when all four optional integers are present. If
                // even one is missing, none of the four is updated.
                if (linkQuality != null &&
                    linkCost != null &&
                    radioPower != null &&
                    nextHopRssi != null) {

                    database?.persistedNokeDeviceDao()
                        ?.updateMeshNetworkInfo(uuid,linkQuality,linkCost,radioPower,nextHopRssi)
                }

                val fwVersion = lock.getOptionalString("bleAppVersion")
                fwVersion?.let {
                    Log.d("UPDATEFWVERSION",it)
                    // A null or empty bleAppVersion leaves the stored firmware version unchanged.
                    if (it != "") {
                        database?.persistedNokeDeviceDao()?.updateFwVersion(it,uuid)
                    }
                }


                val wpFwVersion = lock.getOptionalString("wpAppVersion")
                wpFwVersion?.let {
                    Log.d("UPDATEFWVERSION",it)
                    // The same rule applies to wpAppVersion, which is written with
                    // updateWpVersion.
                    if (it != "") {
                        database?.persistedNokeDeviceDao()?.updateWpVersion(it,uuid)
                    }
                }

            }
            // Runs once, after every element has been processed.
            completion()
        }
    }

    fun setAllDevicesToDisconnected() {
        postTask {
            // One DAO call that marks all stored devices as disconnected.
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

    /**
     * The device is removed from NokeDeviceController by MAC before its row is deleted.
     */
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

    /**
     * A null MAC gives null without querying.
     */
    fun deviceByMac(mac : String?, completion: (PersistedNokeDevice?) -> Unit) {
        postTask {
            var returnValue : PersistedNokeDevice? = null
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
            // When more than one MAC shares the same suffix, deviceByShortMac decides which device
            // is returned.
            completion(database?.persistedNokeDeviceDao()?.deviceByShortMac(mac))
        }
    }

    /**
     * A null MAC gives null without querying.
     */
    fun connectionStateByMac(mac : String?, completion: (ConnectionState?) -> Unit) {
        postTask {
            var returnValue : ConnectionState? = null
            mac?.let{
                returnValue = database?.persistedNokeDeviceDao()?.connectionStateByMac(it)
            }
            completion(returnValue)
        }
    }

    /**
     * The completion is skipped entirely when there is no database.
     */
    fun devicesWithFilter(query: SimpleSQLiteQuery, completion: (LiveData<List<PersistedNokeDevice>>) -> Unit) {
        postTask {
            database?.persistedNokeDeviceDao()?.observeDevicesWithFilter(query)?.let {
                completion(it)
            }
        }
    }

    fun unitsWithFilter(query: SimpleSQLiteQuery, completion: (LiveData<List<SEUnitandDevices>>) -> Unit) {
        // This runs on the calling thread, not through postTask; the completion gets the LiveData,
        // and is not called when the database is not set.
        database?.seUnitDao()?.observeUnitsWithFilter(query)?.let {
            completion(it)
        }
    }

    /**
     * A plain let, so the completion receives null when there is no database.
     */
    fun fetchUnitsWithFilter(query: SimpleSQLiteQuery, completion: (List<SEUnitandDevices>?) -> Unit) {
        postTask {
            database?.seUnitDao()?.fetchUnitsWithFilter(query).let {
                completion(it)
            }
        }

    }

    fun fetchUnitByUUID(uuid: String, completion: (SEUnitandDevices?) -> Unit) {
        postTask {
            // Null when no unit has this UUID or there is no database.
            database?.seUnitDao()?.fetchUnitByUUID(uuid).let {
                completion(it)
            }
        }
    }

    /**
     * Null when no unit has this name or there is no database.
     */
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
                // If the device exists but its unitUUID matches no unit, the completion receives
                // null.
                val unit = database?.seUnitDao()?.fetchUnitByUUID(device.unitUUID)
                completion(unit)
            }
        }
    }

    // ===============================================
    // PersistedNokeDevice
    // ===============================================
    fun observeDeviceWithUUID(
        deviceUUID: String?,
        completion: (LiveData<PersistedNokeDevice?>?) -> Unit
    ) {
        // Runs on the calling thread, with no posted task. A null deviceUUID is passed to the DAO
        // unchanged.
        completion(database?.persistedNokeDeviceDao()?.observeDeviceWithUUID(deviceUUID))
    }

    fun observeDevicesForUnitId(
        unitUUID: String,
        completion: (LiveData<List<PersistedNokeDevice>?>?) -> Unit
    ) {
        // Runs on the calling thread, with no posted task.
        completion(database?.persistedNokeDeviceDao()?.observeDevicesForUnitUUID(unitUUID))
    }

    fun observeUnitsWithHardwareType(
        type: HardwareType,
        completion: (LiveData<List<SEUnitandDevices>>?) -> Unit
    ) {
        // Runs on the calling thread, with no posted task.
        completion(database?.seUnitDao()?.observeUnitsWithHardwareType(type))
    }

    // ===============================================
    // SEGateway
    // ===============================================
    fun observeGateways(searchText: String? = null, completion: (LiveData<List<SEGateway>>?) -> Unit) {
        // Runs on the calling thread. A search wraps the text in % for a substring match: "gw"
        // becomes "%gw%". An empty string matches every gateway. Null observes all gateways.
        if (searchText != null) {
            completion(database?.seGatewayDao()?.search("%${searchText}%"))
            return
        }

        completion(database?.seGatewayDao()?.observeAll())
    }

    fun fetchGatewayByMac(mac: String, completion: (gateway: SEGateway?) -> Unit) {
        postTask {
            // An empty MAC gives null without querying.
            if (mac == "") {
                completion(null)
                return@postTask
            }

            completion(database?.seGatewayDao()?.gatewayByMac(mac))

        }
    }

    // ===============================================
    // SEUser
    // ===============================================
    fun observeUsersExcluding(
        userUUID: String,
        completion: (LiveData<List<SEUser>?>?) -> Unit
    ) {
        // Runs on the calling thread. The LiveData covers every user except the given one.
        completion(database?.seUserDao()?.observeUsersExcluding(userUUID))
    }

    // ===============================================
    // ActivityLog
    // ===============================================
    fun observeActivityOfTypes(
        activityTypes: Array<ActivityType>,
        completion: (LiveData<List<ActivityLog>?>?) -> Unit
    ) {
        // Runs on the calling thread. The array of types is passed to the DAO as it is.
        val logs = database?.activityLogDao()?.observeAllWithTypes(activityTypes)
        completion(logs)
    }

    // ===============================================
    // Fobs
    // ===============================================
    fun observeFobs(completion: (LiveData<List<PersistedNokeDevice>?>?) -> Unit) {
        // Unlike observeActiveFobs, this builds the LiveData inside a posted task.
        postTask {
            completion(
                database?.persistedNokeDeviceDao()
                    ?.observeDevicesWithType(HardwareType.Fob)
            )
        }
    }

    fun observeActiveFobs(completion: (LiveData<List<PersistedNokeDevice>?>?) -> Unit) {
        // A raw query built on the calling thread. The table name, the column names and the texts
        // 'Fob' and 'Disconnected' must match how the devices table stores hardware type and
        // connection state, because this SQL string is not checked against the entities.
        val query = SimpleSQLiteQuery(
            "SELECT * FROM devices WHERE hwType == 'Fob' AND connectionState != 'Disconnected'"
        )

        completion(database?.persistedNokeDeviceDao()?.observeDevicesWithFilter(query))
    }

    // ===============================================
    // SiteImage
    // ===============================================
    fun saveSiteImage(siteImage: SiteImage) {
        // Inserts the image, then sends the image-downloaded broadcast through
        // Context.sendBroadcast, then records in shared preferences that an image has been saved.
        postTask {
            database?.siteImageDao()?.insert(siteImage)
            val intent = Intent().apply {
                action = "ImageDownloadedIntentFilter"
            }

            context.sendBroadcast(intent)
            SharedPreferencesHelper(context).hasSavedSiteImage = true
        }
    }

    fun fetchSiteImage(completion: (siteImage: SiteImage?) -> Unit) {
        postTask {
            // If the query throws, the exception is swallowed and the completion is not called at
            // all.
            try {
                completion(database?.siteImageDao()?.getSiteimage())
            } catch (exception: Exception) {
            }
        }
    }

    // ===============================================
    // QRLock
    // ===============================================
    fun saveQrLock(qrLock: QRLock) {
        postTask {
            database?.qrLockDao()?.saveLock(qrLock)
        }
    }

    /**
     * The locks come back as an array, or null when there is no database.
     */
    fun allQrLocks(completion: (qrLock: Array<QRLock>?) -> Unit) {
        postTask {
            completion(database?.qrLockDao()?.allLocks())
        }
    }

    /**
     * 0 when there is no database.
     */
    fun qrLockCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.qrLockDao()?.locksCount() ?: 0)
        }
    }

    /**
     * The completion is optional and runs after the delete.
     */
    fun deleteAllQrLocks(completion: (() -> Unit)? = null) {
        postTask {
            database?.qrLockDao()?.deleteAll()
            completion?.invoke()
        }
    }

    fun deleteQrLock(qrLock: QRLock) {
        postTask {
            database?.qrLockDao()?.delete(qrLock)
        }
    }

    fun updateQRLock(qrLock: QRLock) {
        postTask {
            database?.qrLockDao()?.update(qrLock)
        }
    }

    fun observeAllQRLocks(completion: (LiveData<Array<QRLock>>?) -> Unit) {
        postTask {
            completion(database?.qrLockDao()?.observeAll())
        }
    }

    /**
     * Deletes every stored lock whose MAC is not in failedLockMacs, so only the failed ones
     * remain. Example: stored A, B and C with failed [B] deletes A and C. An empty list deletes
     * every lock.
     */
    fun deleteUploadedQrLocks(failedLockMacs: List<String>) {
        postTask {
            val locks = database?.qrLockDao()?.allLocks()?.toList() ?: emptyList()
            val successfulLocks = locks.filterNot { it.mac in failedLockMacs }
            successfulLocks.forEach {
                database?.qrLockDao()?.delete(it)
            }
        }
    }

    /**
     * Builds a MAC-style string from the decimal digits of forInt, on the calling thread and
     * without touching the database. Examples: 7 gives "00:00:00:00:07", 42 gives
     * "00:00:00:00:42", 123 gives "00:00:00:00:01:23", and 4567 gives "00:00:00:00:45:67". Five or
     * more characters give "". A negative number counts its minus sign, so -5 gives
     * "00:00:00:00:-5".
     */
    fun uniqueMac(forInt: Int): String {
        var mac = forInt.toString()
        return when (mac.count()) {
            1 -> "00:00:00:00:0$mac"
            2 -> "00:00:00:00:$mac"
            3 -> {
                // For 123 this takes '1' as the padded first pair and "23" as the second.
                val fistCharacter = mac.get(0)
                val firstPair = mac.substring(startIndex = 1, endIndex = 3)
                "00:00:00:00:0${fistCharacter}:${firstPair}"
            }
            4 -> {
                val firstPair = mac.substring(startIndex = 0, endIndex = 2)
                val secondPair = mac.substring(startIndex = 2, endIndex = 4)
                "00:00:00:00:$firstPair:${secondPair}"
            }
            else -> ""
        }

    }

    // ===============================================
    // SEShare
    // ===============================================
    fun deleteShare(share: SEShare) {
        postTask {
            database?.seShareDao()?.deleteShare(share.uuid)
        }
    }

    // ===============================================
    // Demo Mode
    // ===============================================
    fun deleteDemoModeUser(userUUID: String) {
        // The user row is deleted first, then every share for that user.
        postTask {
            database?.seUserDao()?.deleteUserByUUID(userUUID)
            database?.seShareDao()?.deleteSharesForUser(userUUID)

        }
    }

    fun deleteAllDemoModeShares() {
        postTask {
            database?.seShareDao()?.deleteAllDemoModeShares()
        }
    }

    /**
     * 0 when there is no database.
     */
    fun getDemoModeUserCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUserDao()?.getDemoModeUserCount() ?: 0)
        }
    }

    fun getDemoModeUnitCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.seUnitDao()?.getDemoModeUnitCount() ?: 0)
        }
    }

    fun deleteAllDemoModeUsers() {
        postTask {
            database?.seUserDao()?.deleteAllDemoModeUsers()
        }
    }

    /**
     * Which units count as demo units is decided by clearAllDemoModeUnits.
     */
    fun clearDemoModeUnits() {
        postTask {
            database?.seUnitDao()?.clearAllDemoModeUnits()
        }
    }

    /**
     * Stores the user as a local demo user with this id, shared every unit (as AddUserActivity does for one).
     */
    fun createDemoShares(user: SEUser, demoUserId: Int, unitUUIDs: List<String>, endDate: Date?) {
        // The caller's user object is changed on the calling thread before the task is posted. Its
        // UUID becomes the decimal demo id, and its name is set to Demo Share.
        user.uuid = demoUserId.toString()
        user.demoMode = true
        user.firstName = "Demo"
        user.lastName = "Share"
        postTask {
            database?.seUserDao()?.insert(user)
            for (unitUUID in unitUUIDs) {
                // Each share id joins the user UUID and the unit UUID with a hyphen. Example: demo
                // id 3 and unit "u9" give "3-u9". A null endDate stores a null end date.
                val share = SEShare("${user.uuid}-$unitUUID", user.uuid, 0, unitUUID, 0, true, endDate?.toServerDateString())
                database?.seShareDao()?.insert(share)
            }
        }
    }

    fun setUnitToDemoMode(unit: SEUnit) {
        postTask {
            // If there is no database, nothing changes.
            val unitDao = database?.seUnitDao() ?: return@postTask
            // Existing demo credentials are removed before the demo flag is set, so the unit
            // starts demo mode without them.
            unitDao.removeAllDemoModeCredential(unit.uuid)
            unitDao.setDemoModeForUnit(true, unit.uuid)
        }
    }

    /**
     * The LiveData is built in a posted task.
     */
    fun demoModeUsers(completion: (LiveData<List<SEUser>>?) -> Unit) {
        postTask {
            completion(database?.seUserDao()?.observeDemoModeUsers())
        }
    }

    fun deleteShare(userUUID: String, unitUUID: String) {
        postTask {
            // Deletes by the user and unit pair, unlike the overload above, which deletes by share
            // UUID.
            database?.seShareDao()?.deleteShare(user_uuid = userUUID, unitUUID = unitUUID)
        }
    }

    // Zones
    fun deleteZones(completion: () -> Unit) {
        // The completion runs after every zone is deleted.
        postTask {
            database?.persistedSEZoneDao()?.deleteAll()
            completion()
        }
    }

    fun saveZones(zones: List<PersistedSEZone>, completion: () -> Unit) {
        val task = Runnable {
            // Zones with an empty UUID are left out of the keep list. A stored zone whose UUID is
            // "" is therefore removed by the stale pass, even though insertAll has just written
            // it.
            val zoneUUIDs = zones.map { it.uuid }.filter { it != "" }

            database?.persistedSEZoneDao()?.insertAll(zones)
            // Posts a second task, so the removal of stale zones starts only after this insert
            // task has finished.
            deleteStaleZones(zoneUUIDs)
        }

        // The caller is notified right away; saving happens afterwards on the task queue
        completion()
        postTask(task)
    }

    /**
     * Deletes stored zones whose UUID is not in the list. Example: stored [z1, z2] and kept [z2]
     * deletes z1. A null result from allZoneUUIDs ends the task with nothing deleted.
     */
    fun deleteStaleZones(zoneUUIDs: List<String>) {
        postTask {
            val storedZoneUUIDs = database?.persistedSEZoneDao()?.allZoneUUIDs() ?: return@postTask
            val deletedZones = storedZoneUUIDs.minus(zoneUUIDs)

            for (uuid in deletedZones) {
                database?.persistedSEZoneDao()?.deleteByUUID(uuid)
            }
        }
    }

    fun getAllZones(completion: (List<PersistedSEZone>) -> Unit) {
        postTask {
            completion(database?.persistedSEZoneDao()?.allZones() ?: listOf())
        }
    }

    /**
     * Diagnostic only. For each zone it logs how many units are linked to it and writes nothing.
     */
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
            // An empty list when there is no database or no unit is linked to the zone.
            completion(database?.unitZoneDao()?.unitUUIDsForZone(zoneUUID) ?: listOf())
        }
    }

    // Holds
    fun saveHolds(holds: List<SEHold>?, completion: () -> Unit) {
        // A null list is treated as empty, so every stored hold is deleted and nothing is
        // inserted. Stale holds are removed inline first. Then the incoming holds are inserted and
        // each incoming hold's lock is stamped. The completion runs last.
        val task = Runnable {
            debugLog("HOLD", "Saving holds: ${holds?.size}")

            val allHolds = database?.seHoldDao()?.holdUUIDs() ?: listOf()
            val updatedHolds = (holds ?: listOf()).map { it.uuid }.filter { it != "" }
            // Example: stored [h1, h2] and incoming [h2, h3] give [h1] to delete. Incoming holds
            // with an empty UUID are left out of the keep list.
            val deletedHolds = allHolds.minus(updatedHolds)

            deleteStaleHolds(deletedHolds)

            database?.seHoldDao()?.insert(holds ?: listOf())

            holds?.forEach { hold ->
                triggerUpdate(hold.lockUUID)
            }

            completion()
        }

        postTask(task)
    }

    private fun deleteStaleHolds(holdUUIDs: List<String>) {
        // Runs inside the caller's task with no new post. For each stale hold, its lock is stamped
        // before the row is deleted, because the lockUUID can no longer be read once the hold is
        // gone.
        for (uuid in holdUUIDs) {
            database?.seHoldDao()?.fetchHoldByUUID(uuid)?.lockUUID?.let {
                // When the hold or its lockUUID is missing, triggerUpdate is called with an empty
                // string. That touches a device only if one is stored under that UUID.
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
     * Sets lastUpdateTime to the current epoch milliseconds on the device and on its unit, then
     * writes both back. If no device has this UUID, nothing is changed. The unit is updated only
     * if its row exists.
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
        // A null list inserts nothing but still prunes against an empty id list, so every stored
        // access code is deleted.
        val codes = accessCodes ?: listOf()
        val ids = codes.map { it.uuid }

        postTask {
            if (accessCodes != null) {
                database?.seAccessCodeDao()?.insert(accessCodes)
            }

            deleteStaleAccessCodes(ids)
            completion()
        }
    }

    /**
     * Runs inline in the caller's task. Stored codes whose UUID is missing from ids are deleted
     * one by one. mapNotNull is used only to loop over them.
     */
    private fun deleteStaleAccessCodes(ids: List<String>) {
        val storedAccessCodes = database?.seAccessCodeDao()?.allUUIDs() ?: listOf()
        val deletedAccessCodes = storedAccessCodes.minus(ids)
        deletedAccessCodes.mapNotNull { database?.seAccessCodeDao()?.deleteByUUID(it) }
    }

    fun observeAccessCodes(completion: (LiveData<List<SEAccessCode>>?) -> Unit) {
        postTask {
            completion(database?.seAccessCodeDao()?.observeAll())
        }
    }

    fun observeAccessCodes(searchText: String, completion: (LiveData<List<SEAccessCode>>?) -> Unit) {
        postTask {
            // Prefix match: "12" becomes "12%", so it finds "123" but not "012".
            completion(database?.seAccessCodeDao()?.searchAccessCodes("$searchText%"))
        }
    }

    // ====  Install Tool Methods

    fun getInstallToolCounts(completion: (Map<String, Int>) -> Unit) {
        // Each count falls back to 0. They are returned under the fixed keys unitCount,
        // deviceCount, gatewayCount and keypadCount.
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

    /**
     * The completion runs after the step is written.
     */
    fun updateInstallStep(uuid: String, step: Int, completion: () -> Unit) {
        postTask {
            database?.persistedNokeDeviceDao()?.updateInstallStep(uuid, step)
            completion()
        }
    }

    fun seed1000Locks() {}

    // ====  Site Maps Methods

    fun deleteAllMapData() {
        // Clears both the site maps and their SVG layers.
        postTask {
            database?.seSiteMapDao()?.deleteAll()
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
            // Removes only the map row with this mapUUID. Its SVG rows are not deleted here.
            database?.seSiteMapDao()?.deleteByUUID(map.mapUUID)
            completion()
        }
    }

    fun fetchMapsForSite(siteUUID: String, completion: (List<SESiteMap>) -> Unit) {
        postTask {
            // An empty list when there is no database or no maps exist for the site.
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
            // Layers are filtered by map and by layer type, with an empty list when nothing
            // matches.
            val svgs = database?.seSiteMapSVGDao()?.fetchSVGs(mapUUID, type) ?: emptyList()
            completion(svgs)
        }
    }

    fun getFillColors(statusType: SiteMapStatusType, completion: (Map<String, String>) -> Unit) {
        postTask {
            val units = database?.seUnitDao()?.fetchAll() ?: emptyList()
            // Maps each unit UUID to the colour string from fillColor for the chosen status. With
            // associate, a duplicated UUID keeps the last value.
            val fillColors = units.associate {
                it.unit.uuid to it.fillColor(statusType, context)
            }
            completion(fillColors)
        }
    }

    // ====  Firmware Methods
    fun updateFwVersion(uuid: String, fwVersion: String) {
        postTask {
            // Note that the DAO takes the version first and the UUID second.
            database?.persistedNokeDeviceDao()?.updateFwVersion(fwVersion, uuid)
        }
    }

    // ====  Beacon Methods

    fun addBeacon(beacon: PositionBeacon) {
        postTask {
            // Stores a single position beacon.
            database?.positionBeaconDao()?.saveBeacon(beacon)
        }
    }

    fun fetchBeaconByMac(mac: String, completion: (PositionBeacon?) -> Unit) {
        postTask {
            // Null when no beacon has this MAC or there is no database.
            val device = database?.positionBeaconDao()?.deviceByMac(mac)
            completion(device)
        }
    }

    // ====  Support Ticket Methods

    fun saveSupportTickets(tickets: List<SESupportTicket>?, completion: () -> Unit) {
        // Ids are taken before posting. A null list inserts nothing and prunes against an empty
        // list, so every stored ticket is deleted.
        val ids = tickets?.map { it.id } ?: emptyList()
        postTask {
            tickets?.let {
                debugLog("SUPPORTTICKETS", "count: ${it.size}")
                database?.seSupportTicketDao()?.insert(it)
            }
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
            // Wrapped in a one-element list to reuse the bulk insert. Nothing is pruned.
            database?.seSupportTicketDao()?.insert(listOf(ticket))
            completion()
        }
    }

    /**
     * Runs inline in the caller's task and deletes stored ticket ids missing from the given list.
     * Example: stored [1, 2, 3] and kept [2] deletes 1 and 3.
     */
    private fun deleteStaleSupportTickets(tickets: List<Int>) {
        val allIds = database?.seSupportTicketDao()?.allIds() ?: emptyList()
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
        // Empties the table and refills it, so afterwards it holds exactly the given holidays.
        postTask {
            database?.seHolidayDao()?.deleteAll()
            database?.seHolidayDao()?.insert(holidays)
            completion()
        }
    }

    fun holidaysForToday(completion: (List<SEHoliday>) -> Unit) {
        postTask {
            // Formats the Date from start() with this pattern, in the default time zone and
            // locale. holidaysByDate is queried with that string, so the stored holiday dates must
            // use the same format to match.
            val hyphonatedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()).format(Date().start())
            val holidays = database?.seHolidayDao()?.holidaysByDate(hyphonatedDate) ?: emptyList()
            completion(holidays)
        }
    }

    /**
     * Callback contract receiving the current list of units with their devices.
     */
    interface UnitsChangedListener {
        fun unitsChanged(units: List<SEUnitandDevices>)
    }

    companion object {
        /**
         * Log tag used by debugLog when stale shared users are pruned.
         */
        val TAG: String = DatabaseHelper::class.java.simpleName
        /**
         * Chunk size for `IN (...)` queries that take a list as an argument, so that the
         * number of SQLite host parameters stays under its limit.
         */
        val SQL_CHUNK_SIZE = 999
    }
}
