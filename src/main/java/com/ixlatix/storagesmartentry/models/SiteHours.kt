/*
 * Holds one day's opening hours as strings and formats them for display. minutesOfDay turns a time
 * into minutes after midnight, and format turns those back into 12- or 24-hour text.
 */
package com.ixlatix.storagesmartentry.models

import android.content.Context
import android.text.format.DateFormat
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import java.util.Locale

/** One day's opening hours; times are "HH:mm" (or "HH:mm:ss"), site time. */
class SiteHours(val dayOfWeek: String, val openTime: String, val closeTime: String) {

    /** e.g. "8:00 AM - 6:00 PM", or "08:00 - 18:00" on 24-hour devices. */
    fun getTimeRangeString(context: Context): String {
        // The flavour setting forces 24-hour text even on 12-hour devices.
        val twentyFour = FlavorDefines.uses24HourTime || DateFormat.is24HourFormat(context)
        return "${format(openTime, twentyFour)} - ${format(closeTime, twentyFour)}"
    }

    private fun format(time: String, twentyFour: Boolean): String {
        // A time that does not parse is shown unchanged.
        val minutes = minutesOfDay(time) ?: return time
        val (hour, minute) = minutes / 60 to minutes % 60
        // (hour + 11) % 12 + 1 maps 0 to 12 and 13 to 1, e.g. 18:30 gives "6:30 PM" and 00:05
        // gives "12:05 AM".
        return if (twentyFour) String.format(Locale.US, "%02d:%02d", hour, minute)
        else String.format(Locale.US, "%d:%02d %s", (hour + 11) % 12 + 1, minute, if (hour < 12) "AM" else "PM")
    }

    companion object {
        /** Minutes after midnight of "HH:mm[:ss]", or null. */
        fun minutesOfDay(time: String): Int? {
            val parts = time.split(":")
            // Seconds are ignored, and values are not range-checked: "25:70" gives 1570.
            val hour = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
            val minute = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
            return hour * 60 + minute
        }
    }
}
