/*
 * Shows one scanned NokeDevice in a list: its name, detail, and a signal icon with a label and
 * colour. Each bind wraps the device in a new NokeDeviceViewModel, which holds the display logic.
 * The cell only copies the model's values into the views bound in onFinishInflate.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.viewmodels.NokeDeviceViewModel

class ScanDeviceCell : LinearLayout, RecyclerViewCell<NokeDevice> {

    lateinit var name: TextView
    lateinit var detail: TextView
    lateinit var signalStrength: ImageView
    lateinit var signalStrengthLabel: TextView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        name = findViewById(R.id.name_view)
        detail = findViewById(R.id.detail_view)
        signalStrength = findViewById(R.id.signal_strength)
        signalStrengthLabel = findViewById(R.id.signal_strength_text)
    }

    override fun showData(device: NokeDevice) {
        // A new model is built on every bind, so nothing from a previously shown device carries
        // over through the model.
        val model = NokeDeviceViewModel(device, context)
        name.text = model.name
        detail.text = model.detail
        signalStrength.setImageDrawable(model.rssiDrawable())
        // SRC_ATOP tints the icon's opaque pixels with the model's colour and keeps its
        // transparent areas clear.
        signalStrength.setColorFilter(model.signalStrengthColor(), PorterDuff.Mode.SRC_ATOP)
        signalStrengthLabel.text = model.rssiString()
        name.setTextColor(model.textColor)

    }
}
