package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A dashboard tile: a coloured circle showing a count (low battery, bad gateway, opened, on site). */
class SiteHealthView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var count = 0
        set(value) {
            field = value
            text = value.toString()
        }

    fun setCountText(count: Int) {
        this.count = count
    }

    fun setColorFilter(color: Int) {
        backgroundTintList = ColorStateList.valueOf(color)
    }
}
