/*
 * Handles Firebase Cloud Messaging pushes and registration tokens for the app. Each incoming
 * message is logged, then its data map is checked for an "event" key. That key either reloads the
 * user's locks through ApiClient or, for a motion delay event, looks up a device by MAC in
 * DatabaseHelper and passes it to JobSchedulerService. If the message also carries a notification
 * payload, displayNotification posts a system notification and getPendingIntent picks its tap
 * target from the click action. New tokens are sent to the server through ApiClient.
 */
package com.ixlatix.storagesmartentry.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.JobSchedulerService
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import com.ixlatix.storagesmartentry.ui.units.HandleAccessRequestActivity

class SmartEntryFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        debugLog(TAG, "From: ${remoteMessage.from}")

        remoteMessage.data.isEmpty()
        debugLog(TAG, "Message data payload: " + remoteMessage.data)

        debugLog(TAG, "click action: ${remoteMessage.notification?.clickAction}")

        if (remoteMessage.data.containsKey("unitUUID")) {
        }

        if (remoteMessage.data.containsKey("event")) {
            // Both "rental_status_changed" and "pms_sync_finished" lead to the same reload of the
            // current user's locks.
            if(remoteMessage.data["event"] == "rental_status_changed" || remoteMessage.data["event"] == "pms_sync_finished") {
                ApiClient(this).getLocksByUser()
            }

            if(remoteMessage.data["event"] == "more_time_motion_delay") {
                val mac = remoteMessage.data["mac"]

                if(mac != null) {
                    // The lookup answers through a callback. The motion notification is sent only
                    // when a device with that MAC exists and the API level is Lollipop or higher.
                    DatabaseHelper(this).deviceByMac(mac) { device ->
                        if(device != null) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                JobSchedulerService().sendEnableMotionNotification(device, this)
                            }
                        }
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            debugLog(TAG, "Message Notification Body: ${it.body} AND ID: ${remoteMessage.messageId}")
            displayNotification(remoteMessage)
        }
    }

    companion object {
        private const val TAG = "SEFirebaseMsgService"
    }

    /**
     * Called when the FCM registration token is generated or updated.
     */
    override fun onNewToken(token: String) = super.onNewToken(token).apply { sendRegistrationToServer(token) }

    /**
     * A null token is skipped. Otherwise the token is registered using the application context
     * rather than the service.
     */
    private fun sendRegistrationToServer(token: String?) {
        token?.let {
            val apiClient = ApiClient(applicationContext)
            apiClient.registerDevice(token)
        }
    }

    private fun displayNotification(message: RemoteMessage) {
        val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager

        message.notification?.run {
            val builder = NotificationCompat.Builder(this@SmartEntryFirebaseMessagingService)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_new_notif_white)
                    .setColor(getMainColor(this@SmartEntryFirebaseMessagingService))

            // From Android O a notification needs a channel. Creating a channel with an existing
            // id does not duplicate it, so this can run on every message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val id = "smart_entry_notif"
                val name = "Storage Smart Entry Notifications"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(id, name, importance)
                notificationManager.createNotificationChannel(channel)
                builder.setChannelId(id)
            }
            getPendingIntent(message)?.run {
                builder.setContentIntent(this)
            }

            // Every notification is posted with id 0, so a new one replaces the one already shown
            // instead of stacking beside it.
            notificationManager.notify(0, builder.build())
        }
    }

    private fun getPendingIntent(message: RemoteMessage): PendingIntent? {
        var intent: Intent? = null

        // Only "manager_request_access" maps to a screen. Any other click action, or no
        // notification payload, leaves intent null, and the notification then has no tap action.
        when (message.notification?.clickAction) {
            "manager_request_access" -> {
                intent = Intent(applicationContext, HandleAccessRequestActivity::class.java).apply {
                    // The unit UUID comes from the data payload, while the text comes from the
                    // notification body.
                    putExtra("unitUUID", message.data["unitUUID"])
                    putExtra("message", message.notification?.body)
                }
            }
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, a later request replaces the extras of an
        // earlier pending intent for the same activity. FLAG_IMMUTABLE prevents the sender's
        // intent from being changed when it is fired.
        return if (intent != null) PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else null
    }
}
