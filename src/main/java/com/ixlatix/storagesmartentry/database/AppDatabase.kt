/*
 * Declares the single Room database, smartentry.db, with eighteen entity tables and one DAO
 * accessor for each. `getAppDatabase` hands out one shared instance. Converters stores
 * List<SiteHours> fields as JSON text.
 */
package com.ixlatix.storagesmartentry.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.google.gson.Gson
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone
import com.ixlatix.storagesmartentry.database.entities.PositionBeacon
import com.ixlatix.storagesmartentry.database.entities.QRLock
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
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.database.entities.SiteImage
import com.ixlatix.storagesmartentry.models.SiteHours

/**
 * Version 1 with no migrations. Changing an entity needs a version bump and a migration, or Room
 * refuses to open an existing database. `exportSchema` false writes no schema file.
 */
@Database(
    entities = [SEUnit::class, SEUnitZone::class, PersistedNokeDevice::class, SEUser::class, SEShare::class,
        ActivityLog::class, SEGateway::class, SESite::class, SiteImage::class, QRLock::class, PersistedSEZone::class,
        SEHold::class, SEAccessCode::class, SESiteMap::class, SESiteMapSVG::class, PositionBeacon::class,
        SESupportTicket::class, SEHoliday::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun seUnitDao(): SEUnitDao
    abstract fun unitZoneDao(): UnitZoneDao
    abstract fun persistedNokeDeviceDao(): PersistedNokeDeviceDao
    abstract fun seUserDao(): SEUserDao
    abstract fun seShareDao(): SEShareDao
    abstract fun activityLogDao(): ActivityLogDao
    abstract fun seGatewayDao(): SEGatewayDao
    abstract fun seSiteDao(): SESiteDao
    abstract fun siteImageDao(): SiteImageDao
    abstract fun qrLockDao(): QRLockDao
    abstract fun persistedSEZoneDao(): PersistedSEZoneDao
    abstract fun seHoldDao(): SEHoldDao
    abstract fun seAccessCodeDao(): SEAccessCodeDao
    abstract fun seSiteMapDao(): SESiteMapDao
    abstract fun seSiteMapSVGDao(): SESiteMapSVGDao
    abstract fun positionBeaconDao(): PositionBeaconDao
    abstract fun seSupportTicketDao(): SESupportTicketDao
    abstract fun seHolidayDao(): SEHolidayDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        @JvmStatic
        fun getAppDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Built on the application context, so the database holds no caller Activity.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "smartentry.db")
                .build().also { instance = it }
        }
    }
}

/**
 * Room applies these to each List<SiteHours> column of any entity in this database.
 */
class Converters {
    @TypeConverter
    fun siteHoursToJson(hours: List<SiteHours>): String = Gson().toJson(hours)

    @TypeConverter
    fun siteHoursFromJson(json: String): List<SiteHours> = Gson().fromJson(json, Array<SiteHours>::class.java).toList()
}
