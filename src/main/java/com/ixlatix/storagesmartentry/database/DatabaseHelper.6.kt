package com.ixlatix.storagesmartentry.database

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.sqlite.db.SimpleSQLiteQuery
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.database.entities.ActivityType
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SEUnit
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.database.entities.SiteImage
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper

/**
 * Wraps the AppDatabase DAOs. Every access is null-safe on database: while it is null, observers
 * receive null, counts receive 0 and writes do nothing.
 */
public class DatabaseHelper(private val context: Context) {

    private var database: AppDatabase? = null

    // ===============================================
    // PersistedNokeDevice
    // ===============================================
    fun observeDeviceWithUUID(
        deviceUUID: String,
        completion: (LiveData<PersistedNokeDevice?>?) -> Unit
    ) {
        completion(database?.persistedNokeDeviceDao()?.observeDeviceWithUUID(deviceUUID))
    }

    fun observeDevicesForUnitId(
        unitUUID: String,
        completion: (LiveData<List<PersistedNokeDevice>?>?) -> Unit
    ) {
        completion(database?.persistedNokeDeviceDao()?.observeDevicesForUnitUUID(unitUUID))
    }

    fun observeUnitsWithHardwareType(
        type: HardwareType,
        completion: (LiveData<List<SEUnitandDevices>>?) -> Unit
    ) {
        completion(database?.seUnitDao()?.observeUnitsWithHardwareType(type))
    }

    // ===============================================
    // SEGateway
    // ===============================================
    fun observeGateways(searchText: String? = null, completion: (LiveData<List<SEGateway>?>?) -> Unit) {
        if (searchText != null) {
            // Wrapping in % turns the text into a substring match for a LIKE query.
            completion(database?.seGatewayDao()?.search("%${searchText}%"))
            return
        }

        completion(database?.seGatewayDao()?.observeAll())
    }

    fun fetchGatewayByMac(mac: String, completion: (gateway: SEGateway?) -> Unit) {
        postTask {
            // An empty mac is answered with null without querying.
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
        completion(database?.seUserDao()?.observeUsersExcluding(userUUID))
    }

    // ===============================================
    // ActivityLog
    // ===============================================
    fun observeActivityOfTypes(
        activityTypes: Array<ActivityType>,
        completion: (LiveData<List<ActivityLog>?>?) -> Unit
    ) {
        val logs = database?.activityLogDao()?.observeAllWithTypes(activityTypes)
        completion(logs)
    }

    // ===============================================
    // Fobs
    // ===============================================
    fun observeFobs(completion: (LiveData<List<PersistedNokeDevice>?>?) -> Unit) {
        // Unlike the other observers, this completion runs from within postTask.
        postTask {
            completion(
                database?.persistedNokeDeviceDao()
                    ?.observeDevicesWithType(HardwareType.Fob)
            )
        }
    }

    fun observeActiveFobs(completion: (LiveData<List<PersistedNokeDevice>?>?) -> Unit) {
        // The literals must match how hwType and connectionState are stored, because a raw query
        // bypasses Room's type converters.
        val query = SimpleSQLiteQuery(
            "SELECT * FROM devices WHERE hwType == 'Fob' AND connectionState != 'Disconnected'"
        )

        completion(database?.persistedNokeDeviceDao()?.observeDevicesWithFilter(query))
    }

    // ===============================================
    // SiteImage
    // ===============================================
    fun saveSiteImage(siteImage: SiteImage) {
        postTask {
            // The image is inserted before the broadcast so receivers that read it find the new
            // row. The flag is set only after both steps.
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
            // If the query throws, the exception is swallowed and completion is never called, so
            // callers must not rely on getting a callback.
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

    fun allQrLocks(completion: (qrLock: Array<QRLock>?) -> Unit) {
        postTask {
            completion(database?.qrLockDao()?.allLocks())
        }
    }

    fun qrLockCount(completion: (Int) -> Unit) {
        postTask {
            completion(database?.qrLockDao()?.locksCount() ?: 0)
        }
    }

    fun deleteAllQrLocks(completion: (() -> Unit)? = null) {
        postTask {
            database?.qrLockDao()?.deleteAll()
            // Runs only after deleteAll has returned.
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

    fun observeAllQRLocks(completion: (LiveData<Array<QRLock>?>?) -> Unit) {
        postTask {
            completion(database?.qrLockDao()?.observeAll())
        }
    }

    fun deleteUploadedQrLocks(failedLockMacs: List<String>) {
        postTask {
            // Every stored lock whose mac is not in failedLockMacs is deleted, so an empty list
            // deletes all locks. Locks that failed are kept.
            val locks = database?.qrLockDao()?.allLocks()?.toList() ?: emptyList()
            val successfulLocks = locks.filterNot { it.mac in failedLockMacs }
            successfulLocks.forEach {
                database?.qrLockDao()?.delete(it)
            }
        }
    }

    /**
     * Pads the number into a MAC-like string by digit count: 7 gives "00:00:00:00:07", 42 gives
     * "00:00:00:00:42", 123 gives "00:00:00:00:01:23", 1234 gives "00:00:00:00:12:34". Five or
     * more characters, including a minus sign, give an empty string.
     */
    fun uniqueMac(forInt: Int): String {
        var mac = forInt.toString()
        return when (mac.count()) {
            1 -> "00:00:00:00:0$mac"
            2 -> "00:00:00:00:$mac"
            3 -> {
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
        postTask {
            // The user and their shares are removed in two separate calls, not one transaction.
            database?.seUserDao()?.deleteUserByUUID(userUUID)
            database?.seShareDao()?.deleteSharesForUser(userUUID)

        }
    }

    fun deleteAllDemoModeShares() {
        postTask {
            database?.seShareDao()?.deleteAllDemoModeShares()
        }
    }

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

    fun clearDemoModeUnits() {
        postTask {
            database?.seUnitDao()?.clearAllDemoModeUnits()
        }
    }

    fun setUnitToDemoMode(unit: SEUnit) {
        postTask {
            // If there is no database, nothing changes. A null unitUUID throws inside the task.
            val unitDao = database?.seUnitDao() ?: return@postTask
            // Existing demo credentials are removed before the unit is flagged.
            unitDao.removeAllDemoModeCredential(unit.unitUUID!!)
            unitDao.setDemoModeForUnit(true, unit.unitUUID!!)
        }
    }
}
