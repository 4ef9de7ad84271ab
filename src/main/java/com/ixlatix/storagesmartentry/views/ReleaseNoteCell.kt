/*
 * Shows a ReleaseNote row with the feature title, its description, and how long ago it was
 * released, measured from now by offsetFrom. Child views are bound in onFinishInflate, then
 * showData fills them for each item. Items that are not a ReleaseNote leave the row unchanged.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.media.R

import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.extensions.offsetFrom
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import com.ixlatix.storagesmartentry.models.InternalNotification
import com.ixlatix.storagesmartentry.models.ReleaseNote

import java.util.Date

class ReleaseNoteCell : RelativeLayout, RecyclerViewCell<Any> {

    lateinit var title: TextView
    lateinit var detail: TextView
    lateinit var time: TextView
    lateinit var close: ImageView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onFinishInflate() {
        super.onFinishInflate()
        title = findViewById(R.id.title)
        detail = findViewById(com.ixlatix.storagesmartentry.R.id.detail)
        time = findViewById(com.ixlatix.storagesmartentry.R.id.time)
        close = findViewById(com.ixlatix.storagesmartentry.R.id.close)

    }

    /**
     * The safe cast means an item of the wrong type is ignored instead of throwing.
     */
    override fun showData(item: Any) {
        val note = item as? ReleaseNote
        if (note != null) {
            title.text = note.featureTitle
            detail.text = note.featureDescription

            time.text = timeString(note.releaseDate)
        }
    }

    /**
     * Parses releaseDate with DateFormatHelper's default form, with no second argument. When
     * parsing returns null it yields an empty string instead of failing.
     */
    private fun timeString(dateString: String): String {
        val date = DateFormatHelper().date(dateString)
        if (date == null) {
            return ""
        }
        return offsetFrom(Date(), date)
    }

    interface DismissNotificationDelegate {
        fun dismissNotification(notification: InternalNotification)
    }
}
