/*
 * Wraps the Play services geofencing and fused location clients to watch one site, and schedules
 * closing-time warnings through JobScheduler. startMonitoringSite first removes the geofences
 * registered through the shared PendingIntent, then requests location updates and builds a fence
 * whose expiry follows the site's minutes until close before registering it. Building that fence
 * also checks the last known location and reports to the API when the phone is within 500 m. Fence
 * transitions are delivered to GeofenceBroadcastReceiver, which calls back into the warning
 * schedulers here. The location callback lives in the companion, so every instance shares it.
 */
package com.ixlatix.storagesmartentry.helpers.location

import android.Manifest
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.SiteHelper

class GeofenceHelper(val context: Context) {

   /**
    * Every fence built by createGeofence has this same request ID, so adding another one replaces
    * the earlier fence with that ID.
    */
   private val geoFenceID = "GeoFenceID"
   /**
    * Radius in metres, used when the caller passes no observeRadius.
    */
   private val defaultRadius = 100f
   var geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)

   /**
    * Built lazily and reused, so add and remove calls use the same PendingIntent. Request code 0
    * with FLAG_UPDATE_CURRENT makes separate instances resolve to one intent. From API 31 a
    * mutability flag is required, and it is mutable so Play services can attach the event data.
    */
   private val geofencePendingIntent: PendingIntent by lazy {
      val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
      } else {
         PendingIntent.FLAG_UPDATE_CURRENT
      }
      PendingIntent.getBroadcast(context, 0, intent, flags)
   }

   /**
    * Registers a 1000 m fence with a one-second loitering delay that never expires, whatever
    * observeRadius is passed. Its request ID differs from the site fence, so it does not replace
    * that fence.
    */
   fun createTestGeofence(longitude: Double, latitude: Double, observeRadius: Double?) {
      val geofence = Geofence.Builder()
         .setRequestId("supyohaha")
         .setCircularRegion(latitude, longitude, 1000f)
         .setLoiteringDelay(1000)
         .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
         .setExpirationDuration(Geofence.NEVER_EXPIRE)
         .build()

      geofencingClient.addGeofences(buildGeofencingRequest(geofence), geofencePendingIntent).run {
         addOnSuccessListener {
            debugLog(TAG, "CREATED GEOFENCE")
         }
         addOnFailureListener {
            debugLog(TAG, "FAILED TO CREATE GEOFENCE: ${it.localizedMessage}")
         }
      }
   }

   private fun buildGeofencingRequest(geofence: Geofence): GeofencingRequest {
      return GeofencingRequest.Builder()
         .addGeofences(listOf(geofence))
         .build()
      }

   fun startMonitoringSite(longitude: Double, latitude: Double, observeRadius: Double? = null) {
      // Clears earlier fences from the shared PendingIntent first, so each call leaves one site
      // fence registered.
      stopMonitoringAllRegions()

      // Asks for a fix every 60 s, accepts updates as often as every 5 s, and uses high accuracy.
      val mLocationRequest = LocationRequest.create().apply {
         interval = 1000 * 60
         fastestInterval = 1000 * 5
         priority = LocationRequest.PRIORITY_HIGH_ACCURACY
      }

      // Must be called on a thread with a Looper, or myLooper() is null and this throws. Without
      // location permission it throws too, so it is only asked for with the permission. The one
      // shared callback makes each request replace the previous one instead of adding to it.
      if (ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      ) {
         LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(mLocationRequest,
            locationCallback, Looper.myLooper()!!)
      }

      try {
         debugLog(TAG, "CREATING GEOFENCE")

         // A null observeRadius falls back to 100 m, and a given value is narrowed from Double to
         // Float.
         val radius = observeRadius?.toFloat() ?: defaultRadius

         debugLog(TAG, "RADIUS: $radius")

         // Geofence object
         var geofence: Geofence = createGeofence(longitude, latitude, radius) ?: return

         // GeofenceRequest
         var geofencingRequest = getGeofencingRequest(geofence)

         // addGeofences needs fine location permission. Without it, only a log line is written and
         // no fence is added.
         if (ContextCompat.checkSelfPermission(context,
               Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
         ) {
            geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
               .run {
                  addOnSuccessListener {
                     debugLog(TAG, "Successfully added geofence")
                  }
                  addOnFailureListener {
                     debugLog(TAG, "Failed to add geofence")
                  }
               }
         } else {
            debugLog(TAG, "Location Permission Not Granted")
         }
      } catch (e: Exception) {
         Log.e(TAG, "Exception", e)
      }
   }

   // Function to get Geofencing Request
   private fun getGeofencingRequest(geofence: Geofence): GeofencingRequest {
      // INITIAL_TRIGGER_DWELL makes a device that is already inside for the loitering delay get a
      // dwell event after registration, so being on site at the start still reaches the receiver's
      // dwell path.
      val builder = GeofencingRequest.Builder()
      builder
         .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
         .addGeofence(geofence)
      return builder.build()
   }

   /**
    * Expiry is minutesTilClose converted to milliseconds, so 90 minutes gives 90 * 60 * 1000 =
    * 5,400,000 ms. The 30 s loitering delay sets when dwell fires. Any exception from the builder
    * is logged and turns into null, which makes startMonitoringSite return without adding a fence.
    */
   fun createGeofence(longitude: Double, latitude: Double, radius: Float): Geofence? {
      val minutes = SiteHelper.minutesTilClose(context)
         try {
            return Geofence.Builder()
               .setRequestId(geoFenceID)
               .setCircularRegion(latitude, longitude, radius)
               .setLoiteringDelay(1000 * 30)
               .setExpirationDuration(minutes * 60 * 1000)
               .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
               .build().also {
                  // Runs only after build succeeds, so the on-site check is skipped when the fence
                  // cannot be built.
                  checkIfInsideFence(latitude, longitude)
               }
         } catch (e: Exception) {
            debugLog(TAG, e.toString())
         }
         return null
   }

   // Uses the phone's last known location to report being on site when within 500m of the given point
   fun checkIfInsideFence(latitude: Double, longitude: Double) {
      debugLog(TAG, "CHECK IF INSIDE FENCE")

      val targetLocation = Location("")
      targetLocation.setLatitude(latitude)
      targetLocation.setLongitude(longitude)

      if (ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
      ) {
         val client = LocationServices.getFusedLocationProviderClient(context)
         // The last location can be null when there is no recent fix. That case is only logged,
         // and no on-site report is made.
         client.getLastLocation().addOnSuccessListener { location ->

            if (location != null) {

               // distanceTo gives metres. 500 m is wider than the default 100 m fence radius, so
               // the on-site report can fire before the fence counts as entered.
               if (location.distanceTo(targetLocation) < 500) {
                  debugLog("INSTALLCHECKLIST", "IN FENCE")
                  // We are on-site
                  debugLog(TAG, "CURRENTLY ON SITE!")
                  val apiClient = ApiClient(context)
                  apiClient.onSite(true)
               }
               else {
                  debugLog(TAG, "You're not on site")
               }
            } else {
               debugLog(TAG, "LOCATION IS NULL")
            }
         }
      }
   }

   // scheduleTenMinuteWarning()
   // scheduleHourWarning
   // functions used to warn user of sites near closing
   fun scheduleTenMinuteWarning() {
      // Delay in minutes until ten minutes before close. With 45 minutes left it is 35, giving a
      // latency of 35 * 60 * 1000 = 2,100,000 ms. The receiver only calls this when more than 10
      // minutes remain.
      val delay = SiteHelper.minutesTilClose(context) - 10

      debugLog(TAG, delay.toString())

      val mJobScheduler: JobScheduler =
         context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      // A fixed job ID means scheduling again replaces the pending warning instead of adding a
      // second one.
      mJobScheduler.schedule(JobInfo.Builder(TEN_MINUTE_WARNING_JOB_ID,
         ComponentName(context.packageName,
            "com.ixlatix.storagesmartentry.helpers.JobSchedulerService"))
         .setMinimumLatency(delay * 60 * 1000)
         .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
         .build())
   }

   fun scheduleHourWarning() {
      // Same as the ten-minute warning but with 60, so 90 minutes left gives a 30-minute delay.
      val delay = SiteHelper.minutesTilClose(context) - 60

      debugLog(TAG, delay.toString())

      val mJobScheduler: JobScheduler =
         context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      mJobScheduler.schedule(JobInfo.Builder(HOUR_WARNING_JOB_ID,
         ComponentName(context.packageName,
            "com.ixlatix.storagesmartentry.helpers.JobSchedulerService"))
         .setMinimumLatency(delay * 60 * 1000)
         .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
         .build())
   }

   fun removeAllJobs() {
      val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      // cancelAll removes every job of this app, including the checklist job scheduled by
      // GeofenceBroadcastReceiver.
      jobScheduler.cancelAll()
   }

   fun stopMonitoringAllRegions() {
      // Removes every geofence registered with this PendingIntent, whatever its request ID.
      geofencingClient.removeGeofences(geofencePendingIntent)
         .run {
            addOnSuccessListener {
               debugLog(TAG, "Successfully removed geofence")
            }
            addOnFailureListener {
               debugLog(TAG, "Failed to remove geofence")
            }
         }
   }

   companion object {
      val TAG = GeofenceHelper::class.java.simpleName
      /**
       * Held in the companion so every GeofenceHelper passes the same callback object to the fused
       * provider, which ties location requests to their callback.
       */
      private val locationCallback = LocationUpdatesCallback()
      /**
       * Both warning jobs target the same service component as the checklist job. If either ID
       * matched INSTALL_CHECKLIST_JOB_ID, scheduling a warning would replace the checklist job.
       */
      val TEN_MINUTE_WARNING_JOB_ID = 1
      val HOUR_WARNING_JOB_ID = 2
   }

   class LocationUpdatesCallback : LocationCallback()
}
