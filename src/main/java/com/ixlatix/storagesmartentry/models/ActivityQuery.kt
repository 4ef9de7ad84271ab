/*
 * Models an activity filter whose properties Gson turns into JSON, so the property names here
 * become the JSON keys. The companion factories create a query with a Details page window of 200
 * entries. They may add a date range and UUID filters, and they fill subtype from the caller or
 * from the fixed subtype groups further down. Which groups go in depends on PermissionHelper role
 * and permission checks against the given Context. Serializer is the last step and turns a
 * finished query into a JSONObject.
 */
package com.ixlatix.storagesmartentry.models

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.ixlatix.storagesmartentry.extensions.toServerDateString
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import org.json.JSONObject
import java.util.Date

class ActivityQuery {
    var companyUUID: String? = null
    var siteUUID: String? = null
    var details: Details
    var level: String? = null
    /**
     * Gson writes type and subtype alike as JSON arrays; the factories shown here set subtype and
     * never set type.
     */
    var type: Array<String>? = null
    var subtype: List<String>? = null
    var byUUID: Array<String>? = null
    var performerUUIDs: Array<String>? = null
    var unitUUIDs: Array<String>? = null
    var lockUUID: Array<String>? = null

    /**
     * Page is required at construction while range is optional; a null range is left out of the
     * JSON because Gson skips null fields by default.
     */
    class Details(var page: Page) {
        var range: Range? = null

        /**
         * limit is the page size and offset the index of the first entry; the factories use limit
         * 200 and offset page * 200, so page 0 covers entries 0 to 199 and page 2 starts at 400.
         */
        data class Page(
            val limit: Int,
            val offset: Int
        )

        /**
         * Both ends are strings from toServerDateString, and either may be null to leave that side
         * open.
         */
        data class Range(
            val begin: String? = null,
            val end: String? = null
        )
    }

    class Serializer {
        /**
         * Converts the object to JSON text with Gson, then parses that text into a JSONObject; an
         * exception from either step is logged and gives null, so callers must handle a null
         * result.
         */
        fun serialize(query: ActivityQuery): JSONObject? {
            return try {
                JSONObject(Gson().toJson(query))
            } catch (exception: Exception) {
                Log.e(TAG, "Exception", exception)
                null
            }
        }
    }

    constructor(details: Details) {
        this.details = details
    }

    companion object {
        val TAG = "JsonLoader"
        /**
         * page is zero-based, and startDate and endDate may each be null. A null or empty subtype
         * list falls back to defaultSubtypes. unitUUIDs and byUUIDs are applied only when
         * non-null, so an empty list still gives an empty JSON array while null leaves the key
         * out.
         */
        fun getActivityQuery(
            context: Context,
            page: Int,
            startDate: Date? = null,
            endDate: Date? = null,
            subtype: List<String>? = null,
            unitUUIDs: List<String>? = null,
            byUUIDs: List<String>? = null
        ): ActivityQuery {
            val query =
                ActivityQuery(Details(Details.Page(200, page * 200)))
            // Range is set even when both dates are null; Gson then writes it as an empty object
            // instead of omitting it.
            query.details.range =
                Details.Range(startDate?.toServerDateString(), endDate?.toServerDateString())
            if (subtype != null && subtype.isNotEmpty()) {
                query.subtype = subtype.toMutableList()
            } else {
                query.subtype = defaultSubtypes(context).toMutableList()
            }
            if (unitUUIDs != null) {
                query.unitUUIDs = unitUUIDs.toTypedArray()
            }
            // byUUIDs fills performerUUIDs, not the byUUID field, which stays null here.
            if (byUUIDs != null) {
                query.performerUUIDs = byUUIDs.toTypedArray()
            }
            return query
        }

        /**
         * Starts with the unit subtypes, then appends groups by role: account and share events for
         * support users or clients, note events for non-clients holding ViewNotes, and data export
         * events only for support users. A client, for example, gets unit, account and share
         * groups but no notes.
         */
        fun defaultSubtypes(context: Context): List<String> {
            val subtypes = mutableListOf<String>()
            subtypes.addAll(unitSubtypes(context))
            if (PermissionHelper(context).isSupportUser() || PermissionHelper(context).isClient()) {
                subtypes.addAll(accountSubtypes())
                subtypes.addAll(shareSubtypes())
            }
            if (!PermissionHelper(context).isClient() && PermissionHelper(context).has(
                    PermissionHelper.Permission.ViewNotes
                )
            ) {
                subtypes.addAll(noteSubtypes())
            }
            if (PermissionHelper(context).isSupportUser()) {
                subtypes.addAll(dataExportSubtypes())
            }
            return subtypes
        }

        /**
         * Unlock, lock, invalid code and failed unlock events are added for every caller. Lock
         * hold events are skipped for clients, and unit update, temperature, alarm, auction and
         * motion events are added only for support users.
         */
        fun unitSubtypes(context: Context): List<String> {
            val subtypes = mutableListOf<String>()
            subtypes.addAll(unlockSubtypes())
            subtypes.addAll(lockSubtypes())
            subtypes.addAll(invalidAccessCodeSubtypes())
            subtypes.addAll(failedUnlockSubtypes())
            if (!PermissionHelper(context).isClient()) {
                subtypes.addAll(lockHoldSubtypes())
            }
            if (PermissionHelper(context).isSupportUser()) {
                subtypes.addAll(unitUpdateSubtypes())
                subtypes.addAll(temperatureSubtypes())
                subtypes.addAll(alarmSubtypes())
                subtypes.addAll(auctionSubtypes())
                subtypes.addAll(motionSubtypes())
            }
            return subtypes
        }

        /**
         * Unlike getActivityQuery, this sets no date range or UUID filters.
         */
        fun defaultQuery(page: Int, context: Context): ActivityQuery {
            val query =
                ActivityQuery(Details(Details.Page(200, page * 200)))
            query.subtype = defaultSubtypes(context).toMutableList()
            return query
        }

        fun unitQuery(page: Int, context: Context): ActivityQuery {
            val query =
                ActivityQuery(Details(Details.Page(200, page * 200)))
            query.subtype = unitSubtypes(context).toMutableList()
            return query
        }

        /**
         * Needs no Context because the share subtypes are used without any permission check.
         */
        fun shareQuery(page: Int): ActivityQuery {
            val query =
                ActivityQuery(Details(Details.Page(200, page * 200)))
            query.subtype = shareSubtypes().toMutableList()
            return query
        }

        /**
         * Builds the same query as defaultQuery.
         */
        fun basicQuery(page: Int, context: Context): ActivityQuery {
            val query =
                ActivityQuery(Details(Details.Page(200, page * 200)))
            query.subtype = defaultSubtypes(context).toMutableList()
            return query
        }

        fun shareSubtypes(): List<String> {
            return listOf(
                "share.create", "share.delete", "share.manager.delete",
                "share.create.manager", "share.delete.manager", "share.update.manager"
            )
        }

        fun unlockSubtypes(): List<String> {
            return listOf(
                "unlock.accessed_offline_fob",
                "unlock.accessed_offline_phone",
                "unlock.accessed_online_phone",
                "unlock.accessed_offline_access_code",
                "unlock.accessed_online_phone_bt",
                "unlock.accessed_online_phone_mesh",
                "unlock.unlocked_mechanical_override",
                "lock.unlock",
                "lock.limited",
                "lock.override.request",
                "lock.override.use",
                "lock.forced_entry"
            )
        }


        fun lockSubtypes(): List<String> {
            return listOf(
                "lock.locked"
            )
        }

        fun invalidAccessCodeSubtypes(): List<String> {
            return listOf(
                "lock.failed_unlock.invalid_accesscode"
            )
        }

        fun noteSubtypes(): List<String> {
            return listOf(
                "note.create",
                "note.resolved"
            )
        }

        fun failedUnlockSubtypes(): List<String> {
            return listOf(
                "lock.failed_unlock.overlocked",
                "lock.failed_unlock.blacklisted",
                "lock.failed_unlock.out_of_schedule",
                "lock.failed_unlock.gatelocked",
                "lock.failed_unlock"
            )
        }

        fun unitUpdateSubtypes(): List<String> {
            return listOf(
                "unit.assign",
                "unit.edit",
                "site.unit.setstate",
                "lock.battery.replace",
                "transfer.assign",
                "transfer.unassign"
            )
        }

        fun temperatureSubtypes(): List<String> {
            return listOf(
                "lock.temperature_out_of_bounds"
            )
        }

        fun alarmSubtypes(): List<String> {
            return listOf(
                "lock.alarm"
            )
        }

        fun accountSubtypes(): List<String> {
            return listOf(
                "user.confirm",
                "user.update",
                "user.password.update",
                "user.delete"
            )
        }

        fun auctionSubtypes(): List<String> {
            return listOf(
                "auction.unassign",
                "auction.assign",
                "auction.expired"
            )
        }

        fun dataExportSubtypes(): List<String> {
            return listOf(
                "activity.sitedata.export",
                "activity.search.export"
            )
        }

        fun motionSubtypes(): List<String> {
            return listOf(
                "lock.motionstart",
                "lock.motionstop"
            )
        }

        fun lockHoldSubtypes(): List<String> {
            return listOf(
                "lock.hold.enable",
                "lock.hold.cancel"
            )
        }
    }
}
