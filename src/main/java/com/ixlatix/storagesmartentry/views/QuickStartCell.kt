/*
 * A LinearLayout row holding one image view, looked up in onFinishInflate after the XML children
 * are inflated. It plugs into the adapter as a RecyclerViewCell of String.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell

class QuickStartCell : LinearLayout, RecyclerViewCell<String> {

    lateinit var imageView: ImageView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * imageView is lateinit, so reading it before inflation finishes throws.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        imageView = findViewById(R.id.image_view)
    }

    override fun showData(item: String) {

    }
}
