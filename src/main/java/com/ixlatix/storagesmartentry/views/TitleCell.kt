/*
 * Shows one line of text for a list row plus an optional trailing accessory icon. After inflation,
 * onFinishInflate binds the two child views. showData fills the title from the item, and
 * setAccessoryType picks the icon and sends taps back to a delegate with the row's index path.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media.R

import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.database.entities.SESite
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.getDrawableHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.Role
import com.ixlatix.storagesmartentry.models.SEZone

class TitleCell : LinearLayout, RecyclerViewCell<Any> {
    lateinit var title: TextView
    lateinit var accessory: ImageView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        title = findViewById(R.id.title)
        accessory = findViewById(com.ixlatix.storagesmartentry.R.id.accessory)
    }

    /**
     * Each type check is separate, so an item that matches none of them leaves the title
     * unchanged; in a recycled row that is the previous row's text.
     */
    override fun showData(item: Any) {
        if (item is String)
            title.text = item
        if (item is SEUnitandDevices)
            title.text = item.unit.name
        if (item is SEUser)
            title.text = item.nameString()
        if (item is SESite)
            title.text = item.name
        if (item is SEZone)
            title.text = item.name
        if (item is Role)
            title.text = item.name
    }

    fun setAccessoryType(type: AccessoryType, indexPath: IndexPath, delegate: AccessoryTappedDelegate? = null){
        // None hides the icon, and Check or Info shows the matching drawable; any other type
        // leaves visibility and image as they were.
        when(type) {
            AccessoryType.None -> accessory.visibility = View.GONE
            AccessoryType.Check -> {
                accessory.visibility = View.VISIBLE
                accessory.setImageDrawable(getDrawableHelper(context, com.ixlatix.storagesmartentry.R.drawable.ic_check_black_24dp))
            }
            AccessoryType.Info -> {
                accessory.visibility = View.VISIBLE
                accessory.setImageDrawable(getDrawableHelper(context, com.ixlatix.storagesmartentry.R.drawable.ic_baseline_info_24))
            }
            else -> {}
        }
        // The listener is set for every type, even when the icon is hidden, and replaces any
        // earlier one. It captures this indexPath, so a rebound row needs another call, and a null
        // delegate makes taps do nothing.
        accessory.setOnClickListener {
            delegate?.accessoryTapped(indexPath)
        }
    }
}
