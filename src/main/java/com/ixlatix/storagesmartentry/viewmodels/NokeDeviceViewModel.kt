/*
 * Supplies display values for a lock found in a scan. These are its name or MAC, a text colour
 * that is greyed when the lock is already added, and its RSSI as text and as a coloured icon.
 */
package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R

/** A lock found by scanning, with its signal strength. */
class NokeDeviceViewModel(private val noke: NokeDevice, private val context: Context) {

    /**
     * Falls back to the MAC when the lock reports no name.
     */
    val name: String
        get() = noke.name ?: noke.mac

    val detail: String
        get() = noke.mac

    /** Locks already added to the site are greyed. */
    val textColor: Int
        get() = ContextCompat.getColor(context, if (noke.isAdded) R.color.mediumGray else R.color.darkGray)

    fun rssiDrawable(): Drawable? =
        ContextCompat.getDrawable(context, R.drawable.signal_strength_icon)?.mutate()?.apply { setTint(signalStrengthColor()) }

    fun rssiString(): String = "${noke.rssi} dBm"

    fun signalStrengthColor(): Int = ContextCompat.getColor(
        context, when {
            // Signal bands: -70 dBm or stronger is green, -71 to -85 is yellow, and anything
            // weaker is red. For example, -80 is yellow.
            noke.rssi >= -70 -> R.color.unlockedGreen
            noke.rssi >= -85 -> R.color.warningYellow
            else -> R.color.nokeRed
        }
    )
}
