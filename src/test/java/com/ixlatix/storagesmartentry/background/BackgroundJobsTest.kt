/*
 * Drives the app's background entry points the way the system would: Firebase pushes through
 * SmartEntryFirebaseMessagingService, geofence dwell broadcasts through GeofenceBroadcastReceiver,
 * and scheduled jobs through JobSchedulerService. Outcomes are read from the Robolectric
 * NotificationManager shadow, the JobScheduler's pending jobs, broadcast intents, preferences and
 * stub-server state. signIn, stored, waitUntil, app and stub are inherited from UnitsTest. Jobs
 * scheduled by the receiver are run by calling onStartJob directly with JobParameters built
 * through reflection, because the test needs a job id on them.
 */
package com.ixlatix.storagesmartentry.background

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import com.google.android.gms.location.Geofence
import com.google.firebase.messaging.RemoteMessage
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.helpers.JobSchedulerService
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.location.GeofenceBroadcastReceiver
import com.ixlatix.storagesmartentry.helpers.location.GeofenceHelper
import com.ixlatix.storagesmartentry.services.SmartEntryFirebaseMessagingService
import com.ixlatix.storagesmartentry.ui.units.HandleAccessRequestActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : UnitsTest() {
    /**
     * A getter, so every read returns the notifications currently posted, including removals since
     * the last read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

    /**
     * Each push creates a new service instance and hands it a RemoteMessage whose data map holds
     * exactly the given pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(SmartEntryFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender").apply { data.forEach { addData(it.first, it.second) } }.build())

    @Test
    fun rentalStatusPushRefreshesLocks() {
        signIn("tenant@example.com", "tenant123")
        // Assigns unit 102 to the tenant in the stored record, so the refresh the push triggers is
        // expected to bring that unit into the local database.
        stored("units", "unit-102").put("userUUID", "user-tenant")
        push("event" to "rental_status_changed")
        var units = emptyList<String>()
        // waitUntil re-runs the lambda: each pass starts a new fetch, whose callback overwrites
        // units, and checks the latest list. The condition becomes true once a fetch finishes
        // after the refresh has stored unit 102.
        waitUntil { DatabaseHelper(app).fetchAllUnits { units = it.map { u -> u.unit.uuid } }; "unit-102" in units }
    }

    @Test
    fun motionPushAsksForMoreTimeAndYesKeepsTheDelay() {
        signIn("tenant@example.com", "tenant123")
        push("event" to "more_time_motion_delay", "mac" to "AA:BB:CC:00:01:01")
        waitUntil { notifications.isNotEmpty() }
        // single() fails if the push produced more or fewer than one notification; lock
        // AA:BB:CC:00:01:01 belongs to unit 101, which the text must name.
        val shown = notifications.single()
        assertEquals(app.getString(R.string.need_more_time), shadowOf(shown).contentTitle)
        assertEquals(app.getString(R.string.more_time_unit_notif, "101"), shadowOf(shown).contentText)

        // Fires the notification's first action, the yes answer, as the system would on a tap.
        shown.actions[0].actionIntent.send()
        // Waits until the lock record carries motionDelay and the prompt has been removed; both
        // must happen before the value is checked.
        waitUntil { stored("locks", "lock-101").has("motionDelay") && notifications.isEmpty() }
        assertTrue(stored("locks", "lock-101").getBoolean("motionDelay"))
    }

    @Test
    fun accessRequestPushOpensTheRequest() {
        // The gcm.n.* keys make this a notification message rather than a data-only one. Its click
        // action has to route to HandleAccessRequestActivity with the unit UUID as an extra; the
        // notification is read immediately with no wait.
        push("gcm.n.e" to "1", "gcm.n.title" to "Access request", "gcm.n.body" to "Mia asks to open 101",
            "gcm.n.click_action" to "manager_request_access", "unitUUID" to "unit-101")
        val shown = notifications.single()
        assertEquals("Access request", shadowOf(shown).contentTitle)
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(HandleAccessRequestActivity::class.java.name, opens.component?.className)
        assertEquals("unit-101", opens.getStringExtra("unitUUID"))

        // A request for another unit opens that unit, not the first one.
        push("gcm.n.e" to "1", "gcm.n.title" to "Access request", "gcm.n.body" to "Mia asks to open 103",
            "gcm.n.click_action" to "manager_request_access", "unitUUID" to "unit-103")
        // After the second push there is still exactly one notification, and its intent must carry
        // unit-103 rather than reuse the first request's extras.
        assertEquals("unit-103", shadowOf(notifications.single().contentIntent).savedIntent.getStringExtra("unitUUID"))
    }

    @Test
    fun newTokenRegistersThePhone() {
        signIn("tenant@example.com", "tenant123")
        Robolectric.buildService(SmartEntryFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        // Waits until the stub server has recorded exactly one registered device, then checks that
        // it pairs the new token with this phone's deviceUUID.
        waitUntil { stub.server.state.optJSONArray("registeredDevices")?.length() == 1 }
        val device = stub.server.state.getJSONArray("registeredDevices").getJSONObject(0)
        assertEquals("token-1", device.getString("token"))
        assertEquals(SharedPreferencesHelper(app).deviceUUID, device.getString("deviceUUID"))
    }

    @Test
    fun dwellingOnSiteRemindsToCompleteTheChecklist() {
        signIn("installer@example.com", "installer123")
        // Starts monitoring around the same point that dwell() then reports a dwell for.
        GeofenceHelper(app).startMonitoringSite(-104.99, 39.74)
        dwell()
        // The dwell is expected to schedule job 110 on JobSchedulerService.
        waitUntil { jobs.allPendingJobs.any { it.id == 110 } }
        assertEquals(JobSchedulerService::class.java.name, jobs.getPendingJob(110)!!.service.className)

        // Runs job 110 by hand. It must set the checklist flag, broadcast a badge update for the
        // "more" fragment, post the checklist notification, and leave job 110 no longer pending.
        Robolectric.buildService(JobSchedulerService::class.java).create().get().onStartJob(jobParameters(110))
        assertTrue(SharedPreferencesHelper(app).installChecklistNeeded)
        assertEquals("more", shadowOf(app).broadcastIntents.last { it.action == "ShowBadgeIntentFilter" }.getStringExtra("onFragment"))
        assertTrue(notifications.any { shadowOf(it).contentTitle == app.getString(R.string.complete_install_checklist) })
        assertTrue(jobs.allPendingJobs.none { it.id == 110 })
    }

    private fun dwell() {
        // Builds a DWELL geofence with request id GeoFenceID, then marshals it into Parcel bytes
        // and recycles the Parcel. The broadcast carries the transition type and a list of those
        // bytes under the extras that the geofence event parsing reads, so the receiver sees what
        // a real Play services dwell event would deliver.
        val fence = Geofence.Builder().setRequestId("GeoFenceID").setCircularRegion(39.74, -104.99, 100f)
            .setExpirationDuration(60_000).setLoiteringDelay(30_000).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL).build()
        val bytes = Parcel.obtain().run { (fence as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
        app.sendBroadcast(Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_DWELL)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes)))
    }

    @Test
    fun dwellingWithBluetoothOffSaysSoAndWarnsBeforeClosing() {
        // The site's clock reads about 8 am, hours before it closes.
        val offset = (32 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24
        stored("sites", "site-1").put("timeZone", "GMT%+03d:00".format(if (offset > 14) offset - 24 else offset))
        signIn("tenant@example.com", "tenant123")
        dwell()
        // From 8 am the dwell must leave exactly jobs 1 and 2 pending, the two closing warnings.
        // It must also post one notification that says Bluetooth is off and opens the Bluetooth
        // settings.
        waitUntil { jobs.allPendingJobs.map { it.id }.sorted() == listOf(1, 2) }
        assertEquals(app.getString(R.string.bluetooth_disabled), shadowOf(notifications.single()).contentTitle)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(notifications.single().contentIntent).savedIntent.action)
        val service = Robolectric.buildService(JobSchedulerService::class.java).create().get()
        // Job 2 posts the one-hour closing warning and job 1 the ten-minute one; both run on the
        // same service instance.
        service.onStartJob(jobParameters(2))
        assertTrue(notifications.any { shadowOf(it).contentText == app.getString(R.string.site_closes_in_an_hour) })
        service.onStartJob(jobParameters(1))
        assertTrue(notifications.any { shadowOf(it).contentText == app.getString(R.string.site_closes_in_ten_minutes) })
    }

    private fun jobParameters(id: Int): JobParameters {
        // Picks the constructor with the most parameters and fills primitive int slots with 0,
        // primitive boolean slots with false and everything else with null. It then sets the
        // private jobId field, the only value onStartJob is expected to read here. Boxed Integer
        // and Boolean parameters get null, because only the primitive classes are matched.
        val c = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        val args = c.parameterTypes.map<Class<*>, Any?> { if (it == Int::class.java) 0 else if (it == Boolean::class.java) false else null }
        return (c.newInstance(*args.toTypedArray()) as JobParameters).also { ReflectionHelpers.setField(it, "jobId", id) }
    }
}
