/*
 * Shows a list row for either an InternalNotification or a UnitNote, plus an optional accessory
 * icon. The layout is inflated first, then onFinishInflate binds the child views, then the adapter
 * calls showData for each item and may call setAccessoryType. Dates are parsed by DateFormatHelper
 * and turned into a relative string by offsetFrom, measured against the current time. A tap on
 * close goes to the delegate field, while a tap on the accessory goes to the delegate passed into
 * setAccessoryType.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.media.R

import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.getDrawableHelper
import com.ixlatix.storagesmartentry.extensions.offsetFrom
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.InternalNotification
import com.ixlatix.storagesmartentry.models.UnitNote

import java.util.Date

class NotificationCell : RelativeLayout, RecyclerViewCell<Any> {

    lateinit var title: TextView
    lateinit var detail: TextView
    lateinit var time: TextView
    lateinit var close: ImageView
    lateinit var accessory: ImageView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * This runs once the XML children exist, and every lateinit field is set here. showData and
     * setAccessoryType must therefore not be called before inflation finishes, or reading a field
     * throws.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        title = findViewById(R.id.title)
        detail = findViewById(com.ixlatix.storagesmartentry.R.id.detail)
        time = findViewById(com.ixlatix.storagesmartentry.R.id.time)
        close = findViewById(com.ixlatix.storagesmartentry.R.id.close)
        accessory = findViewById(com.ixlatix.storagesmartentry.R.id.accessory)

    }

    /**
     * The item is tested against both model types with safe casts. Any other type leaves the views
     * untouched, so the row keeps whatever a recycled view held before.
     */
    override fun showData(item: Any) {
        val notification = item as? InternalNotification

        if (notification != null) {
            title.text = notification.title
            detail.text = notification.body

            time.text = timeString(notification.createdDate)

            // delegate is read when the tap happens, not when the row is bound, so assigning it
            // after showData still takes effect.
            close.setOnClickListener {
                delegate?.dismissNotification(notification)
            }
        }

        val note = item as? UnitNote
        if (note != null) {
            title.text = note.heading
            detail.text = note.description
            debugLog("NOTIFICATIONCELL", "CREATED DATE: ${note.createdDateString}")
            time.text = timeString(note.createdDateString)
            // Notes have no dismiss action, so the close button is hidden for them; the
            // notification branch does not change its visibility.
            close.visibility = View.GONE
        }
    }

    /**
     * Returns an empty string when the date cannot be parsed, so the time label is simply blank.
     * The true flag passed to DateFormatHelper.date is the only difference from the matching
     * helper in ReleaseNoteCell.
     */
    private fun timeString(dateString: String): String {

        val date = DateFormatHelper().date(dateString, true)
        if (date == null) {
            debugLog("NOTIFICATIONCELL", "didn't get date for some reason?>!?>!")
            return ""
        }
        return offsetFrom(Date(), date)
    }

    /**
     * Shows one of three icons, or hides the view for None. The click listener is replaced on
     * every call, so it carries the current indexPath; with a null delegate, taps do nothing.
     */
    fun setAccessoryType(type: AccessoryType, indexPath: IndexPath, delegate: AccessoryTappedDelegate? = null) {
        when(type) {
            AccessoryType.None -> accessory.visibility = View.GONE
            AccessoryType.Check -> {
                accessory.visibility = View.VISIBLE
                accessory.setImageDrawable(context.getDrawableHelper(com.ixlatix.storagesmartentry.R.drawable.ic_check_black_24dp))
            }
            AccessoryType.Info -> {
                accessory.visibility = View.VISIBLE
                accessory.setImageDrawable(context.getDrawableHelper(com.ixlatix.storagesmartentry.R.drawable.ic_baseline_info_24))
            }
            AccessoryType.More -> {
                accessory.visibility = View.VISIBLE
                accessory.setImageDrawable(context.getDrawableHelper(com.ixlatix.storagesmartentry.R.drawable.ic_baseline_more_vert_24))
            }
            else -> {}
        }
        accessory.setOnClickListener {
            delegate?.accessoryTapped(indexPath)
        }
    }

    interface DismissNotificationDelegate {
        fun dismissNotification(notification: InternalNotification)
    }
    /**
     * Set by whoever owns the cell; while it is null, taps on close are ignored.
     */
    var delegate: DismissNotificationDelegate? = null
}
