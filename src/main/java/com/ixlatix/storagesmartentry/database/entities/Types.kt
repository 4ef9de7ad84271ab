/*
 * Enums for entity columns and device state, plus the localized text for an unlock method.
 * Renaming a constant changes the text written to and matched in the database.
 */
package com.ixlatix.storagesmartentry.database.entities

import android.content.Context
import com.ixlatix.storagesmartentry.R

// Enum columns are stored by constant name (Room's built-in enum columns); raw SQL compares these names.
enum class AccessType { Rentable, Site }

enum class RentalState { Rented, Vacant, Overlock, Gatelock, Repo }

enum class HardwareType {
    Door, Fob, Manual, Unit, Demo, Gate, ExitGate, Alarm, Elevator, Repeater, Padlock, Slidingdoor;

    companion object {
        /**
         * Matches the constant name ignoring case: "gate" gives Gate, while null or an unknown
         * text such as "Lock" gives Unit.
         */
        fun fromString(type: String?): HardwareType = values().firstOrNull { it.name.equals(type, true) } ?: Unit

        /**
         * Only the two multi-word types get a spaced label; the rest show their constant name.
         */
        fun userFacingValue(type: HardwareType): String = when (type) {
            ExitGate -> "Exit Gate"
            Slidingdoor -> "Sliding Door"
            else -> type.name
        }
    }
}

// Ordinals 0 and 1 match NokeDevice's connection state numbers.
enum class ConnectionState { Disconnected, Discovered, Connecting, Connected, Unlocked }

/**
 * The device DAO's openDevices treats Open, Unlocked and HoldOpen as open.
 */
enum class HardwareState { Open, Unlocked, HoldOpen, Locked, Failed }

enum class DeviceType { Lock, Fob }

enum class UnlockMethod { Manual, OneStep, None }

/**
 * Maps each method to a string resource, so the label follows the device locale.
 */
fun stringValue(method: UnlockMethod, context: Context): String = context.getString(
    when (method) {
        UnlockMethod.Manual -> R.string.manual
        UnlockMethod.OneStep -> R.string.one_step_unlock
        UnlockMethod.None -> R.string.default_unlock
    }
)

enum class ActivityType {
    LockUnlock, LockLocked, UserConfirm, UserPasswordUpdate, ShareCreate, UnitEdit, LockAlarm, ShareDelete,
    UserDelete, SitemanagerDelete, NoteCreate, NoteDelete, TemperatureOutOfBounds, HoldOpenStart, HoldOpenEnd,
    LockSensor, LockMotionStart, LockOverrideRequest, LockOverrideUse, Overlocked, Blacklisted, OutOfSchedule,
    InvalidCode, LockMotionStop, FailedUnlock, ManagerShareCreate, ManagerShareDelete, ShareUpdateManager,
    UnitAssign, SetUnitState, TransferAssign, Gatelocked, TransferUnassign, AuctionAssign, AuctionUnassign,
    AuctionExpired, Unknown, LockUnlockManual, LockLimited, SiteDataExport, ActivityDataExport, EmergencyButton,
    LockBatteryReplace, ForcedEntry
}
