/*
 * Runs scheduled jobs and turns them into user-facing notifications. The system calls onStartJob
 * with a job id, and that id alone picks the work: a site-closing warning for ten minutes or an
 * hour, or the install checklist reminder. The checklist reminder also sets a preference flag,
 * broadcasts a badge update and cancels its own job. Every branch finishes synchronously before
 * onStartJob returns, which is why it reports no outstanding work. sendEnableMotionNotification
 * can be called from elsewhere in the module with any Context, and builds yes and no broadcast
 * actions for a motion prompt tied to one device.
 */
package com.ixlatix.storagesmartentry.helpers

import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.helpers.location.createEnableMotionNotification
import com.ixlatix.storagesmartentry.helpers.location.sendInstallChecklistNotification
import com.ixlatix.storagesmartentry.helpers.location.sendNotification
import com.ixlatix.storagesmartentry.ui.MainActivity

class JobSchedulerService : JobService() {
    companion object {
        val TAG: String = JobSchedulerService::class.java.simpleName
        const val UNLOCK_ACTION = "unlockAction"
        const val EXTRA_NOTIFICATION_ID = "extraNotificationId"
        /**
         * These ids must match the ids used when the jobs are scheduled, because onStartJob
         * compares the incoming job id against them.
         */
        const val INSTALL_CHECKLIST_JOB_ID : Int = 110
        const val HOUR_WARNING_JOB_ID : Int = 2
        const val TEN_MINUTE_WARNING_JOB_ID : Int = 1
        const val UNLOCK_JOB_ID : Int = 1
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // A null params falls back to 0, which matches none of the ids below, so the job ends
        // without doing anything.
        val jobId = params?.jobId ?: 0

        if (jobId == TEN_MINUTE_WARNING_JOB_ID) tenMinuteWarningNotification()
        if (jobId == HOUR_WARNING_JOB_ID) hourWarningNotification()
        if (jobId == INSTALL_CHECKLIST_JOB_ID) handleInstallChecklistJob()

        // Returning false tells the JobScheduler the work is already done, so no later jobFinished
        // call is needed.
        return false
    }

    private fun tenMinuteWarningNotification() {
        sendNotification(this, resources.getString(R.string.site_closing), resources.getString(R.string.site_closes_in_ten_minutes))
    }

    private fun hourWarningNotification() {
        sendNotification(this, resources.getString(R.string.site_closing), resources.getString(R.string.site_closes_in_an_hour))
    }

    private fun sendUnlockNotification(noke : NokeDevice) {
        val intent = Intent(this, SmartEntryBroadcastReceiver::class.java).apply {
            action = UNLOCK_ACTION
            putExtra(EXTRA_NOTIFICATION_ID, 0)
        }

        var immutableFlag = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            immutableFlag = PendingIntent.FLAG_IMMUTABLE
        }

        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(this, 0, intent,
            immutableFlag)
    }

    /**
     * Both pending intents target the receiver and carry the device's hashCode and its mac. The
     * same hashCode also serves as the request code and as the notification id passed to
     * createEnableMotionNotification, so all three agree for a given device.
     */
    internal fun sendEnableMotionNotification(noke : PersistedNokeDevice, context : Context) {
        val intent = Intent(context, SmartEntryBroadcastReceiver::class.java).apply {
            action = "motionYesAction"
            putExtra(EXTRA_NOTIFICATION_ID, noke.hashCode())
            putExtra("extraMacAddress", noke.mac)
        }

        var immutableFlag = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            immutableFlag = PendingIntent.FLAG_IMMUTABLE
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of any existing matching PendingIntent. On API
        // 23 and above, FLAG_IMMUTABLE is added so receivers of the intent cannot alter those
        // extras.
        val yesPendingIntent = PendingIntent.getBroadcast(
                context, noke.hashCode(), intent,
                immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT)

        val noIntent = Intent(context, SmartEntryBroadcastReceiver::class.java).apply {
            action = "motionNoAction"
            putExtra(EXTRA_NOTIFICATION_ID, noke.hashCode())
            putExtra("extraMacAddress", noke.mac)
        }

        // This uses the same request code as the yes intent, but the action differs. Intent
        // matching therefore treats them as two distinct PendingIntents, and neither overwrites
        // the other.
        val noPendingIntent = PendingIntent.getBroadcast(
                context, noke.hashCode(), noIntent,
                immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT)

        createEnableMotionNotification(noke.hashCode(), context.getString(R.string.more_time_unit_notif, noke.name), context, yesPendingIntent, noPendingIntent)
    }

    /**
     * The preference is set first, then the badge broadcast and the notification go out. Last, the
     * job id is cancelled so the job does not run again under the same id.
     */
    private fun handleInstallChecklistJob() {

        val badgeCountIntent = Intent()
        badgeCountIntent.putExtra("onFragment", "more")
        badgeCountIntent.putExtra("show", true)
        // This intent carries only an action. Any receiver registered for that action gets the
        // extras onFragment=more and show=true.
        badgeCountIntent.action = "ShowBadgeIntentFilter"

        applicationContext.apply {
            SharedPreferencesHelper(this).installChecklistNeeded = true
            sendBroadcast(badgeCountIntent)

            // Tapping this notification opens MainActivity through the pending intent built by
            // installChecklistPendingIntent.
            sendInstallChecklistNotification(this, this@JobSchedulerService.getString(R.string.complete_install_checklist), this@JobSchedulerService.getString(R.string.complete_install_checklist_message), installChecklistPendingIntent())

            val jobScheduler : JobScheduler = (getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler)
            jobScheduler.cancel(INSTALL_CHECKLIST_JOB_ID)
        }

    }

    /**
     * The fixed request code 500 means repeated calls reuse one PendingIntent, and
     * FLAG_UPDATE_CURRENT keeps it in step with the latest intent.
     */
    private fun installChecklistPendingIntent(): PendingIntent {
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            action = "ShowInstallChecklistIntentFilter"
        }

        var immutableFlag = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            immutableFlag = PendingIntent.FLAG_IMMUTABLE
        }

        return PendingIntent.getActivity(
                applicationContext, 500, intent,
                immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Returning false asks the system not to reschedule the job when it is stopped early.
     */
    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        return false
    }
}
