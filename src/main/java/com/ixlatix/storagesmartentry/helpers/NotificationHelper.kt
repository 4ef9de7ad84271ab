/*
 * Fetches the Firebase Cloud Messaging token and registers it with the backend. It also keeps a
 * single generated device UUID in the preferences.
 */
package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.debugLog
import java.util.UUID

class NotificationHelper {

    fun registerForNotifications(context : Context) {

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("Application", "getInstanceID failed: " + task.exception?.message)
                    return@addOnCompleteListener
                }
                // get new Instance ID token
                val token = task.result

                token?.let {
                    debugLog("NotifHelper", "Received token")

                    // register user for notification
                    val apiClient = ApiClient(context)
                    apiClient.registerDevice(it)
                }
            }
    }
    fun getDeviceUUID(context: Context) : String {
        // The UUID is generated on the first call, stored in uppercase, and returned unchanged on
        // later calls.
        return SharedPreferencesHelper(context).deviceUUID ?: run {
            val uuid = UUID.randomUUID().toString().uppercase()
            SharedPreferencesHelper(context).deviceUUID = uuid

            uuid
        }
    }
}
