/*
 * A list cell that binds a title text view and an indicator image once inflation is done. Its
 * showData takes any item and leaves both views as they are.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media.R

import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell

class InstallerSiteCell: LinearLayout, RecyclerViewCell<Any> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    lateinit var title: TextView
    lateinit var indicator: ImageView


    override fun onFinishInflate(){
        super.onFinishInflate()
        // The title id is resolved through the imported androidx.media R class, while the
        // indicator id uses the app's own R class.
        title = findViewById(R.id.title)
        indicator = findViewById(com.ixlatix.storagesmartentry.R.id.indicator)

    }

    override fun showData(item: Any) {

    }
}
