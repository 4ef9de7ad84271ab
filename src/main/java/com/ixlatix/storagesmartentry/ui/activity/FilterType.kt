/*
 * Each activity log filter type carries a label resource and resolves to the list of server event
 * keys it covers, taken from ActivityQuery. Selected types travel between screens as a
 * serializable list.
 */
package com.ixlatix.storagesmartentry.ui.activity

import android.content.Context
import androidx.annotation.StringRes
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.ActivityQuery

/** An activity type the log can be filtered by: its label and the server event keys it covers. */
enum class FilterType(@StringRes private val title: Int) {
    Unlock(R.string.filter_unlock),
    Lock(R.string.filter_lock),
    InvalidAccessCode(R.string.filter_invalid_access_code),
    FailedUnlock(R.string.filter_failed_unlock),
    UnitUpdates(R.string.filter_unit_updates),
    Temperature(R.string.filter_temperature),
    Alarm(R.string.filter_alarm),
    Shares(R.string.filter_shares),
    Account(R.string.filter_account),
    Auction(R.string.filter_auction),
    DataExport(R.string.filter_data_export),
    Motion(R.string.filter_motion),
    Notes(R.string.filter_notes);

    fun displayValue(context: Context): String = context.getString(title)

    /**
     * The when covers every constant, so adding a type needs a new branch and matching keys in
     * ActivityQuery.
     */
    fun subtypes(): List<String> = when (this) {
        Unlock -> ActivityQuery.unlockSubtypes()
        Lock -> ActivityQuery.lockSubtypes()
        InvalidAccessCode -> ActivityQuery.invalidAccessCodeSubtypes()
        FailedUnlock -> ActivityQuery.failedUnlockSubtypes()
        UnitUpdates -> ActivityQuery.unitUpdateSubtypes()
        Temperature -> ActivityQuery.temperatureSubtypes()
        Alarm -> ActivityQuery.alarmSubtypes()
        Shares -> ActivityQuery.shareSubtypes()
        Account -> ActivityQuery.accountSubtypes()
        Auction -> ActivityQuery.auctionSubtypes()
        DataExport -> ActivityQuery.dataExportSubtypes()
        Motion -> ActivityQuery.motionSubtypes()
        Notes -> ActivityQuery.noteSubtypes()
    }
}
