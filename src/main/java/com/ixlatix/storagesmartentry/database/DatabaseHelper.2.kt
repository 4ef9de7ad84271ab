package com.ixlatix.storagesmartentry.database

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * Interacts with the database on a background thread.
 */
class DatabaseHelper(val context: Context) {

    companion object {
        val TAG = "DatabaseHelper"
        val SQL_CHUNK_SIZE = 100
    }

    /**
     * Until this is set, every DAO call is skipped: callbacks get null or an empty list, and
     * writes do nothing.
     */
    var database: AppDatabase? = null
    var disposable: Disposable? = null

    private fun postTask(runnable: Runnable) {
        // Each call runs on the RxJava io scheduler, so every completion callback runs on a
        // background thread, not the main thread. The field keeps only the most recent
        // subscription.
        disposable = Completable.fromCallable { runnable.run() }.subscribeOn(Schedulers.io()).subscribe()
    }

    fun fetchDeviceByUUID(uuid: String, completion: (PersistedNokeDevice?)->Unit) {
        postTask {
            val device = database?.persistedNokeDeviceDao()?.deviceByUUID(uuid)
            completion(device)
        }
    }

    fun allDevicesNoFobsNoKeypads(completion: (List<PersistedNokeDevice>)->Unit) {
        postTask {
            // Falls back to an empty list when there is no database, so the callback never gets
            // null.
            val devices = database?.persistedNokeDeviceDao()?.getAllUnitControllersNoKeypads() ?: emptyList()
            completion(devices)
        }
    }

    fun observeDevicesNoKeypads(completion: (LiveData<List<PersistedNokeDevice>>?)->Unit) {
        postTask {
            // The LiveData is created off the main thread and is null without a database.
            val live = database?.persistedNokeDeviceDao()?.observeDevicesNoKeypads()
            completion(live)
        }
    }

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

    fun saveTenants(tenants: List<SEUser>?) {
        // A null list posts no task at all.
        if (tenants == null) return
        postTask {
            tenants.forEach { t: SEUser ->
                database?.seUserDao()?.insert(t)
            }
        }
    }

    fun loadDevices() {
        postTask {
            val devices = database?.persistedNokeDeviceDao()?.all
            devices?.forEach { d: PersistedNokeDevice ->
                NokeDeviceController.getInstance(context).addDevice(d)
            }
        }
    }

    fun clearData() {
        postTask {
            database?.clearAllTables()
        }
    }

    fun clearSiteData(){
        postTask {
            database?.seShareDao()?.deleteAll()
            database?.seUnitDao()?.deleteAll()
            val userUUID = SharedPreferencesHelper(context).userUUID
            // The signed-in user's row is kept, while all other users are removed with the site
            // data.
            database?.seUserDao()?.deleteAllExcluding(userUUID)
            database?.persistedNokeDeviceDao()?.deleteAll()
            database?.activityLogDao()?.deleteAll()
            database?.seGatewayDao()?.deleteAll()
        }
    }

    fun updateSiteHours(siteData: JSONObject) {
        postTask {
            val site = SESite.parse(siteData)
            site?.let { database?.seSiteDao()?.upsert(it) }
        }
    }

    fun saveSites(sites: Array<SESite>?, completion: (()->Unit)?=null) {
        if (sites == null) return
        postTask {
            sites.forEach { site ->
                database?.seSiteDao()?.upsert(site)
            }

            val intent = Intent()
            intent.action = "SitesSavedIntentFilter"
            // The timer thread is not a daemon. The broadcast and completion run on that thread
            // only after every upsert has finished.
            Timer("SitesSaved", false).schedule(object : TimerTask() {
                override fun run() {
                    // Announces the saved sites after a 2 second delay
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    completion?.let { it() }
                }
            }, 2000)
        }
    }

    fun searchSites(searchText: String, completion: (List<SESite>?)->Unit) {
        postTask {
            val sites = database?.seSiteDao()?.searchAll(searchText)
            completion(sites)
        }
    }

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

    fun updateReceivedShares(shares: Array<SEShare>?) {
        if (shares == null) return
        postTask {
            val dbShares =
                database?.seShareDao()?.fetchReceivedShares(SharedPreferencesHelper(context).userUUID) ?: emptyList()
            val updatedShareIDs = ArrayList<String>()
            // Upserts come before the deletion, so the only rows removed are received shares
            // missing from the incoming array. Example: stored [B, D], incoming [B, E], inserts B
            // and E, then deletes D.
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

    fun unitIsSharedWithUser(userUUID: String, unitUUID: String, completion: (Boolean)->Unit) {
        postTask {
            val shares = database?.seShareDao()?.sharesForUnitAndUser(userUUID, unitUUID)
            // A null DAO result, such as when there is no database, counts as not shared.
            completion(!shares.isNullOrEmpty())
        }
    }

    fun fetchLatestShareForUser(recipientUUID: String, completion: (SEShare?)-> Unit) {
        postTask {
            val shares = database?.seShareDao()?.fetchSharesForUser(recipientUUID) ?: emptyList()
            // Sorts ascending by the parsed end date, so the first element has the earliest end
            // date.
            val sorted = shares.sortedWith { first: SEShare, second: SEShare ->
                compareValues(
                    DateFormatHelper().date(first.endDate), DateFormatHelper().date(second.endDate)
                )
            }
            completion(sorted.firstOrNull())
        }
    }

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

}
