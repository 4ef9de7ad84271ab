/*
 * Turns one ActivityLog entry into what a list row shows: a title name, an action phrase, a detail
 * line, an icon drawable, a background color resource and a formatted date and time. Every
 * property is a getter, so each read goes back to the log and the Context's resources and nothing
 * is cached. detail is built from action, deviceName and subDetail, and subDetail in turn reads
 * deviceUsed. nameTitle falls back to name, and both turn blank names into localized placeholders.
 * The companion maps raw event strings to ActivityType and returns Unknown when nothing matches;
 * the other properties then show unknown_activity text, unit_icon and nokeBlue for it.
 */
package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.database.entities.ActivityType
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper

/**
 * Both the log and the context are held privately for the object's lifetime, and every string and
 * drawable comes from this context.
 */
class ActivityLogViewModel(private val log: ActivityLog, private val context: Context) {
    /**
     * Picks which name heads the row. Device events show deviceName, unit and manager-share events
     * show unitName, and failed-access, note and override events show byUserName. Every other type
     * goes through name.
     */
    val nameTitle: String get() {
        return when (this.log.activityType) {
            ActivityType.LockLocked,
            ActivityType.LockUnlockManual,
            ActivityType.LockMotionStart,
            ActivityType.LockMotionStop,
            ActivityType.LockAlarm,
            ActivityType.TemperatureOutOfBounds -> this.deviceName
            ActivityType.UnitEdit,
            ActivityType.ManagerShareDelete,
            ActivityType.ManagerShareCreate,
            ActivityType.ShareUpdateManager -> this.unitName
            ActivityType.Blacklisted,
            ActivityType.OutOfSchedule,
            ActivityType.Overlocked,
            ActivityType.InvalidCode,
            ActivityType.Gatelocked,
            ActivityType.NoteDelete,
            ActivityType.NoteCreate,
            ActivityType.LockOverrideRequest,
            ActivityType.LockOverrideUse -> {
                // The check only strips spaces, so a byUserName of "  " becomes unknown_user text,
                // while any other value is returned unchanged, spaces included.
                when (this.log.byUserName.replace(" ", "")) {
                    "" -> this.context.getString(R.string.unknown_user)
                    else -> {
                        this.log.byUserName
                    }
                }
            }
            else -> {
                // Types that reach this branch, such as ShareCreate or LockUnlock, take whichever
                // user name the name getter picks, and an empty result becomes new_user text.
                when (this.name.replace(" ", "")) {
                    "" -> this.context.getString(R.string.new_user)
                    else -> {
                        this.name
                    }
                }
            }
        }
    }
    /**
     * For these four types the actor's name (byUserName) is used. Every other type uses the
     * affected user's name (forUserName).
     */
    val name: String get() {
        return when (this.log.activityType) {
            ActivityType.ShareCreate,
            ActivityType.ShareDelete,
            ActivityType.UserDelete,
            ActivityType.LockUnlock ->
                this.log.byUserName
            else ->
                this.log.forUserName
        }
    }
    /**
     * Whether this is empty decides which wording branch detail takes.
     */
    val deviceName: String get() { return this.log.deviceName }
    val unitName: String get() { return this.log.unitName }
    /**
     * The drawable is found by its resource name as a string, so renaming a drawable does not
     * cause a compile error; the lookup simply fails here and the icon becomes null.
     */
    val icon: Drawable? get() {
        return try {
            var iconName =
                    when (this.log.activityType) {
                        // Any type not listed falls through to "unit_icon".
                        ActivityType.LockLocked, ActivityType.LockBatteryReplace -> "padlock_icon"
                        ActivityType.LockMotionStart -> "act_motion"
                        ActivityType.LockAlarm -> "act_alarm"
                        ActivityType.ShareCreate -> "act_add_user"
                        ActivityType.LockUnlock, ActivityType.HoldOpenStart, ActivityType.HoldOpenEnd,
                        ActivityType.LockOverrideRequest, ActivityType.LockOverrideUse, ActivityType.Overlocked,
                        ActivityType.Blacklisted, ActivityType.OutOfSchedule, ActivityType.InvalidCode,
                        ActivityType.Gatelocked, ActivityType.LockUnlockManual, ActivityType.LockLimited,
                        ActivityType.EmergencyButton, ActivityType.ForcedEntry -> "act_unlocked"
                        ActivityType.ShareDelete, ActivityType.UserDelete, ActivityType.SitemanagerDelete -> "act_remove_user"
                        ActivityType.UserConfirm, ActivityType.UserPasswordUpdate -> "act_user"
                        ActivityType.SiteDataExport, ActivityType.ActivityDataExport -> "ic_baseline_cloud_download_24"
                        else -> "unit_icon"
                    }
            // The overrides below run after the type lookup, and later ones win. A support
            // entry that is also a note, manager-share-delete or auction type ends up with that
            // type's icon, not support_icon.
            if (this.log.isSupport) {
                iconName = "support_icon"
            }
            if (this.log.activityType == ActivityType.NoteCreate) {
                iconName = "note_added"
            }
            if (this.log.activityType == ActivityType.NoteDelete) {
                iconName = "note_removed"
            }
            if (this.log.activityType == ActivityType.ManagerShareDelete) {
                iconName = "act_remove_user"
            }
            if (this.log.activityType == ActivityType.AuctionExpired ||
                this.log.activityType == ActivityType.AuctionUnassign ||
                this.log.activityType == ActivityType.AuctionAssign) {
                iconName = "auction_icon"
            }
            // getIdentifier returns 0 when no drawable with that name exists in this package.
            val identifier =
                this.context.resources.getIdentifier(
                    iconName,
                    "drawable",
                    this.context.packageName
                )
            // With an id of 0 the drawable lookup throws, and the catch below turns that into
            // null.
            ContextCompat.getDrawable(this.context, identifier)
        } catch (e: Exception) {
            // Any failure during the lookup is logged under TAG and yields null, so callers have
            // to handle a row with no icon.
            Log.e(TAG, "Exception", e)
            null
        }
    }
    /**
     * Returns a color resource id, not a resolved color, so the caller still has to resolve it.
     * The support check comes first and beats every type: a support LockUnlock entry gets
     * warningYellow here even though icon gives it support_icon.
     */
    @get:ColorRes
    val iconBackgroundColor: Int get() {
        if (this.log.isSupport) {
            return R.color.warningYellow
        }
        return when (this.log.activityType) {
            ActivityType.LockLocked,
            ActivityType.Blacklisted,
            ActivityType.OutOfSchedule,
            ActivityType.Overlocked,
            ActivityType.InvalidCode,
            ActivityType.Gatelocked,
            ActivityType.TemperatureOutOfBounds,
            ActivityType.ShareDelete,
            ActivityType.UserDelete,
            ActivityType.FailedUnlock,
            ActivityType.ForcedEntry,
            ActivityType.EmergencyButton,
            ActivityType.HoldOpenEnd,
            ActivityType.SitemanagerDelete  -> R.color.nokeRed
            // Motion, sensor, alarm and manual unlocks share the orange warning color. Types in no
            // list, Unknown included, get nokeBlue.
            ActivityType.LockUnlockManual,
            ActivityType.LockMotionStart,
            ActivityType.LockMotionStop,
            ActivityType.LockSensor,
            ActivityType.LockAlarm -> R.color.warningOrange
            ActivityType.LockUnlock,
            ActivityType.LockLimited,
            ActivityType.HoldOpenStart -> R.color.unlockedGreen
            ActivityType.NoteDelete,
            ActivityType.NoteCreate,
            ActivityType.LockOverrideRequest,
            ActivityType.LockOverrideUse,
            ActivityType.SiteDataExport,
            ActivityType.ActivityDataExport,
            ActivityType.AuctionExpired,
            ActivityType.AuctionAssign,
            ActivityType.AuctionUnassign  -> R.color.warningYellow
            else -> R.color.nokeBlue
        }
    }
    /**
     * Returns the localized verb phrase for the entry's type. Types without a branch, such as
     * LockSensor, log their type and return a fixed literal instead of localized text.
     */
    val action: String get() {
        return when (this.log.activityType) {
            ActivityType.LockLocked -> this.context.getString(R.string.was_locked)
            ActivityType.LockUnlockManual -> this.context.getString(R.string.unlocked_manually)
            ActivityType.LockMotionStart -> this.context.getString(R.string.motion_detected)
            ActivityType.LockMotionStop -> this.context.getString(R.string.motion_no_longer_detected)
            ActivityType.LockAlarm -> this.context.getString(R.string.alarm_triggered)
            ActivityType.TemperatureOutOfBounds -> this.context.getString(R.string.temperature_outside_of_threshold)
            // The editor's name is appended after the localized phrase with a single space.
            ActivityType.UnitEdit -> this.context.getString(R.string.was_edited_by) + " " + this.log.byUserName
            // getString with a format argument puts unitName into the manager_declined_access
            // format string.
            ActivityType.ManagerShareDelete -> this.context.getString(R.string.manager_declined_access, this.unitName)
            ActivityType.ManagerShareCreate,
            ActivityType.ShareUpdateManager -> this.context.getString(R.string.shared_with_facility)
            ActivityType.Blacklisted,
            ActivityType.OutOfSchedule,
            ActivityType.Overlocked,
            ActivityType.InvalidCode,
            ActivityType.Gatelocked,
            ActivityType.FailedUnlock -> this.context.getString(R.string.failed_to_unlock)
            // NoteDelete comes from the raw string "note.resolved", which is why it is shown as a
            // completed task.
            ActivityType.NoteDelete -> this.context.getString(R.string.completed_a_task)
            ActivityType.NoteCreate -> this.context.getString(R.string.created_a_task)
            ActivityType.LockOverrideRequest -> this.context.getString(R.string.requested_unlock_override)
            ActivityType.LockOverrideUse -> this.context.getString(R.string.override_unlocked)
            ActivityType.LockUnlock,
            ActivityType.LockLimited -> this.context.getString(R.string.act_unlock)
            ActivityType.ShareCreate -> this.context.getString(R.string.was_shared_access)
            ActivityType.ShareDelete -> this.context.getString(R.string.had_access_revoked)
            ActivityType.UserDelete,
            ActivityType.SitemanagerDelete -> this.context.getString(R.string.deleted_user)
            ActivityType.HoldOpenStart -> this.context.getString(R.string.hold_open_started)
            ActivityType.ForcedEntry -> this.context.getString(R.string.forced_entry)
            ActivityType.EmergencyButton -> this.context.getString(R.string.emergency_button)
            ActivityType.HoldOpenEnd -> this.context.getString(R.string.hold_open_ended)
            ActivityType.UserConfirm -> this.context.getString(R.string.confirm_account)
            ActivityType.UserPasswordUpdate -> this.context.getString(R.string.set_new_password)
            ActivityType.ActivityDataExport -> this.context.getString(R.string.requested_facility_activity_export)
            ActivityType.SiteDataExport -> this.context.getString(R.string.requested_facility_data_export)
            ActivityType.AuctionAssign -> this.context.getString(R.string.auction_assign)
            ActivityType.AuctionUnassign -> this.context.getString(R.string.auction_unassign)
            ActivityType.AuctionExpired -> this.context.getString(R.string.auction_expired)
            ActivityType.LockBatteryReplace -> this.context.getString(R.string.replaced_battery)
            ActivityType.UnitAssign -> this.context.getString(R.string.was_assigned_unit)
            // Unknown is what the companion's activityType returns for any string it does not
            // recognise.
            ActivityType.Unknown -> this.context.getString(R.string.unknown_activity)
            ActivityType.SetUnitState -> this.context.getString(R.string.set_unit_state)
            ActivityType.TransferAssign -> this.context.getString(R.string.transfer_assign)
            ActivityType.TransferUnassign -> this.context.getString(R.string.transfer_unassign)
            else -> {
               // Both the notice and the unmatched type name are logged before the literal is
               // returned.
               debugLog(TAG, "Unaccounted for activity")
               debugLog(TAG, this.log.activityType.toString())
                "D:<"
            }
        }
    }
    /**
     * Uses the same space-only blank test as nameTitle: a forUserName of "" or "   " becomes
     * new_user text, and anything else is returned as is.
     */
    val forUsername: String get() {
        return when (this.log.forUserName.replace(" ", "")) {
            "" -> this.context.getString(R.string.new_user)
            else -> {
                this.log.forUserName
            }
        }
    }
    val detail: String get() {
        // A non-empty deviceName selects the device wording, by activity type. An empty one
        // selects the unit and user wording below.
        return if (this.deviceName != "") {
            when (this.log.activityType) {
                // Only the action text is shown for these types; the device name is left out.
                ActivityType.LockLocked, ActivityType.LockAlarm, ActivityType.TemperatureOutOfBounds,
                ActivityType.HoldOpenEnd, ActivityType.LockMotionStop -> { this.action }
                // For these two types the device name comes before the action text, the reverse of
                // the default order below.
                ActivityType.LockOverrideRequest, ActivityType.ForcedEntry -> { this.deviceName + " " + this.action }
                // Every type here is also matched in subDetail, which supplies the failure
                // reason. The access-code line is appended only when accessCode is non-empty,
                // giving "<action> <device> - <reason>\n<code_used>: <code>".
                ActivityType.Overlocked, ActivityType.Blacklisted, ActivityType.OutOfSchedule,
                ActivityType.InvalidCode, ActivityType.Gatelocked -> {
                    if (this.log.accessCode == "") {
                        this.action + " " + this.deviceName + " - " + this.subDetail
                    } else {
                        this.action + " " + this.deviceName + " - " + this.subDetail + "\n" + this.context.getString(R.string.code_used) + ": " + this.log.accessCode
                    }

                }
                else -> { this.action + " " + this.deviceName }
            }
        } else {
            // For the else branch, subDetail is empty for most types, so the text ends in a
            // trailing space.
            when (this.log.activityType) {
                // Builds "<shared_access_to> <unit> <with> <user>", where the user name may
                // already be the new_user placeholder from forUsername.
                ActivityType.ShareCreate -> {
                    this.context.getString(R.string.shared_access_to) + " " + this.unitName + " " + this.context.getString(
                        R.string.with
                    ) + " " + this.forUsername
                }
                ActivityType.ShareDelete -> { this.context.getString(R.string.revoked_access_from) + " " + this.forUsername }
                else -> { this.action + " " + this.subDetail }
            }
        }
    }
    /**
     * Kept in step with detail, which appends it. LockUnlock yields a leading space, "with" and
     * deviceUsed; a few types yield a reason string; all others yield "".
     */
    private val subDetail: String get() {
        return when (this.log.activityType) {
            // detail joins action and subDetail with a space, so this leading space produces a
            // double space, e.g. "<act_unlock>  <with> <phone>". This branch only matters when
            // deviceName is empty; with a device name, detail never reads subDetail for
            // LockUnlock.
            ActivityType.LockUnlock -> {
                " " + this.context.getString(R.string.with) + " " + this.deviceUsed
            }
            // The five reason strings match the five failure types that detail's device branch
            // handles. A plain FailedUnlock gets no reason and falls to "".
            ActivityType.Blacklisted -> {
                this.context.getString(R.string.blacklisted)
            }
            ActivityType.OutOfSchedule -> {
                this.context.getString(R.string.out_of_schedule)
            }
            ActivityType.Overlocked -> {
                this.context.getString(R.string.overlocked)
            }
            ActivityType.InvalidCode -> {
                this.context.getString(R.string.invalid_code)
            }
            ActivityType.Gatelocked -> {
                this.context.getString(R.string.gatelocked)
            }
            else -> {
                ""
            }
        }
    }
    /**
     * Within this class it is read only through subDetail's LockUnlock branch, so the
     * LockUnlockManual value is not used by anything shown here.
     */
    val deviceUsed: String get() {
        return when (this.log.activityType) {
            ActivityType.LockUnlockManual -> {
                this.context.getString(R.string.manually)
            }
            ActivityType.LockUnlock -> {
                this.context.getString(R.string.phone)
            }
            else -> { "" }
        }
    }
    /**
     * Parses createdAt with DateFormatHelper and formats it as a date. If date() returns null, the
     * let block is skipped and toString() on the null result gives the text "null".
     */
    val dateStamp: String get() {
        return DateFormatHelper().date(this.log.createdAt, true)?.let {
            DateFormatHelper().string(it, DateFormatHelper.DateType.DATE, true, this.context)
        }.toString()
    }
    /**
     * Same parse as dateStamp, formatted as a time, with the same "null" text when parsing returns
     * null.
     */
    val timeStamp: String get() {
        return DateFormatHelper().date(this.log.createdAt, true)?.let {
            DateFormatHelper().string(it, DateFormatHelper.DateType.TIME, true, this.context)
        }.toString()
    }

    companion object {
        /**
         * The simple class name, used as the log tag by icon, action and activityType.
         */
        val TAG: String = ActivityLogViewModel::class.java.simpleName
        /**
         * Matches the raw string by exact, case-sensitive equality, so the order of branches does
         * not matter: "lock.failed_unlock" only matches itself, and
         * "lock.failed_unlock.blacklisted" goes to Blacklisted. Several strings collapse into one
         * type. Every "unlock.accessed_" string and "lock.unlock" become LockUnlock, "user.update"
         * becomes UserConfirm, and both "user.assign" and "unit.assign" become UnitAssign.
         */
        fun activityType(fromString: String): ActivityType {
            return when (fromString) {
                "unlock.accessed_online_phone_bt" -> ActivityType.LockUnlock
                "unlock.accessed_online_phone" -> ActivityType.LockUnlock
                "unlock.accessed_offline_phone" -> ActivityType.LockUnlock
                "unlock.unlocked_mechanical_override" -> ActivityType.LockUnlockManual
                "unlock.accessed_offline_access_code" -> ActivityType.LockUnlock
                "unlock.accessed_offline_fob" -> ActivityType.LockUnlock
                "unlock.accessed_online_phone_mesh" -> ActivityType.LockUnlock
                "lock.unlock" -> ActivityType.LockUnlock
                "lock.locked" -> ActivityType.LockLocked
                "lock.motionstart" -> ActivityType.LockMotionStart
                "lock.motionstop" -> ActivityType.LockMotionStop
                "lock.alarm" -> ActivityType.LockAlarm
                "lock.battery.replace" -> ActivityType.LockBatteryReplace
                "lock.temperature_out_of_bounds" -> ActivityType.TemperatureOutOfBounds
                "lock.hold.enable" -> ActivityType.HoldOpenStart
                "lock.hold.cancel" -> ActivityType.HoldOpenEnd
                "lock.forced_entry" -> ActivityType.ForcedEntry
                "lock.emergency_button" -> ActivityType.EmergencyButton
                "lock.failed_unlock.invalid_accesscode" -> ActivityType.InvalidCode
                "lock.failed_unlock.blacklisted" -> ActivityType.Blacklisted
                "lock.failed_unlock" -> ActivityType.FailedUnlock
                "lock.failed_unlock.out_of_schedule" -> ActivityType.OutOfSchedule
                "lock.failed_unlock.overlocked" -> ActivityType.Overlocked
                "lock.failed_unlock.gatelocked" -> ActivityType.Gatelocked
                "lock.override.request" -> ActivityType.LockOverrideRequest
                "lock.override.use" -> ActivityType.LockOverrideUse
                "note.resolved" -> ActivityType.NoteDelete
                "note.create" -> ActivityType.NoteCreate
                "lock.limited" -> ActivityType.LockLimited
                "site.manager.delete" -> ActivityType.SitemanagerDelete
                "share.create.manager" -> ActivityType.ManagerShareCreate
                "share.delete.manager" -> ActivityType.ManagerShareDelete
                "share.create" -> ActivityType.ShareCreate
                "share.delete" -> ActivityType.ShareDelete
                "user.delete" -> ActivityType.UserDelete
                "user.confirm" -> ActivityType.UserConfirm
                "user.update" -> ActivityType.UserConfirm
                "user.assign" -> ActivityType.UnitAssign
                "unit.edit" -> ActivityType.UnitEdit
                "unit.assign" -> ActivityType.UnitAssign
                "site.unit.setstate" -> ActivityType.SetUnitState
                "share.update.manager" -> ActivityType.ShareUpdateManager
                "user.password.update" -> ActivityType.UserPasswordUpdate
                "activity.search.export" -> ActivityType.ActivityDataExport
                "activity.sitedata.export" -> ActivityType.SiteDataExport
                "auction.assign" -> ActivityType.AuctionAssign
                "auction.unassign" -> ActivityType.AuctionUnassign
                "auction.expired" -> ActivityType.AuctionExpired
                "transfer.assign" -> ActivityType.TransferAssign
                "transfer.unassign" -> ActivityType.TransferUnassign

                else -> {
                    // The unmatched raw string is logged so new server event names can be spotted.
                    // Unknown then shows unknown_activity text, unit_icon and nokeBlue.
                    debugLog(TAG, "UNKNOWN ACTIVITY TYPE: $fromString")
                    ActivityType.Unknown
                }
            }
        }
    }
}
