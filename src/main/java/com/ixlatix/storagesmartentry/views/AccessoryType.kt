/*
 * Defines the kinds of row accessory and the shared helper the cell classes use to draw one on an
 * ImageView.
 */
package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.ImageView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.IndexPath

enum class AccessoryType {
    None, Check, Info, More, Notification
}

/**
 * Shows the accessory icon for the type (None hides it); a tap reports indexPath to the delegate.
 */
fun setAccessory(accessory: ImageView, type: AccessoryType, indexPath: IndexPath, delegate: AccessoryTappedDelegate?) {
    val icon = when (type) {
        AccessoryType.None -> null
        AccessoryType.Check -> R.drawable.ic_check_black_24dp
        AccessoryType.Info -> R.drawable.ic_baseline_info_24
        AccessoryType.More -> android.R.drawable.ic_menu_more
        AccessoryType.Notification -> android.R.drawable.presence_busy
    }
    // None hides the view with GONE. Because no new image is set, the previous image stays in
    // place but unseen.
    accessory.visibility = if (icon == null) View.GONE else View.VISIBLE
    icon?.let { accessory.setImageResource(it) }
    // The listener is attached for every type, None included; with a null delegate, taps do
    // nothing.
    accessory.setOnClickListener { delegate?.accessoryTapped(indexPath) }
}
