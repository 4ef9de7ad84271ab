/*
 * Parses server timestamp strings into Date values and formats Date values for display, using the
 * site's preferred date format from SharedPreferencesHelper and the 12- or 24-hour settings. The
 * date method first tries a seconds-only pattern, then retries with the fraction trimmed, using a
 * millisecond pattern only in UTC mode. The string method picks a pattern by DateType and, when
 * asked to use time zones, can switch to the selected site's zone and append the zone name. Each
 * call builds new SimpleDateFormat instances, so no formatter state is shared between calls.
 */
package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import android.util.Log
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateFormatHelper {

    private val serverDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    private val altServerDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private val timeFormat = "h:mm a"
    internal val siteTimeFormat = "h:mm a z"

    private val twentyFourHourTimeFormat = "HH:mm"
    private val twentyFourHourDateAndTimeFormat = "MM.dd.yy HH:mm"


    enum class DateFormatType {
        InsideUSA,
        OutsideUSA,
        Default,
    }

    enum class DateType {
        DATE,
        TIME,
        DATE_AND_TIME,
    }

    companion object {
        val TAG: String = "JsonLoader"
    }

    /**
     * Reads the preference twice, once only for the log; "MM/DD/YYYY" maps to InsideUSA,
     * "DD-MM-YYYY" to OutsideUSA, and any other value falls through to Default.
     */
    private fun dateFormatType(context: Context): DateFormatType {
        Log.d("DATEFORMAT", SharedPreferencesHelper(context
        ).getSitePreferredDateFormat().toString())
        return when (SharedPreferencesHelper(context
        ).getSitePreferredDateFormat()) {
            "MM/DD/YYYY" -> {
                DateFormatType.InsideUSA
            }
            "DD-MM-YYYY" -> {
                DateFormatType.OutsideUSA
            }
            else -> {
                DateFormatType.Default
            }
        }
    }

    /**
     * Returns null for null or empty input and when both attempts fail to parse. With useTimeZone
     * false the formatter keeps the device default zone.
     */
    fun date(fromString: String?, useTimeZone: Boolean = false): Date? {
        fromString?.let {
            if (fromString == "") {
                return null
            }
            // The quoted 'Z' only matches a literal character, so the zone applied comes from
            // dateFormat.timeZone and not from the string.
            val dateFormat = SimpleDateFormat(serverDateFormat)
            if (useTimeZone) {
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            }
            try {
                return dateFormat.parse(fromString)
            } catch (ex: ParseException) { }

            // In UTC mode, retry with the fractional-seconds format. SimpleDateFormat reads every
            // fraction digit as milliseconds, so digits past the third (microseconds) are dropped.
            val altDateFormat: SimpleDateFormat = if (useTimeZone) {
                SimpleDateFormat(altServerDateFormat).apply { timeZone = TimeZone.getTimeZone("UTC") }
            } else {
                // Outside UTC mode the retry reuses this same seconds-only formatter on the
                // trimmed string.
                dateFormat
            }
            try {
                // The regex keeps the dot and the first three digits, so ".123456Z" becomes
                // ".123Z"; a string with three or fewer digits is left unchanged.
                return altDateFormat.parse(fromString.replace(Regex("""(\.\d{3})\d+"""), "$1"))
            } catch (ex: ParseException) {
                Log.e(TAG, "Exception", ex)
            }
        }
        return null
    }

    /**
     * DATE uses only the site date pattern. DATE_AND_TIME uses the 24-hour pattern only when the
     * flavor asks for it. TIME also honours the device's 24-hour setting.
     */
    fun string(fromDate: Date, dateType: DateType, useTimeZone: Boolean = false, context: Context): String {
        var dateFormat = when (dateType) {
            DateType.DATE -> SimpleDateFormat(dateFormat(context), Locale.getDefault())
            DateType.DATE_AND_TIME ->
                if (FlavorDefines.uses24HourTime) {
                    SimpleDateFormat(twentyFourHourDateAndTimeFormat, Locale.getDefault())
                } else {
                    SimpleDateFormat(dateAndTimeFormat(context), Locale.getDefault())
                }
            DateType.TIME -> {
                if (FlavorDefines.uses24HourTime || android.text.format.DateFormat.is24HourFormat(context)) {
                    SimpleDateFormat(twentyFourHourTimeFormat, Locale.getDefault())
                } else {
                    SimpleDateFormat(timeFormat, Locale.getDefault())
                }
            }
        }

        // The device zone is applied first; the site-time callback may then replace the whole
        // formatter, and the result shows the site zone only if that callback has run before
        // format is called.
        if (useTimeZone) {
            dateFormat.timeZone = TimeZone.getDefault()

            if (SharedPreferencesHelper(context
                ).getUseSiteTime()) {
                // The site-time pattern ends in "h:mm a z", so output shows the site's zone name;
                // for DATE with the Default format the pattern becomes "MMM d, yyyy h:mm a z".
                // DATE_AND_TIME drops its own time first, so the time is shown once.
                SiteHelper.selectedSite(context) { selectedSite ->
                    dateFormat = if (dateType != DateType.TIME) {
                        // Example: "MM/dd/yyyy h:mm a" is trimmed to "MM/dd/yyyy", and "MM.dd.yy
                        // HH:mm" to "MM.dd.yy"; both then gain the 12-hour " h:mm a z", even under
                        // a 24-hour flavor.
                        val datePattern = dateFormat.toPattern().removeSuffix(" $timeFormat").removeSuffix(" $twentyFourHourTimeFormat")
                        val pattern = "$datePattern $siteTimeFormat"
                        SimpleDateFormat(pattern, Locale.getDefault())
                    } else {
                        SimpleDateFormat(siteTimeFormat, Locale.getDefault())
                    }

                    // ZoneId.of throws for a zone string it cannot resolve.
                    val zoneId = ZoneId.of(selectedSite.timeZone)
                    dateFormat.timeZone = TimeZone.getTimeZone(zoneId)
                }
            }
        }
        return dateFormat.format(fromDate)
    }

    private fun dateFormat(context: Context): String {
        return when (dateFormatType(context)) {
            DateFormatType.Default -> "MMM d, yyyy"
            DateFormatType.InsideUSA -> "MM/dd/yyyy"
            DateFormatType.OutsideUSA -> "dd-MM-yyyy"
        }
    }

    /**
     * For example, InsideUSA gives "MM/dd/yyyy h:mm a".
     */
    private fun dateAndTimeFormat(context: Context): String {
        return dateFormat(context) + " " + timeFormat

    }

}
