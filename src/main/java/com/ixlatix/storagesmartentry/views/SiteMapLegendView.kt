/*
 * Builds its swatch and label in code rather than from a layout, then setup fills them from a
 * legend item.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlatix.storagesmartentry.ui.sitemap.LegendItemType

/** A colour swatch and its meaning. */
class SiteMapLegendView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val swatch = View(context)
    private val label = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        // 16 dp turned into pixels. At density 2.0 the swatch is 32 px square with a 16 px gap
        // before the label.
        val size = (16 * resources.displayMetrics.density).toInt()
        addView(swatch, LayoutParams(size, size).apply { marginEnd = size / 2 })
        addView(label)
    }

    fun setup(item: LegendItemType) {
        // Color.parseColor throws IllegalArgumentException when the item's colour string is not in
        // a format it recognises.
        swatch.setBackgroundColor(Color.parseColor(item.color))
        label.setText(item.title)
    }
}
