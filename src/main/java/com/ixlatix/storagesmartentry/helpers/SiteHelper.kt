package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import android.telephony.PhoneNumberUtils
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.models.SiteHours
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** The signed-in site (prefs siteUUID), read from the database once and kept. */
object SiteHelper {
    private var site: SESite? = null

    /**
     * Calls back at once with the kept site; reads it from the database (completion on the
     * database thread) when none is kept, the signed-in site changed, or refresh is true. No
     * callback when the site is not stored.
     */
    fun selectedSite(context: Context, refresh: Boolean = false, completion: (SESite) -> Unit) {
        val siteUUID = SharedPreferencesHelper(context).siteUUID
        site?.takeIf { !refresh && it.uuid == siteUUID }?.let { return completion(it) }
        DatabaseHelper(context).fetchSite(siteUUID) { stored ->
            stored?.let {
                site = it
                completion(it)
            }
        }
    }

    fun siteCount(context: Context, completion: (Int) -> Unit) {
        DatabaseHelper(context).fetchSiteCount { completion(it ?: 0) }
    }

    /** Minutes from now until today's closing time in the site's zone (negative once closed; 0 without a kept site). */
    fun minutesTilClose(context: Context): Long {
        val site = site ?: return 0
        val now = Calendar.getInstance(TimeZone.getTimeZone(site.timeZone))
        val today = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US)
        val closeTime = site.siteHours.firstOrNull { it.dayOfWeek.equals(today, true) }?.closeTime ?: site.closeTime
        val close = SiteHours.minutesOfDay(closeTime) ?: return 0
        return (close - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE)).toLong()
    }

    /** The site's phone number without a scheme, or null. */
    @get:JvmName("number")
    val number: String?
        get() = site?.phone?.ifEmpty { null }

    fun getNumber(): String? = number

    fun formattedNumber(): String? = number?.let { PhoneNumberUtils.formatNumber(it, Locale.getDefault().country) ?: it }

    fun allowManagerShares(): Boolean = site?.allowManagerShares == true

    fun clearSite() {
        site = null
    }
}
