/*
 * Holds a notification preference row's title and info button, found once at construction so
 * binding avoids repeated lookups.
 */
package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixlatix.storagesmartentry.R

class NotificationPreferenceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.text_view)
    val infoButton: ImageView = view.findViewById(R.id.info_button)
}
