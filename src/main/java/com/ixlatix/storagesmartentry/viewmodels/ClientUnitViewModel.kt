/*
 * Turns one storage unit and its devices into display values for a unit list or favorite tile:
 * names, colors, icons, frame images, animation ids and unlock visibility. Every property is a
 * getter that is recomputed on each read. Most of them read the live connection state or the
 * device returned by getFirstDevice, so results follow device changes without rebuilding the
 * object. The image getters map hardware types to drawable names and resolve them by name at
 * runtime, returning null when the lookup fails. isFavoriteView affects only backgroundDrawable.
 */
package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.AccessType
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.HardwareType
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.FeatureFlagHelper
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import java.util.Date
import java.util.Locale

/**
 * Holds no cached values; context is used on every read for strings, colors, drawables, feature
 * flags and preferences.
 */
class ClientUnitViewModel(private val unit: SEUnitandDevices, private val context: Context, private var isFavoriteView: Boolean = false) {

    val name: String
        get() = unit.unit.name.uppercase()

    /**
     * Shows a status word while connecting or unlocked. Otherwise it shows the first device's name
     * in upper case, falling back to the unit name as stored (not upper-cased) when there is no
     * device or the name is null. States other than the four listed fall to the connecting label.
     */
    val dynamicName: String
        get() {
            return when (connectionState) {
                ConnectionState.Connecting -> context.getString(R.string.connecting).uppercase(Locale.getDefault())
                ConnectionState.Disconnected, ConnectionState.Discovered -> unit.devices.map { it.device }.firstOrNull()?.name?.uppercase() ?: unit.unit.name
                ConnectionState.Unlocked -> context.getString(R.string.unlocked).uppercase(Locale.getDefault())
                else -> context.getString(R.string.connecting).uppercase(Locale.getDefault())
            }
        }

    /**
     * Normally mirrors the first device's state, defaulting to Disconnected when the unit has no
     * device. With the TenantRemoteUnlock flag on, a Noke One is reported as Discovered once an
     * entry has been opened, whatever its real state. Each read builds new helpers and queries the
     * first device again.
     */
    val connectionState: ConnectionState
        get() {
            val featureSet = FeatureFlagHelper(context)
            if (featureSet.has(FeatureFlagHelper.Feature.TenantRemoteUnlock)) {
                val device = unit.getFirstDevice(context)
                // A Noke One counts as discovered once an entry has been opened
                if (device != null && device.isNokeOne && SharedPreferencesHelper(context).hasOpenedEntry) {
                    return ConnectionState.Discovered
                }
            }
            return unit.getFirstDevice(context)?.connectionState ?: ConnectionState.Disconnected
        }

    /**
     * Chosen from the unit's own iconType rather than from a device, so it also works for units
     * without devices. An unknown name makes getIdentifier return 0, getDrawable then throws, and
     * the catch returns null.
     */
    val icon: Drawable?
        get() {
            try {
                var iconName = "unit_icon"
                when (unit.unit.iconType) {
                    HardwareType.Door -> iconName = "manual_door_icon"
                    HardwareType.Fob, HardwareType.Manual, HardwareType.Unit, HardwareType.Demo -> iconName = "unit_icon"
                    HardwareType.Gate, HardwareType.ExitGate -> iconName = "gate_icon"
                    HardwareType.Alarm -> iconName = "alarm_icon"
                    HardwareType.Elevator -> iconName = "elevator_icon"
                    HardwareType.Repeater -> iconName = "repeater_icon"
                    HardwareType.Padlock -> iconName = "padlock_icon"
                    HardwareType.Slidingdoor -> iconName = "sliding_door_icon"
                }
                val resources = context.resources
                val resourceId = resources.getIdentifier(iconName, "drawable", context.packageName)
                return ContextCompat.getDrawable(context, resourceId)
            } catch (ex: Exception) {
                Log.e(TAG, "Exception", ex)
                return null
            }
        }

    /**
     * Gray when disconnected, green when unlocked, and the app's main color for every other state,
     * including Connecting and Discovered.
     */
    val fontColor: Int
        get() {
            return when (connectionState) {
                ConnectionState.Disconnected -> ContextCompat.getColor(context, R.color.mediumGray)
                ConnectionState.Unlocked -> ContextCompat.getColor(context, R.color.unlockedGreen)
                else -> getMainColor(context)
            }
        }

    /**
     * Unlike fontColor, this returns a color resource id rather than a resolved color, so the
     * caller must resolve it. Only Disconnected gets a different tint.
     */
    val favoriteViewImageTint: Int
        get() {
            return when (connectionState) {
                ConnectionState.Connecting, ConnectionState.Unlocked -> R.color.white
                ConnectionState.Disconnected -> R.color.lighterGray
                else -> R.color.white
            }
        }

    /**
     * Null whenever the view is not a favorite. Favorites get the active, inactive or unlocked
     * drawable according to the connection state.
     */
    val backgroundDrawable: Drawable?
        get() {
            return if (!isFavoriteView) null else {
                when (connectionState) {
                    ConnectionState.Connecting, ConnectionState.Discovered -> ContextCompat.getDrawable(context, R.drawable.favorite_view_active)
                    ConnectionState.Disconnected -> ContextCompat.getDrawable(context, R.drawable.favorite_view_inactive)
                    ConnectionState.Unlocked -> ContextCompat.getDrawable(context, R.drawable.favorite_view_unlocked)
                    else -> ContextCompat.getDrawable(context, R.drawable.favorite_view_active)
                }
            }
        }

    /**
     * Checks the grants in order and returns true at the first one that applies: client role, then
     * installer account with its permission, then ownership by the current user, then sharing.
     * Only after all of these does the rental state decide. A unit without devices returns false
     * before any check.
     */
    fun shouldShowUnlock(installerAccountEnabled: Boolean, isSharedWithCurrentUser: Boolean, permissions: List<PermissionHelper.Permission>, currentUserUUID: String): Boolean {
        if (unit.devices.isEmpty()) return false
        debugLog("SHOWUNLOCK", "START SHOULD SHOW UNLOCK: ${Date().time}")
        if (PermissionHelper(context).isClient) {
            debugLog("SHOWUNLOCK", "END SHOULD SHOW UNLOCK: ${Date()}")
            return true
        }
        if (installerAccountEnabled && (permissions.contains(PermissionHelper.Permission.InstallerAccount))) {
            debugLog("SHOWUNLOCK", "END SHOULD SHOW UNLOCK: ${Date()}")
            return true
        }
        if (unit.unit.userUUID == currentUserUUID) {
            debugLog("SHOWUNLOCK", "END SHOULD SHOW UNLOCK: ${Date()}")
            return true
        }
        if (isSharedWithCurrentUser) {
            debugLog("SHOWUNLOCK", "END SHOULD SHOW UNLOCK: ${Date()}")
            return true
        }
        // && binds tighter than ||, so this is true when the unit is not Rented, or when it is
        // shared with managers and the user holds OpenManagerShares. Example: a Rented unit with
        // shareWManagers true but without that permission gives false.
        val state = unit.unit.rentalState != RentalState.Rented ||
                unit.unit.shareWManagers && (permissions.contains(PermissionHelper.Permission.OpenManagerShares))
        debugLog("SHOWUNLOCK", "END SHOULD SHOW UNLOCK: ${Date().time}")
        return state && unit.devices.isNotEmpty()
    }

    /**
     * Uses the first device's hwType, or Unit when there is no device; Repeater shares the
     * storage-unit frame. Failures return null without logging.
     */
    val primaryImage: Drawable?
        get() {
            try {
                val imageName = when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                    HardwareType.Door -> "manual_frame"
                    HardwareType.Fob, HardwareType.Manual, HardwareType.Unit, HardwareType.Demo, HardwareType.Repeater -> "unit_frame"
                    HardwareType.Gate, HardwareType.ExitGate -> "gate_left"
                    HardwareType.Alarm -> "alarm_icon"
                    HardwareType.Elevator -> "elevator_frame"
                    HardwareType.Padlock -> "padlock_frame"
                    HardwareType.Slidingdoor -> "sliding_door_frame"
                }
                val resources = context.resources
                val resourceId = resources.getIdentifier(imageName, "drawable", context.packageName)
                return ContextCompat.getDrawable(context, resourceId)
            } catch (ex: Exception) {
                return null
            }
        }

    /**
     * Visible only for rentable units that have at least one device.
     */
    val locateButtonVisibility: Int
        get() = if (unit.devices.isNotEmpty() && unit.unit.accessType == AccessType.Rentable) View.VISIBLE else View.GONE


    /**
     * Second part of the same hardware picture as primaryImage. For gates it is gate_right, paired
     * with gate_left; for sliding doors it is the left leaf, and tertiaryImage supplies the right
     * one.
     */
    val secondaryImage: Drawable?
        get() {
            try {
                val imageName = when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                    HardwareType.Door -> "manual_door"
                    HardwareType.Fob, HardwareType.Manual, HardwareType.Unit, HardwareType.Demo, HardwareType.Repeater -> "unit_door"
                    HardwareType.Gate, HardwareType.ExitGate -> "gate_right"
                    HardwareType.Alarm -> "alarm_icon"
                    HardwareType.Elevator -> "elevator_door"
                    HardwareType.Padlock -> "padlock_shackle"
                    HardwareType.Slidingdoor -> "sliding_door_left"
                }
                val resources = context.resources
                val resourceId = resources.getIdentifier(imageName, "drawable", context.packageName)
                return ContextCompat.getDrawable(context, resourceId)
            } catch (ex: Exception) {
                Log.e(TAG, "Exception", ex)
                return null
            }
        }

    /**
     * Only sliding doors have a third image. Every other type, and any lookup failure, yields
     * null.
     */
    val tertiaryImage: Drawable?
        get() {
            var tertiaryImage: Drawable? = null
            try {
                when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                    HardwareType.Slidingdoor -> {
                        val resources = context.resources
                        val resourceId = resources.getIdentifier("sliding_door_right", "drawable", context.packageName)
                        tertiaryImage = ContextCompat.getDrawable(context, resourceId)
                    }
                    else -> tertiaryImage = null
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Exception", ex)
                tertiaryImage = null
            }
            return tertiaryImage
        }

    /**
     * Each animation getter returns -1 for hardware types that have no animation, so callers must
     * check the value before loading it as a resource. Only gates animate the primary image.
     */
    val primaryOpenAnim: Int
        get() {
            return when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                HardwareType.Gate, HardwareType.ExitGate -> R.anim.left_gate_open
                else -> -1
            }
        }

    /**
     * Elevators and doors share one animation. Fob, Manual, Demo, Repeater and Alarm get -1. A
     * unit with no device falls back to Unit and still gets the unit door animation.
     */
    val secondaryOpenAnim: Int
        get() {
            return when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                HardwareType.Gate, HardwareType.ExitGate -> R.anim.right_gate_open
                HardwareType.Elevator, HardwareType.Door -> R.anim.elevator_open
                HardwareType.Slidingdoor -> R.anim.left_door_open
                HardwareType.Padlock -> R.anim.padlock_open
                HardwareType.Unit -> R.anim.unit_door_open
                else -> -1
            }
        }

    /**
     * Gates and padlocks have open animations but return -1 here, as they have no close animation.
     */
    val secondaryCloseAnim: Int
        get() {
            return when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                HardwareType.Elevator, HardwareType.Door -> R.anim.elevator_close
                HardwareType.Slidingdoor -> R.anim.left_door_close
                HardwareType.Unit -> R.anim.unit_door_close
                else -> -1
            }
        }

    /**
     * Only sliding doors animate a third part: the right leaf, shown by tertiaryImage.
     */
    val tertiaryOpenAnim: Int
        get() {
            return when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                HardwareType.Slidingdoor -> R.anim.right_door_open
                else -> -1
            }
        }

    val tertiaryCloseAnim: Int
        get() {
            return when (unit.getFirstDevice(context)?.hwType ?: HardwareType.Unit) {
                HardwareType.Slidingdoor -> R.anim.right_door_close
                else -> -1
            }
        }

    /**
     * Empty when there is no device or the device lacks offline unlock. Otherwise it returns the
     * offline label, with the key's expiration text appended unless the expiration is the zero
     * date.
     */
    val offlineString: String
        get() {
            val device = unit.getFirstDevice(context) ?: return ""
            return if (device.hasOfflineUnlock()) {
                // The zero date means no expiration is shown
                if (device.offlineExpiration == "0001-01-01T00:00:00Z") {
                    context.getString(R.string.offline_access)
                } else {
                    context.getString(R.string.offline_access) + device.offlineKeyExpirationString(context)
                }
            } else ""
        }

    /**
     * TAG labels the error logs written by the image getters.
     */
    companion object {
        val TAG = "JsonLoader"
    }

}
