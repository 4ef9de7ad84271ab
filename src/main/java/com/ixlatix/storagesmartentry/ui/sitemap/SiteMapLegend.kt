/*
 * Holds the site map's status vocabulary: a display name for each status type, the legend entries
 * with their colours and labels, and which entries belong to each type. StatusChangedListener is
 * how a legend reports a newly chosen type back to its host.
 */
package com.ixlatix.storagesmartentry.ui.sitemap

import android.content.Context
import com.ixlatix.storagesmartentry.R

interface StatusChangedListener {
    fun statusChanged(type: SiteMapStatusType)
}

/**
 * The when covers every SiteMapStatusType, so adding a type fails to compile here until it gets a
 * label.
 */
fun displayValue(type: SiteMapStatusType, context: Context): String = context.getString(when (type) {
    SiteMapStatusType.RentalState -> R.string.rental_state
    SiteMapStatusType.LockStatus -> R.string.lock_status
    SiteMapStatusType.Battery -> R.string.battery_status
    SiteMapStatusType.SignalStrength -> R.string.signal_strength
    SiteMapStatusType.Temperature -> R.string.temperature
    SiteMapStatusType.SetupFlag -> R.string.setup_flag
})

/** One legend entry: the fill colour SEUnitandDevices.fillColor gives and what it means. */
enum class LegendItemType(val color: String, val title: Int) {
    // Several entries share a colour or a label resource; for example, BatteryGood and Good both
    // use R.string.legend_good. An entry is therefore told apart by its constant, not by color or
    // title.
    Rented("#2B70C6", R.string.rented), Gatelock("#EF7319", R.string.legend_gatelock), Repo("#F2CF52", R.string.legend_repo),
    Vacant("#5CC221", R.string.vacant), OtherRental("#821C9E", R.string.other),
    Unlocked("#5CC221", R.string.unlocked), Locked("#D11717", R.string.legend_locked), Failed("#F2CF52", R.string.legend_failed),
    UnknownState("#E3E3E3", R.string.unknown),
    BatteryGood("#5CC221", R.string.legend_good), BatteryBad("#D11717", R.string.legend_bad),
    Excellent("#00FF00", R.string.legend_excellent), Good("#5CC221", R.string.legend_good), Fair("#F2CF52", R.string.legend_fair),
    Weak("#EF7319", R.string.legend_weak), Poor("#D11717", R.string.legend_poor), NoSignal("#FFFFFF", R.string.legend_no_signal),
    Hot("#D11717", R.string.legend_hot), Warm("#EF7319", R.string.legend_warm), Mild("#F2CF52", R.string.legend_mild),
    Cool("#5CC221", R.string.legend_cool), Cold("#2B70C6", R.string.legend_cold), Freezing("#821C9E", R.string.legend_freezing),
    NeedsSync("#D11717", R.string.legend_needs_sync), Synced("#5CC221", R.string.legend_synced),
    NoDevice("#646566", R.string.legend_no_device);

    companion object {
        /**
         * Lists one type's entries in a fixed order. Every entry except NoDevice belongs to
         * exactly one type, and NoDevice ends each list other than RentalState. As in
         * displayValue, this when must be extended when a type is added.
         */
        fun items(type: SiteMapStatusType): List<LegendItemType> = when (type) {
            SiteMapStatusType.RentalState -> listOf(Rented, Gatelock, Repo, Vacant, OtherRental)
            SiteMapStatusType.LockStatus -> listOf(Unlocked, Locked, Failed, UnknownState, NoDevice)
            SiteMapStatusType.Battery -> listOf(BatteryGood, BatteryBad, NoDevice)
            SiteMapStatusType.SignalStrength -> listOf(Excellent, Good, Fair, Weak, Poor, NoSignal, NoDevice)
            SiteMapStatusType.Temperature -> listOf(Hot, Warm, Mild, Cool, Cold, Freezing, NoDevice)
            SiteMapStatusType.SetupFlag -> listOf(NeedsSync, Synced, NoDevice)
        }
    }
}
