/*
 * Handles geofence broadcasts. Each incoming intent is turned into a GeofencingEvent, errors are
 * logged and dropped, and the transition type picks the action. A dwell schedules the install
 * checklist job after a delay, asks GeofenceHelper to schedule closing-time warnings for the
 * selected site, and calls bluetoothDisabledNotification when the adapter is off. An exit cancels
 * the checklist job, and an enter is only logged. Both job methods do nothing unless the user
 * holds the ViewUnitInstallChecklist permission, and they use JobSchedulerService's checklist job
 * ID, so scheduling is skipped while a job with that ID is pending.
 */
package com.ixlatix.storagesmartentry.helpers.location

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.Environment
import com.ixlatix.storagesmartentry.helpers.JobSchedulerService
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper

class GeofenceBroadcastReceiver : BroadcastReceiver() {
   companion object {
      val TAG = GeofenceBroadcastReceiver::class.java.simpleName
      /**
       * Two hours in milliseconds: 60 * 60 * 1000 * 2 = 7,200,000, computed as Int and then
       * widened to Long for setMinimumLatency.
       */
      const val twoHours = (60 * 60 * 1000 * 2).toLong()
   }

   override fun onReceive(context: Context?, intent: Intent) {
      // fromIntent can return null for an intent with no geofencing data, and such broadcasts are
      // ignored.
      val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
      if (geofencingEvent.hasError()) {
         Log.e(TAG, GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode))
         return
      }

      when (geofencingEvent.geofenceTransition) {
         Geofence.GEOFENCE_TRANSITION_ENTER -> {
            debugLog("INSTALLCHECKLIST", "DID ENTER")
         }
         Geofence.GEOFENCE_TRANSITION_DWELL -> {
            debugLog("INSTALLCHECKLIST", "DID DWELL")
            scheduleChecklistNotification(context)
            // On site: warn before the site closes, and say so when Bluetooth is off.
            if (context != null) {
               SiteHelper.selectedSite(context) {
                  // minutesTilClose is read again for each check. With 90 minutes left both
                  // warnings are scheduled, with 30 only the ten-minute one, and with 5 neither,
                  // so the delays those methods compute stay positive.
                  if (SiteHelper.minutesTilClose(context) > 60) GeofenceHelper(context).scheduleHourWarning()
                  if (SiteHelper.minutesTilClose(context) > 10) GeofenceHelper(context).scheduleTenMinuteWarning()
               }
               if (context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == false) bluetoothDisabledNotification(context)
            }
         }
         Geofence.GEOFENCE_TRANSITION_EXIT -> {
            debugLog("INSTALLCHECKLIST", "DID EXIT")
            // Leaving the site before the delay passes keeps the pending checklist job from
            // running.
            cancelInstallChecklistJob(context)
         }
         else -> {
            debugLog("INSTALLCHECKLIST", "invalid transition type")
         }
      }
   }

   fun cancelInstallChecklistJob(context: Context?) {
      context?.let {
         if (PermissionHelper(it).has(PermissionHelper.Permission.ViewUnitInstallChecklist)) {
            jobScheduler(it).cancel(JobSchedulerService.INSTALL_CHECKLIST_JOB_ID)
         }
      }
   }

   fun scheduleChecklistNotification(context: Context?) {

      context?.let {

         if (PermissionHelper(it).has(PermissionHelper.Permission.ViewUnitInstallChecklist)) {

            val mJobScheduler = jobScheduler(it)

            // Pending jobs are filtered by ID, so repeated dwell events keep the first job and its
            // original deadline instead of restarting the delay.
            val jobs = mJobScheduler.allPendingJobs.filter { it.id == JobSchedulerService.INSTALL_CHECKLIST_JOB_ID }
            if (jobs.isEmpty()) {

               val prefs = SharedPreferencesHelper(it)

               // 2 hour delay, unless a non-production environment has the 5 minute timer enabled
               val delay = if (prefs.environment == Environment.Main || !prefs.fiveMinuteChecklistTimer) twoHours else 300_000L

               // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), and the check below
               // turns these into the two log lines.
               val resultCode = mJobScheduler.schedule(
                  JobInfo.Builder(JobSchedulerService.INSTALL_CHECKLIST_JOB_ID, ComponentName(it.packageName, "com.ixlatix.storagesmartentry.helpers.JobSchedulerService"))
                     .setMinimumLatency(delay)
                     .build()
               )

               if (resultCode <= 0) {
                  debugLog("INSTALLCHECKLIST", "FAILED TO SCHEDULE CHECKLIST NOTIFICATION")
               }
               else {
                  // For the two-hour delay this gives 7,200,000 / 60 / 1000 = 120 minutes, and for
                  // the short timer it gives 5.
                  val minutes = delay / 60 / 1000
                  debugLog("INSTALLCHECKLIST", "SCHEDULED CHECKLIST NOTIFICATION WITH DELAY: $minutes minutes")
               }
            }
            else {
               debugLog("INSTALLCHECKLIST", "JOB ALREADY SCHEDULED")
            }
         }
      }
   }

   private fun jobScheduler(context: Context): JobScheduler {
      return context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
   }
}
