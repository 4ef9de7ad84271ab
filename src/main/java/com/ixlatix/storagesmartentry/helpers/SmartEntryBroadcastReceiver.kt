package com.ixlatix.storagesmartentry.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.ixlatix.storagesmartentry.api.ApiClient

/** Notification actions: "motionYesAction"/"motionNoAction" keep or end the lock's motion delay on the server; each dismisses its notification. */
class SmartEntryBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val mac = intent.getStringExtra("extraMacAddress")
        if (mac != null && (intent.action == "motionYesAction" || intent.action == "motionNoAction")) {
            val pending = goAsync()
            ApiClient(context).motionDelay(mac, intent.action == "motionYesAction") { pending.finish() }
        }
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("extraNotificationId", 0))
    }
}
