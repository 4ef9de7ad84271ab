/*
 * Builds the list when the sheet's view is created: one dismissible cell for each current internal
 * notification, followed by read-only release note cells. Dismissing a cell removes the
 * notification through InternalNotificationsController and removes its cell from this list.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.controllers.InternalNotificationsController
import com.ixlatix.storagesmartentry.controllers.ReleaseNotesController
import com.ixlatix.storagesmartentry.models.InternalNotification
import com.ixlatix.storagesmartentry.views.NotificationCell
import com.ixlatix.storagesmartentry.views.ReleaseNoteCell

/** Sheet with the managers' notifications (each can be dismissed) followed by the release notes. */
class NotificationsBottomFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_list, container, false)
        view.findViewById<TextView>(R.id.sheet_title).setText(R.string.notifications)
        view.findViewById<View>(R.id.sheet_close).setOnClickListener { dismiss() }
        val list = view.findViewById<LinearLayout>(R.id.sheet_list)
        // Uses the notifications present when the view is built; notifications that arrive later
        // appear only the next time the sheet opens.
        InternalNotificationsController.notifications.forEach { notification ->
            val cell = inflater.inflate(R.layout.notification_cell, list, false) as NotificationCell
            cell.showData(notification)
            // Each cell gets its own delegate that captures its own cell, so a dismissal removes
            // only that row.
            cell.delegate = object : NotificationCell.DismissNotificationDelegate {
                override fun dismissNotification(notification: InternalNotification) {
                    InternalNotificationsController.dismiss(notification)
                    list.removeView(cell)
                }
            }
            list.addView(cell)
        }
        // Release notes are added after every notification and have no dismiss action.
        ReleaseNotesController.releaseNotes.forEach { note ->
            list.addView((inflater.inflate(R.layout.release_note_cell, list, false) as ReleaseNoteCell).apply { showData(note) })
        }
        return view
    }
}
