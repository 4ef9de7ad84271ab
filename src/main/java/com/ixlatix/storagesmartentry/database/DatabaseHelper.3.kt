package com.ixlatix.storagesmartentry.database

import android.content.Context
import androidx.lifecycle.LiveData
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper

class DatabaseHelper(private val context: Context) {

    /**
     * While this is null, every call degrades quietly: fetches yield empty lists or null, and
     * writes are skipped.
     */
    internal var database: AppDatabase? = null

    /**
     * Runs directly on the caller's path rather than through postTask.
     */
    private fun fetchAllSharesCompletion(completion: ((List<SEShare>) -> Unit)) {
        val sharedAccessList = database?.seShareDao()?.fetchAll()
        completion(sharedAccessList ?: listOf())
    }

    fun observeSharesWithUser(userUUID: String, completion:((LiveData<List<SEShare>?>?) -> Unit)) {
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
    fun fetchUsers(demoMode: Boolean = false, completion: ((List<SEUser>) -> Unit)) {
        postTask(runnable = Runnable {
            val users = if (demoMode) database?.seUserDao()?.fetchDemoModeUsers()
            else database?.seUserDao()?.fetchAll()
            completion(users ?: listOf())
        })
    }
    fun saveEmployees(users: List<SEUser>, deleteStale: Boolean, completion:(() -> Unit)) {
        postTask(runnable = Runnable {
            val userDao = database?.seUserDao()
            // Insert runs before the stale sweep, so the sweep reads a table that already holds
            // the incoming users.
            userDao?.insert(users)
            if (deleteStale) {
                // Blank UUIDs are dropped so an empty string never counts as a kept employee.
                val uuids = users.map { it.uuid }.filter { it != "" }.toMutableList()
                // The signed-in user is added so the stale sweep below never deletes the current
                // account, even when the server list omits it.
                uuids.add(SharedPreferencesHelper(context).userUUID)
                val existingUUIDs = userDao?.allEmployeeUUIDs() ?: listOf()
                // Deletes every stored employee whose UUID is absent from the incoming list,
                // sparing the signed-in user. Example: stored {a, b, me} with incoming {a} deletes
                // only b.
                for (uuid in existingUUIDs - uuids) { userDao?.deleteUserByUUID(uuid) }
            }
            completion()
        })
    }
    fun saveSharedUsers(users: List<SEUser>?, deleteStale: Boolean) {
        // A null list does nothing, and no stale users are deleted either.
        if (users == null) return
        postTask(runnable = Runnable {
            val userUUIDs = users.map { it.uuid }.toMutableList()
            // As with employees, the signed-in user is always in the keep list, so the stale
            // delete cannot remove the current account.
            userUUIDs.add(SharedPreferencesHelper(context).userUUID)
            if (deleteStale) {
                debugLog(TAG, "DELETE STALE USERS: $userUUIDs")
                // The stale delete happens before the insert, so the incoming users are written
                // back afterwards regardless of what the delete removed.
                database?.seUserDao()?.deleteStaleUsers(userUUIDs)
            }
            database?.seUserDao()?.insert(users)
        })
    }
    fun usersOnSite(completion: ((List<SEUser>) -> Unit)) {
        postTask(runnable = Runnable {
            val siteUUID = SharedPreferencesHelper(context = context).siteUUID
            completion(database?.seUserDao()?.usersOnSite(siteUUID) ?: listOf())
        })
    }
    fun saveActivity(activity: List<ActivityLog>?) {
        if (activity == null) return

        postTask(runnable = Runnable {
            database?.activityLogDao()?.insert(activity)
        })
    }

    fun saveGateways(gateways: List<SEGateway>?) {
        if (gateways == null) return

        postTask(runnable = Runnable {
            database?.seGatewayDao()?.insert(gateways)
            for (gateway in gateways) {
                // Each gateway gets an image lookup only after the batch insert above.
                ApiClient(context).checkForImageUrl(gateway.uuid)
            }
        })
    }
    fun gatewayDiagExpiration(completion: (String?) -> Unit) {
        postTask(runnable = Runnable {
            // Only the first stored gateway is considered.
            val gateway = database?.seGatewayDao()?.getAll()?.firstOrNull()
            if (gateway != null) {
                val expirationDate = DateFormatHelper().date(gateway.diagExpiration)
                // Passes null if the stored diagnostic expiration does not parse to a date.
                completion(expirationDate?.toDateTimeString())
            }
            else completion(null)
        })
    }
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

    fun fetchSite(byUUID: String, completion: ((SESite?) -> Unit)) {
        postTask(runnable = Runnable {
            completion(database?.seSiteDao()?.fetchSiteWithUUID(byUUID))
        })
    }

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

    fun saveUser(user: SEUser?) {
        if (user == null) return
        postTask(runnable = Runnable {
            database?.seUserDao()?.insert(user)
        })
    }

    fun observeSearchUnits(searchText: String, completion: ((LiveData<List<SEUnitandDevices>?>?) -> Unit)) {
        postTask(runnable = Runnable {
            val searchBy = database?.seUnitDao()?.searchBy(searchText)
            completion(searchBy)
        })
    }

    fun tenantHasOverlockedUnit(completion: ((Boolean) -> Unit)) {
        postTask(runnable = Runnable {
            val units = database?.seUnitDao()?.unitsFor(RentalState.Overlock)
            // False as well when the database is unset.
            completion((units ?: listOf()).isNotEmpty())
        })
    }

    fun observeSearchUsers(searchText: String, completion: (LiveData<List<SEUser>?>?) -> Unit) {
        postTask(runnable = Runnable {
            completion(database?.seUserDao()?.searchBy(searchText))
        })
    }

    companion object {
        private val TAG: String = DatabaseHelper::class.java.simpleName
    }
}
