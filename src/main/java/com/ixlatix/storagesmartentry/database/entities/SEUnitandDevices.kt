/*
 * Room relation that joins a unit row with its devices (each with their holds) and its shares,
 * matched on the unit's uuid against each child's unitUUID. It answers questions about that one
 * unit. Device choice flows through getFirstDevice, which prefers an active device, then the
 * strongest live discovered one by rssi from NokeDeviceController. fillColor builds on that choice
 * to pick a hex color code for the site map. The hold helpers either scan devices for one that
 * accepts a hold or fan a request out to every device and report through callbacks.
 */
package com.ixlatix.storagesmartentry.database.entities

import android.content.Context
import androidx.room.Embedded
import androidx.room.Relation
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.ui.sitemap.SiteMapStatusType

class SEUnitandDevices {

    @Embedded
    var unit: SEUnit = SEUnit()

    /**
     * Devices are loaded through the SEDevice table but returned wrapped with their holds, so each
     * element exposes both device and holds.
     */
    @Relation(parentColumn = "uuid", entityColumn = "unitUUID", entity = SEDevice::class)
    var devices: List<SEDeviceAndHold> = listOf()

    @Relation(parentColumn = "uuid", entityColumn = "unitUUID")
    var shares: List<SEShare> = listOf()

    /**
     * True only when some share's recipientUUID equals userUUID exactly; an empty share list gives
     * false.
     */
    fun isSharedWithCurrentUser(userUUID: String): Boolean {
        debugLog("UNLOCKBUTTON", "shares count: ${shares.size}")
        if (shares.isEmpty()) return false
        val renterUUIDs = shares.map { it.recipientUUID }
        return renterUUIDs.contains(userUUID)
    }

    fun getFirstDevice(context: Context): PersistedNokeDevice? {
        // With zero or one device there is no choice to make, so the first device or null is
        // returned.
        if (devices.size > 1) {
            // Any device that is neither disconnected nor merely discovered wins right away
            val discoveredDevices = mutableListOf<PersistedNokeDevice>()
            for (deviceAndHold in devices) {
                if (deviceAndHold.device.connectionState != ConnectionState.Disconnected) {
                    if (deviceAndHold.device.connectionState == ConnectionState.Discovered) {
                        discoveredDevices.add(deviceAndHold.device)
                        continue
                    }
                    return deviceAndHold.device
                }
            }
            // Only discovered devices are ranked. Each mac is looked up in the live controller,
            // the one with the highest rssi wins, and its mac selects the persisted device to
            // return; for example, rssi -60 beats -80.
            if (discoveredDevices.isNotEmpty()) {
                return discoveredDevices.mapNotNull {
                    NokeDeviceController.getInstance(context).getDeviceByMac(it.mac)
                }.maxByOrNull { it.rssi }.let { highestRSSIDevice ->
                    devices.map { it.device }.find { it.mac == highestRSSIDevice?.mac }
                }
            } else {
                // Every device is Disconnected here, so the first one in list order is returned.
                return devices.map { it.device }.firstOrNull()
            }
        } else {
            return devices.map { it.device }.firstOrNull()
        }
    }

    /**
     * Returns the first device in list order whose own canAddHold accepts, or null.
     */
    fun getHoldDevice(context: Context): PersistedNokeDevice? {
        for (deviceAndHold in devices) {
            if (deviceAndHold.device.canAddHold(context)) return deviceAndHold.device
        }
        return null
    }

    fun hold(): SEHold? {
        // First hold of the first device
        return devices.firstOrNull()?.holds?.firstOrNull()
    }

    /**
     * The completion is handed to every device, so it can run once per device that reports a hold.
     */
    fun hold(context: Context, completion: (SEHold) -> Unit) {
        for (deviceAndHold in devices) {
            deviceAndHold.device.hold(context) { completion(it) }
        }
    }

    /**
     * Sums the counts passed to each device callback; completion receives whatever total has been
     * added by the time the loop ends.
     */
    fun holdCount(context: Context, completion: (Int) -> Unit) {
        var numberOfHolds = 0
        for (deviceAndHold in devices) {
            deviceAndHold.device.holdCount(context) {
                numberOfHolds += it
                debugLog("HOLD TEST", "Adding device holdCount: $it to hold count: $numberOfHolds")
            }
        }
        debugLog("HOLD TEST", "Calling completion with hold count: $numberOfHolds")
        completion(numberOfHolds)
    }

    fun canAddHold(context: Context): Boolean {
        // Holds are allowed only on units with Site access, and then only if at least one device
        // accepts one.
        if (unit.accessType != AccessType.Site) return false
        for (deviceAndHold in devices) {
            if (deviceAndHold.device.canAddHold(context)) {
                return true
            }
        }
        return false
    }

    fun fillColor(statusType: SiteMapStatusType, context: Context): String {
        val connectedDevice = getFirstDevice(context)
        // The device is resolved first, but clients get one fixed code whatever the status type.
        if (PermissionHelper(context).isClient()) return "#00FF00"
        return when (statusType) {
            SiteMapStatusType.RentalState -> {
                when (unit.rentalState) {
                    RentalState.Rented -> { "#2B70C6" }
                    RentalState.Gatelock -> { "#EF7319" }
                    RentalState.Repo -> { "#F2CF52" }
                    RentalState.Vacant -> { "#5CC221" }
                    RentalState.Overlock -> { "#2B70C6" }
                    else -> { "#821C9E" }
                }
            }
            SiteMapStatusType.LockStatus -> {
                // The lock, signal, temperature and setup views all return the same fallback code
                // when no device was chosen.
                if (connectedDevice == null) return "#646566"
                when (connectedDevice.hwState) {
                    HardwareState.Open, HardwareState.Unlocked, HardwareState.HoldOpen -> { "#5CC221" }
                    HardwareState.Locked -> { "#D11717" }
                    HardwareState.Failed -> { "#F2CF52" }
                    else -> { "#E3E3E3" }
                }
            }
            SiteMapStatusType.Battery -> {
                connectedDevice?.let {
                    // The status string must equal bad exactly; any other value takes the second
                    // code, and a missing device gives the fallback.
                    if (it.batteryStatus == "bad") {
                        "#D11717"
                    } else {
                        "#5CC221"
                    }
                } ?: "#646566"
            }
            SiteMapStatusType.SignalStrength -> {
                if (connectedDevice == null) return "#646566"
                // Ranges are half open: a linkQuality of 85 picks the first band and 84 the
                // second, while 0, negatives and 1000 or more fall to else.
                when (connectedDevice.linkQuality) {
                    in 85 until 1000 -> { "#00FF00" }
                    in 70 until 85 -> { "#5CC221" }
                    in 50 until 70 -> { "#F2CF52" }
                    in 30 until 50 -> { "#EF7319" }
                    in 1 until 30 -> { "#D11717" }
                    else -> { "#FFFFFF" }
                }
            }
            SiteMapStatusType.Temperature -> {
                if (connectedDevice == null) return "#646566"
                // Temperature bands are half open too, so 37 goes to the top band and 36 to the
                // next; readings below -17 or at 1000 and above share the fallback.
                when (connectedDevice.temperature) {
                    in 37 until 1000 -> { "#D11717" }
                    in 27 until 37 -> { "#EF7319" }
                    in 16 until 27 -> { "#F2CF52" }
                    in 5 until 16 -> { "#5CC221" }
                    in -6 until 5 -> { "#2B70C6" }
                    in -17 until -6 -> { "#821C9E" }
                    else -> { "#646566" }
                }
            }
            SiteMapStatusType.SetupFlag -> {
                if (connectedDevice == null) return "#646566"
                // needsSync alone decides between the two codes for a chosen device.
                if (connectedDevice.needsSync()) {
                    "#D11717"
                } else {
                    "#5CC221"
                }
            }
        }
    }
}
