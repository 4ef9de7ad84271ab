/*
 * Builds SQLite query text for listing units and devices from the conditions the user picked. The
 * five arrays of Filter and the selected zones are set at construction, and the query methods only
 * read them. getQueryString joins the zone match and each non-empty group into one WHERE clause
 * over units. deviceQueryString builds a separate query over devices. The nested classes make
 * Filter values from a Context, pairing a string-resource label with a SQL condition that is
 * pasted into the query as written.
 */
package com.ixlatix.storagesmartentry.models

import android.content.Context
import android.database.DatabaseUtils
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.PersistedSEZone

class UnitFilter(
    val rentalFilters: Array<Filter>,
    val hardwareFilters: Array<Filter>,
    val accessFilters: Array<Filter>,
    val otherFilters: Array<Filter>,
    val deviceFilters: Array<Filter>,
    val defaultFilters: Array<Filter>,
    val selectedZones: Array<PersistedSEZone>
) {
    companion object {
        val TAG: String = UnitFilter::class.java.simpleName
    }

    fun getQueryString(): String {
        // Zone uuids that are empty strings are dropped, so if every selected zone has an empty
        // uuid the plain units query is used with no zone join.
        val codes = selectedZones.map{it.uuid}.filter {(it != "")}
        var query = ""
        // The WHERE part is built apart from the SELECT part and joined at the end
        var whereClause = ""
        if (codes.isEmpty()) {
            // In SQLite, name*1 is 0 for a name that is not numeric. Such rows get 9999999999 in
            // isNum, so ordering by isNum puts them after numeric names, while numvalue keeps the
            // raw numeric value.
            query = "SELECT * , (case when name*1 = 0 then 9999999999 else name*1 end) as isNum , name*1  as numvalue" +
                        " FROM units"
            whereClause = ""
        } else {
            whereClause = " WHERE ("
            for(code in codes) {
                // Each uuid goes through sqlEscapeString, which quotes it, so zone codes are
                // escaped even though Filter conditions are not.
                whereClause += "(zones.uuid = " + DatabaseUtils.sqlEscapeString(code) + ") "
                if (code != codes.last()) {
                    whereClause += " OR "
                }
            }
            whereClause += ")"
            // This branch selects only units.*, so the isNum and numvalue columns exist only when
            // no zone is selected. DISTINCT lists a unit in several selected zones once.
            query = "SELECT DISTINCT units.* FROM units INNER JOIN unitZones ON units.uuid = unitZones.unitUUID INNER JOIN zones ON zones.uuid = unitZones.zoneUUID"
        }

        // Groups are joined with AND in a fixed order: zones, rental, default, hardware, access.
        // For example, zone a with vacant and rented gives "WHERE ((zones.uuid = 'a') ) AND
        // ((...Vacant...) OR (...Rented...))". otherFilters and deviceFilters are not read here.
        if (rentalFilters.isNotEmpty()) {
            var rentalQuery = "("
            for(filter in rentalFilters) {
                rentalQuery += filter.query
                if (filter != rentalFilters.last()) {
                    rentalQuery += " OR "
                }
            }
            // An empty clause gets "WHERE" and a non-empty one gets " AND ". Wrapping each group
            // in parentheses keeps its ORs from mixing with the ANDs between groups.
            whereClause = (if (whereClause != "") {
                "$whereClause AND "
            } else {
                whereClause + "WHERE"
            }) + " $rentalQuery)"
        }

        if (defaultFilters.isNotEmpty()) {
            var defaultQuery = "("
            // The default group is the one unit group whose members are joined with AND, so a row
            // must match every default filter.
            for(filter in defaultFilters) {
                defaultQuery += filter.query
                if (filter != defaultFilters.last()) {
                    defaultQuery += " AND "
                }
            }
            whereClause = (if (whereClause != "") {
                "$whereClause AND "
            } else {
                whereClause + "WHERE"
            }) + " $defaultQuery) "
        }

        if (hardwareFilters.isNotEmpty()) {
            var hwQuery = "("
            for(filter in hardwareFilters) {
                hwQuery += " " + filter.query + " "
                if (filter != hardwareFilters.last()) {
                    hwQuery += " OR "
                }
            }
            whereClause = (if (whereClause != "") {
                "$whereClause AND "
            } else {
                whereClause + "WHERE"
            }) + " $hwQuery) "
        }

        if (accessFilters.isNotEmpty()) {
            var accessQuery = "("
            for(filter in accessFilters) {
                accessQuery += " " + filter.query + " "
                if (filter != accessFilters.last()) {
                    accessQuery += " OR "
                }
            }
            whereClause = (if (whereClause != "") {
                "$whereClause AND "
            } else {
                whereClause + "WHERE"
            }) + " $accessQuery) "
        }

        return "$query $whereClause"
    }

    /**
     * A non-empty otherFilters takes priority and returns every device unfiltered, ignoring
     * deviceFilters. The device filters are ANDed, and null is returned when both arrays are
     * empty.
     */
    fun deviceQueryString(): String? {
        return if (otherFilters.isNotEmpty()) {
            "SELECT * FROM devices"
        } else if (deviceFilters.isNotEmpty()) {
            var query = "("
            for(filter in deviceFilters) {
                query += filter.query
                if (filter != deviceFilters.last()) {
                    query += " AND "
                }
            }

            query = "WHERE" + " $query) "

            "SELECT * FROM devices $query"
        } else {
            null
        }
    }

    /**
     * Every rental condition requires accessType 'Rentable'. The other filter has no parentheses,
     * but AND binds tighter than OR, so it still stays one term when ORed with the rest.
     */
    class Rental(val context: Context) {
        val vacant: Filter = Filter(context.getString(R.string.available), "(rentalState == 'Vacant' AND accessType == 'Rentable')")
        val rented: Filter = Filter(context.getString(R.string.occupied), "(rentalState == 'Rented' AND accessType == 'Rentable')")
        val overlock: Filter = Filter(context.getString(R.string.overlock), "(rentalState == 'Overlock' AND accessType == 'Rentable')")
        val other: Filter = Filter(context.getString(R.string.other), "rentalState != 'Vacant' AND rentalState != 'Rented' AND rentalState != 'Overlock' AND accessType == 'Rentable'")
    }
    class Hardware(val context: Context) {
        val unit = Filter(context.getString(R.string.unit), "iconType == 'Unit'")
        val gate = Filter(context.getString(R.string.gate), "iconType == 'Gate'")
        val slidingDoor = Filter(context.getString(R.string.sliding_door), "iconType == 'Slidingdoor'")
        val door = Filter(context.getString(R.string.door), "iconType == 'Door'")
        val elevator = Filter(context.getString(R.string.elevator), "iconType == 'Elevator'")

        val fob = Filter(context.getString(R.string.fob), "iconType == 'Fob'")
        val padlock = Filter(context.getString(R.string.padlock), "iconType == 'Padlock'")
        val manual = Filter(context.getString(R.string.manual), "iconType == 'Manual'")

        /**
         * Negative filters are ORed with the positive ones in the hardware group. For example,
         * noFobs OR unit matches every row whose iconType is not 'Fob'.
         */
        val noFobs = Filter(context.getString(R.string.no_fobs), "iconType != 'Fob'")
        val noAlarms = Filter(context.getString(R.string.no_alarms), "iconType != 'Alarm'")
        val repeater = Filter(context.getString(R.string.repeater), "iconType == 'Repeater'")
    }
    class Access(val context: Context) {
        val site = Filter(context.getString(R.string.facility), "accessType == 'Site'")
        val rentable = Filter(context.getString(R.string.rentable), "accessType == 'Rentable'")
    }
    class Device(val context: Context) {
        val gatewayDelinquent = Filter(context.getString(R.string.gateway_delinquent), "gwDelinquent == 1")
        /**
         * A battery value of exactly 0 is what counts as low battery.
         */
        val lowBattery = Filter(context.getString(R.string.low_battery), "battery == 0")
        val opened = Filter(context.getString(R.string.opened),
                "(hwState == 'Open' OR hwState == 'Unlocked' OR hwState == 'HoldOpen')")
        val requiresSync = Filter(context.getString(R.string.requires_sync), "syncFlag != ''")
        val nearMe = Filter(context.getString(R.string.near_me), "connectionState != 'Disconnected'")
    }
    /**
     * Neither query method uses the condition text of these filters; putting one in otherFilters
     * only makes deviceQueryString return all devices.
     */
    class Other(val context: Context) {
        val noUnitController = Filter(context.getString(R.string.no_unit_controller), "")
        val hasUnitController = Filter("Has Unit Controller", "")
    }
}
