/*
 * Keeps the latest notification list from ApiClient and reports its size to one delegate after
 * each fetch and each local dismissal. If no delegate is set when a fetch ends, the list still
 * updates but no count is sent.
 */
package com.ixlatix.storagesmartentry.controllers

import android.app.Activity
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.models.InternalNotification

/** The managers' notifications shown in the Home notifications sheet; the delegate gets the badge count. */
object InternalNotificationsController {
    interface InternalNotificationDelegate {
        fun didUpdateCount(count: Int)
    }

    private var delegate: InternalNotificationDelegate? = null
    var notifications: List<InternalNotification> = listOf()
        private set

    fun setDelegate(delegate: InternalNotificationDelegate) {
        this.delegate = delegate
    }

    fun checkForNotifications(activity: Activity) {
        ApiClient(activity).getInternalNotifications { _, list ->
            notifications = list
            delegate?.didUpdateCount(list.size)
        }
    }

    fun dismiss(notification: InternalNotification) {
        // `minus` removes only the first element equal to `notification`. The removal is local
        // only, and the next fetch replaces the whole list.
        notifications = notifications - notification
        delegate?.didUpdateCount(notifications.size)
    }
}
