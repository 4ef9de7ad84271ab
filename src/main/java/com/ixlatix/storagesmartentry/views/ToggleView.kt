/*
 * Provides a labeled toggle whose layout, arrow and colors follow its state. It can only be built
 * with attributes: init reads the type and label, inflates the sort or filter layout into itself,
 * and binds the label, arrow and background. Setting sortDirection swaps the arrow, and setting
 * active recolors all three views.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.helpers.SortDirection
import com.ixlatix.storagesmartentry.helpers.location.getMainColor
import kotlin.properties.Delegates

class ToggleView : RelativeLayout {
    internal lateinit var textView: TextView
    internal lateinit var imageView: ImageView
    internal lateinit var viewBackground: RelativeLayout

    /**
     * Both constructors need attributes, and init must finish before any property is set, because
     * the observers use the views it binds.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(attrs) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { init(attrs) }

    /**
     * The observer runs on every assignment, even one that repeats the current value, but not for
     * the initial Descending, so the first arrow shown is whatever the inflated layout holds.
     */
    var sortDirection by Delegates.observable(SortDirection.Descending) { _, _, newValue ->
        when (newValue) {
            SortDirection.Ascending -> {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_keyboard_arrow_up_24))
            }
            SortDirection.Descending -> {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_keyboard_arrow_down_24))
            }
        }
    }

    /**
     * The JVM name keeps this generated setter from clashing with setActive below. Active means
     * white text and arrow on the main color, and inactive means dark gray on lighter gray; the
     * filter is applied to the background drawable itself.
     */
    @set:JvmName("assignActive")
    var active by Delegates.observable(true) { _, _, newValue ->
        when (newValue) {
            true -> {
                textView.setTextColor(ContextCompat.getColor(context, R.color.white))
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP)
                viewBackground.background.setColorFilter(getMainColor(context), PorterDuff.Mode.SRC_ATOP)
            }
            false -> {
                textView.setTextColor(ContextCompat.getColor(context, R.color.darkGray))
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.darkGray), PorterDuff.Mode.SRC_ATOP)
                viewBackground.background.setColorFilter(ContextCompat.getColor(context, R.color.lighterGray), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    var text: String
        get() = textView.text.toString()
        /**
         * Renamed for the same reason as active: the generated setter would clash with setText.
         */
        @JvmName("assignText") set(value) = setText(value)

    fun setText(text: String) {
        textView.text = text
    }

    enum class ToggleViewType {
        Sort, Filter
    }

    private fun init(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ToggleView)
        // A missing type means 0, which gives Sort. A value past the enum's size throws.
        val type = ToggleViewType.values()[array.getInt(R.styleable.ToggleView_type, 0)]
        debugLog(TAG, type.toString())
        when(type) {
            ToggleViewType.Sort -> {
                inflate(context, R.layout.sort_view, this)
            }
            ToggleViewType.Filter -> {
                inflate(context, R.layout.filter_view, this)
            }
        }
        // These lookups must come after the inflate, and both layouts must contain all three ids.
        textView = this.findViewById(R.id.text_view)
        imageView = this.findViewById(R.id.image_view)
        viewBackground = this.findViewById(R.id.view_background)
        // Without a text attribute the label is set to null, which a TextView shows as empty.
        textView.text = array.getString(R.styleable.ToggleView_text)

        array.recycle()
    }

    companion object {
        val TAG = ToggleView::class.java.simpleName
    }
}
