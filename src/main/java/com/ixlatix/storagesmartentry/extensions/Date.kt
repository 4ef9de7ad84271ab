package com.ixlatix.storagesmartentry.extensions

import android.text.format.DateUtils
import android.widget.DatePicker
import android.widget.TimePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Date.toDateTimeString(): String = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(this)

/** UTC, as the server sends and DateFormatHelper.date(…, true) reads. */
fun Date.toServerDateString(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(this)

private fun Date.calendar(): Calendar = Calendar.getInstance().apply { time = this@calendar }

/** 00:00 of this day, device time. */
fun Date.start(): Date = calendar().apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

fun Date.addingDays(days: Int): Date = calendar().apply { add(Calendar.DAY_OF_YEAR, days) }.time

fun addingMinutes(date: Date, minutes: Int): Date = date.calendar().apply { add(Calendar.MINUTE, minutes) }.time

/** This date's day with the hour and minute of time. */
fun Date.setTime(time: Date): Date {
    val clock = time.calendar()
    return calendar().apply {
        set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY))
        set(Calendar.MINUTE, clock.get(Calendar.MINUTE))
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time
}

fun DatePicker.getDate(): Date? = Calendar.getInstance().apply { set(year, month, dayOfMonth, 0, 0, 0) }.time

fun TimePicker.getTime(): Date? = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
}.time

/** Relative text such as "5 minutes ago". */
fun offsetFrom(now: Date, date: Date): String =
    DateUtils.getRelativeTimeSpanString(date.time, now.time, DateUtils.MINUTE_IN_MILLIS).toString()

/** The localized name of the Calendar day of week (Sunday = 1) in date's week. */
fun localizedDayString(date: Date, dayOfWeek: Int): String =
    SimpleDateFormat("EEEE", Locale.getDefault()).format(date.calendar().apply { set(Calendar.DAY_OF_WEEK, dayOfWeek) }.time)
