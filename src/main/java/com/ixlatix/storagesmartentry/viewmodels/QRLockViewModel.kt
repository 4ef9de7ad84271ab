/*
 * Maps a lock's server type key to a localised label and back, using one shared table.
 * displayString turns an unknown or null key into an empty label.
 */
package com.ixlatix.storagesmartentry.viewmodels

import android.content.Context
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.QRLock

/** Device-type labels of a queued lock; the server keys are those SelectItemActivity sends. */
class QRLockViewModel(private val lock: QRLock, private val context: Context) {

    val deviceType: String
        get() = displayString(lock.type, context)

    companion object {
        private val types = mapOf(
            "unit" to R.string.unit, "gate" to R.string.gate, "door" to R.string.door, "slidingdoor" to R.string.sliding_door,
            "elevator" to R.string.elevator, "padlock" to R.string.padlock, "alarm" to R.string.alarm,
            "repeater" to R.string.repeater, "sample" to R.string.sample, "demo" to R.string.demo,
            "temperature" to R.string.temperature, "exitgate" to R.string.exitgate
        )

        fun displayString(serverType: String?, context: Context): String = types[serverType]?.let { context.getString(it) } ?: ""

        fun serverString(label: String, context: Context): String =
            types.entries.firstOrNull { context.getString(it.value) == label }?.key ?: ""
    }
}
