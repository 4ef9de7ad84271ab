/*
 * Room rows for the site's smaller tables: zones, access codes, scanned locks awaiting upload, the
 * site image, site maps and their SVG layers, position beacons and support tickets. Each class
 * maps to the one table named in its annotation. The classes extending GsonParcelable can also be
 * passed through Parcels as JSON.
 */
package com.ixlatix.storagesmartentry.database.entities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.helpers.SiteMapLayerType
import org.json.JSONObject
import java.util.Date

@Entity(tableName = "zones")
class PersistedSEZone(@PrimaryKey var uuid: String = "", var name: String = "")

/**
 * Rows keyed by uuid; every other column is nullable text.
 */
@Entity(tableName = "accessCodes")
class SEAccessCode(
    @PrimaryKey var uuid: String = "",
    var code: String? = null,
    var unitName: String? = null,
    var userName: String? = null,
    var state: String? = null,
    var createdAt: String? = null,
    var updatedAt: String? = null
) : GsonParcelable() {
    /**
     * Parses createdAt with the same DateFormatHelper call the device's offline expiry uses; the
     * result may be null.
     */
    fun createdDate(): Date? = DateFormatHelper().date(createdAt, true)

    fun updatedDate(): Date? = DateFormatHelper().date(updatedAt, true)
}

/** A lock scanned for a later bulk upload. */
@Entity(tableName = "qrLocks")
class QRLock(
    @PrimaryKey var mac: String,
    var accessType: String,
    var name: String,
    var installDate: Int,
    var type: String,
    var unitName: String,
    var zoneId: Int,
    var zoneUUID: String,
    var zoneName: String?,
    var installLocation: String,
    var hwVersion: String,
    var isExit: Boolean
) : GsonParcelable() {
    /** The upload shape of AddLockActivity's single-lock payload. */
    fun toJsonObject(context: Context): JSONObject? = JSONObject()
        .put("mac", mac).put("name", name).put("accessType", accessType).put("type", type)
        .put("unitName", unitName).put("tested_at", installDate).put("zoneId", zoneId).put("zoneUUID", zoneUUID)
        .put("hwVersion", hwVersion).put("installLocation", installLocation).put("isExit", isExit)
}

/** The site's picture; one row. */
@Entity(tableName = "siteImages")
class SiteImage(var image: ByteArray = ByteArray(0), @PrimaryKey var id: Int = 0) {
    /**
     * decodeByteArray returns null when the bytes are not a decodable image, including the empty
     * default array.
     */
    fun bitmap(): Bitmap? = BitmapFactory.decodeByteArray(image, 0, image.size)
}

@Entity(tableName = "siteMaps")
class SESiteMap(@PrimaryKey var mapUUID: String = "", var siteUUID: String = "", var name: String = "")

/**
 * With autoGenerate, inserting with id 0 lets Room assign a new id, so one map can have several
 * layer rows sharing mapUUID.
 */
@Entity(tableName = "siteMapSVGs")
class SESiteMapSVG(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var mapUUID: String = "",
    var type: SiteMapLayerType? = null,
    var svg: String = ""
)

@Entity(tableName = "positionBeacons")
class PositionBeacon(@PrimaryKey var mac: String = "")

@Entity(tableName = "supportTickets")
class SESupportTicket(@PrimaryKey var id: Int = 0, var content: String = "") : GsonParcelable()
