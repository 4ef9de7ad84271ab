/*
 * Row holder with one text view and an accessory icon drawn by the shared setAccessory helper.
 */
package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.IndexPath

class BasicCell(view: View) : RecyclerView.ViewHolder(view) {
    val textView: TextView = view.findViewById(R.id.text_view)
    private val accessory: ImageView = view.findViewById(R.id.accessory)

    /**
     * The delegate defaults to none, so the icon shows but its taps reach nothing.
     */
    fun setAccessoryType(type: AccessoryType, indexPath: IndexPath, delegate: AccessoryTappedDelegate? = null) {
        setAccessory(accessory, type, indexPath, delegate)
    }
}
