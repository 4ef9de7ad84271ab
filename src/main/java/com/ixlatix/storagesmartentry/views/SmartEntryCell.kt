/*
 * One list row type binds several kinds of records. showData first clears the optional parts, then
 * a type check fills the title and detail lines and turns on the icon or resend button where that
 * kind needs them. The row's views are looked up in onFinishInflate. The button reads whichever
 * item was bound last, so a tap always refers to the current row's record.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.database.entities.ActivityLog
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.database.entities.SEUser
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.viewmodels.ActivityLogViewModel

/**
 * Root of smart_entry_cell: a title and detail line for an activity entry, user, QR lock, access
 * code (with a resend button), gateway or device.
 */
class SmartEntryCell(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), RecyclerViewCell<Any> {
    /**
     * These lateinit views are assigned in onFinishInflate. Calling showData before inflation
     * finishes throws UninitializedPropertyAccessException.
     */
    private lateinit var imageView: ImageView
    private lateinit var titleView: TextView
    private lateinit var detailView: TextView
    private lateinit var timeView: TextView
    lateinit var button: Button
    lateinit var moreBtn: View
    private var item: Any? = null
    private var delegate: ButtonTappedDelegate? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        imageView = findViewById(R.id.image_view)
        titleView = findViewById(R.id.title)
        detailView = findViewById(R.id.detail)
        timeView = findViewById(R.id.time)
        button = findViewById(R.id.button)
        moreBtn = findViewById(R.id.more_btn)
        // The item is read at click time, so rebinding a recycled row changes what a later tap
        // reports. Nothing is reported before showData or without a delegate.
        button.setOnClickListener { item?.let { delegate?.buttonTapped(it) } }
    }

    override fun showData(item: Any) {
        this.item = item
        // Rows are recycled, so the icon, button and time are cleared first. Only the branches
        // that need them turn them back on.
        imageView.visibility = View.GONE
        button.visibility = View.GONE
        timeView.text = null
        when (item) {
            is ActivityLog -> {
                val viewModel = ActivityLogViewModel(item, context)
                show(viewModel.nameTitle, viewModel.detail)
                // Date and time stamps are joined by one space on the time line.
                timeView.text = "${viewModel.dateStamp} ${viewModel.timeStamp}"
                imageView.visibility = View.VISIBLE
                imageView.setImageDrawable(viewModel.icon)
                imageView.setBackgroundColor(context.getColorHelper(viewModel.iconBackgroundColor))
            }
            is SEUser -> show(item.nameString(), item.email)
            is QRLock -> show(item.name, item.unitName)
            is SEAccessCode -> {
                // listOfNotNull drops missing names. A unit "101" with no user gives "101", and
                // with a user "B" gives "101 - B".
                show(item.code, listOfNotNull(item.unitName, item.userName).joinToString(" - "))
                button.visibility = View.VISIBLE
            }
            is SEGateway -> show(item.name, item.mac)
            is PersistedNokeDevice -> show(item.name, item.mac)
        }
    }

    private fun show(title: String?, detail: String?) {
        titleView.text = title
        detailView.text = detail
    }

    fun setDelegate(delegate: ButtonTappedDelegate) {
        this.delegate = delegate
    }
}
