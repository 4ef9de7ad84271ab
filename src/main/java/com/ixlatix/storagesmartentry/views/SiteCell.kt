/*
 * A list row for an SESite that shows the site's name. The nearby image view is bound in
 * onFinishInflate, while showData writes only the title.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media.R

import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.database.entities.SESite

class SiteCell: LinearLayout, RecyclerViewCell<Any> {

    lateinit var title: TextView
    lateinit var nearbyImage: ImageView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        title = findViewById(R.id.title)
        nearbyImage = findViewById(com.ixlatix.storagesmartentry.R.id.nearby_image)

    }
    /**
     * The is check smart-casts item, so item.name can be read directly; any other item type leaves
     * the title as it was.
     */
    override fun showData(item: Any) {
        if (item is SESite) {
            title.text = item.name
        }
    }
}
