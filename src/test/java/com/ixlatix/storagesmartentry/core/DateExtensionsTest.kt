/*
 * Checks the date extensions and DateFormatHelper for server UTC strings, day arithmetic, start of
 * day, time-of-day replacement and the site's preferred date format.
 */
package com.ixlatix.storagesmartentry.core

import com.ixlatix.storagesmartentry.extensions.addingDays
import com.ixlatix.storagesmartentry.extensions.setTime
import com.ixlatix.storagesmartentry.extensions.start
import com.ixlatix.storagesmartentry.extensions.toServerDateString
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateExtensionsTest {
    /**
     * Parses in the JVM default zone at call time, so values built after setDefault are Denver
     * local times.
     */
    private fun local(text: String) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text)!!

    @Test
    fun serverStringsAreUtcAndDayArithmeticKeepsLocalTime() {
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide, which is why the finally block puts the old zone back even
        // if an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"))
        try {
            // On 9 March Denver is still on UTC−7, so 16:30 local is 23:30Z.
            assertEquals("2024-03-09T23:30:00Z", local("2024-03-09 16:30").toServerDateString())
            // across the daylight-saving change on 10 March
            assertEquals(local("2024-03-11 16:30"), local("2024-03-09 16:30").addingDays(2))
            // start() truncates to local midnight of the same day.
            assertEquals(local("2024-03-09 00:00"), local("2024-03-09 16:30").start())
            // Only the hour and minute of the argument are taken; its 2020 date is discarded.
            assertEquals(local("2024-03-09 07:05"), local("2024-03-09 16:30").setTime(local("2020-01-01 07:05")))
            assertEquals(local("2024-03-09 16:30"), DateFormatHelper().date(local("2024-03-09 16:30").toServerDateString(), true))
            // six-digit fractions are microseconds, and UTC like the rest
            assertEquals(Date(local("2024-03-09 16:30").time + 123), DateFormatHelper().date("2024-03-09T23:30:00.123456Z", true))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun sitePreferredDatesKeepTheCalendarYearAtNewYear() {
        val context = RuntimeEnvironment.getApplication()
        // In Java date patterns, YYYY is the week year and DD the day of the year. 30 December
        // 2024 falls in the first week of 2025, so the expected 12/30/2024 requires the site
        // format to be turned into month, day of month and calendar year.
        SharedPreferencesHelper(context).setSitePreferredDateFormat("MM/DD/YYYY")
        val date = local("2024-12-30 10:00")
        assertEquals("12/30/2024", DateFormatHelper().string(date, DateFormatHelper.DateType.DATE, context = context))
    }
}
