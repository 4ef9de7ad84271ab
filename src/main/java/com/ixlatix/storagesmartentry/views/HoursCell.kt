/*
 * Shows one weekday's opening hours in a list cell: a localized, capitalized day name and the time
 * range supplied by SiteHours. An item that is not SiteHours leaves both views unchanged. The day
 * name is first turned into a Calendar day number, then passed with the current date to a shared
 * extension that returns the localized name.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.models.SiteHours

import java.util.Calendar
import java.util.Date

class HoursCell : LinearLayout, RecyclerViewCell<Any> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    lateinit var titleView: TextView
    lateinit var hoursView: TextView

    override fun onFinishInflate(){
        super.onFinishInflate()
        titleView = findViewById(R.id.title_view)
        hoursView = findViewById(R.id.time_view)
    }

    override fun showData(item: Any) {
        if(item is SiteHours){

            // For example, "monday" maps to Calendar.MONDAY (2), is localized, and then gets its
            // first character title-cased.
            titleView.text = localizedDayString(item.dayOfWeek).replaceFirstChar(Char::titlecase)
            hoursView.text = item.getTimeRangeString(context)
        }
    }

    private fun localizedDayString(dayOfWeekName: String): String {
        // The current Date() is the reference date handed to the extension along with the day
        // number.
        return com.ixlatix.storagesmartentry.extensions.localizedDayString(
            Date(),
            dayOfWeek(dayOfWeekName)
        )
    }

    // Maps a day name to its Calendar day-of-week number (Sunday = 1)
    private fun dayOfWeek(dayString: String): Int{
        // Lowercasing makes the match case-insensitive, so "Monday" and "MONDAY" both give 2. Any
        // other string gives 0, which lies outside Calendar's range of 1 to 7.
        return when(dayString.lowercase()){
            "monday" -> Calendar.MONDAY
            "tuesday" -> Calendar.TUESDAY
            "wednesday" -> Calendar.WEDNESDAY
            "thursday" -> Calendar.THURSDAY
            "friday" -> Calendar.FRIDAY
            "saturday" -> Calendar.SATURDAY
            "sunday" -> Calendar.SUNDAY
            else -> 0
        }
    }
}
