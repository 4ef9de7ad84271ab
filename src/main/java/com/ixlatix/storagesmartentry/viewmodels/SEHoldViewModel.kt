package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.SEHold

/** The hold button of a unit row: no hold, a hold open now, or one scheduled to start. */
class SEHoldViewModel(private val context: Context, private val hold: SEHold?) {

    /** A colour resource id. */
    val backgroundColor: Int
        get() = when {
            hold == null -> R.color.nokeBlue
            hold.isInFuture -> R.color.warningYellow
            else -> R.color.unlockedGreen
        }

    val title: String
        get() = context.getString(
            when {
                hold == null -> R.string.hold_open
                hold.isInFuture -> R.string.hold_scheduled
                else -> R.string.hold_active
            }
        )
}
