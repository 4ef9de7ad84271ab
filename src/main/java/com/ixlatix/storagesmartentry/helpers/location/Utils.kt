/*
 * Posts the app's status notifications on one shared channel and looks up a theme color. Each
 * public sender gets the NotificationManager and, on Android O and later, creates the channel only
 * if it is missing. It then builds the tap PendingIntent and posts through NotificationCompat. Tap
 * targets are login screens with a back stack from TaskStackBuilder, Bluetooth settings, or a
 * PendingIntent the caller supplies. Ids come from the caller, from fixed constants, or from
 * getUniqueId, and sendActionableNotification posts only when foregrounded reports the process as
 * neither foreground nor visible.
 */
package com.ixlatix.storagesmartentry.helpers.location

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.login.LoginActivity
import com.ixlatix.storagesmartentry.ui.login.LoginValidateActivity

/**
 * Every sender posts on this one channel id. Because each sender creates the channel only when it
 * is absent, the first caller's name and importance are the ones that stick.
 */
private const val NOTIFICATION_CHANNEL_ID = "com.ixlatix.clicknstore.channel"

/**
 * NOTIFICATION HELPER METHODS
 */

fun sendNotification(context: Context, title: String, message: String) {
    val notificationManager = context.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager

    // Since android Oreo notification channel is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // An existing channel is left untouched, so editing the name or importance below has no
        // effect on devices where the channel already exists.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val name = "NokeNotificationChannel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
    }

    val intent = Intent(context, LoginValidateActivity::class.java)
    // addParentStack adds the parent activities declared for LoginValidateActivity, so Back after
    // a tap returns through them instead of leaving the app. The request code comes from
    // getUniqueId so that separate notifications usually get distinct PendingIntents, rather than
    // FLAG_UPDATE_CURRENT rewriting one shared intent. FLAG_IMMUTABLE is only added on M and
    // later, where the constant exists.
    val pendingIntent = TaskStackBuilder.create(context)
            .addParentStack(LoginValidateActivity::class.java)
            .addNextIntent(intent)
            .getPendingIntent(
                    getUniqueId(),
                    FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            )

    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_new_notif_white)
            .setAutoCancel(true)
            .build()

    // This second getUniqueId call can differ from the request code above. Ids wrap every 10,000
    // ms, so a notification posted exactly a multiple of 10 seconds later replaces this one.
    notificationManager.notify(getUniqueId(), notification)
}


/**
 * The caller owns the id, so it can update or cancel this notification. The yes and no
 * PendingIntents become two action buttons, while tapping the body opens LoginActivity.
 */
fun createEnableMotionNotification(id: Int, message: String, context: Context,
                                   yesPendingIntent: PendingIntent, noPendingIntent: PendingIntent) {
    val notificationManager = context.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager

    // Since android Oreo notification channel is needed
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val name = "NokeNotificationChannel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
    }

    val intent = Intent(context, LoginActivity::class.java)
    val pendingIntent = TaskStackBuilder.create(context)
            .addParentStack(LoginActivity::class.java)
            .addNextIntent(intent)
            .getPendingIntent(
                    getUniqueId(),
                    FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            )

    // setOnlyAlertOnce makes a repost under the same id update the content silently instead of
    // sounding again.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.need_more_time))
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_new_notif_white)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.act_unlocked, context.getString(R.string.yes), yesPendingIntent)
            .addAction(R.drawable.act_locked, context.getString(R.string.no), noPendingIntent)
            .build()

    // Reusing an id that is still shown replaces the earlier notification in place.
    notificationManager.notify(id, notification)
}

/**
 * Uses the fixed id 4042, so repeated calls keep a single Bluetooth notification rather than
 * stacking copies.
 */
fun bluetoothDisabledNotification(context: Context) {
    val notificationManager = context.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager

    // Since android Oreo notification channel is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val name = "NokeNotificationChannel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
    }

    // Request code 0 and no FLAG_UPDATE_CURRENT, so an existing matching PendingIntent is reused
    // as is. Tapping the body and tapping the action both open the Bluetooth settings.
    val pEnableBluetoothIntent: PendingIntent? = PendingIntent.getActivity(context,
            0, Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

    val intent = Intent(context, LoginActivity::class.java)
    val pendingIntent = TaskStackBuilder.create(context)
            .addParentStack(LoginActivity::class.java)
            .addNextIntent(intent)
            .getPendingIntent(
                    getUniqueId(),
                    FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            )

    // Both the body tap and the Settings action fire the Bluetooth settings intent, and
    // auto-cancel removes the notification on tap.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.bluetooth_disabled))
            .setContentText(context.getString(R.string.bluetooth_disabled_description))
            .setContentIntent(pEnableBluetoothIntent)
            .setSmallIcon(R.drawable.ic_new_notif_white)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.cloud_icon, context.getString(R.string.settings), pEnableBluetoothIntent)
            .build()

    notificationManager.notify(4042, notification)
}

private fun sendInstallChecklistNotification() {
}

/**
 * Tapping the notification fires the PendingIntent the caller passes in. The fixed id 500 means a
 * new checklist notification replaces the old one.
 */
fun sendInstallChecklistNotification(context: Context, title: String, message: String,
                                      pendingIntent: PendingIntent) {
    val notificationManager = context.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager

    // Since android Oreo notification channel is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val name = "NokeNotificationChannel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
    }

    val intent = Intent(context, MainActivity::class.java).apply {
        action = "ShowInstallChecklistIntentFilter"
    }

    // setAutoCancel(false) keeps the notification after a tap; only a cancel for id 500 or a
    // repost removes or changes it.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        .setContentTitle(title)
        .setContentText(message)
        .setContentIntent(pendingIntent)
        .setSmallIcon(R.drawable.ic_new_notif_white)
        .setAutoCancel(false)
        .setOnlyAlertOnce(true)
        .build()

    notificationManager.notify(500, notification)
}

/**
 * Posts only while the process is not foreground or visible; otherwise it just logs, and the
 * caller's PendingIntent is never attached.
 */
fun sendActionableNotification(id: Int, context: Context, title: String, message: String,
                               pendingIntent: PendingIntent, actionName: String) {
    // Importance is sampled once at call time, so a state change right after this check is not
    // seen.
    val isForeground = foregrounded()
    if (!isForeground) {
        debugLog("UTILS", "NOT FOREGROUNDED!")
        val notificationManager = context.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                val name = "NokeNotificationChannel"
                val importance = NotificationManager.IMPORTANCE_DEFAULT

                val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
                notificationManager.createNotificationChannel(channel)
            }
        }

        // A tap on the body opens LoginActivity with its parent stack. The single action button,
        // labelled actionName, fires the caller's pendingIntent.
        val intent = Intent(context, LoginActivity::class.java)
        val clickIntent = TaskStackBuilder.create(context)
            .addParentStack(LoginActivity::class.java)
            .addNextIntent(intent)
            .getPendingIntent(
                getUniqueId(),
                FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            )

        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(clickIntent)
            .setSmallIcon(R.drawable.ic_new_notif_white)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.act_unlocked, actionName, pendingIntent)
            .build()

        // The caller's id lets a later call replace this notification, and setOnlyAlertOnce keeps
        // such updates silent.
        notificationManager.notify(id, notification)
    } else {
        debugLog("UTILS", "FOREGROUNDED!")
    }
}

/**
 * getMyMemoryState fills the supplied RunningAppProcessInfo for the calling process. Only
 * IMPORTANCE_FOREGROUND and IMPORTANCE_VISIBLE count as true; any lower importance, such as a
 * background service or cached process, returns false.
 */
private fun foregrounded(): Boolean {
    val appProcessInfo = RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(appProcessInfo)
    return (appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)
}

/**
 * Parses the stored color string, such as "#FF0000" or "#80FF0000". A string Color.parseColor
 * rejects, or any other exception while reading or parsing, falls back to R.color.colorPrimary, so
 * this never throws.
 */
fun getMainColor(context: Context): Int {
    return try {
        val tmpColor = SharedPreferencesHelper(context).mainColor
        Color.parseColor(tmpColor)
    } catch (e: Exception) {
        ContextCompat.getColor(context, R.color.colorPrimary)
    }
}

/**
 * Returns the last four digits of the current epoch milliseconds, always in 0 to 9999. For
 * example, 1,700,000,012,345 % 10000 gives 2345. Two calls in the same millisecond, or exactly 10
 * seconds apart, return the same number.
 */
private fun getUniqueId(): Int {
    return (System.currentTimeMillis() % 10000).toInt()
}
