/*
 * Displays a type and its count, and an action button whose label can be overridden; tapping the
 * button closes the sheet and passes the type to the delegate.
 */
package com.ixlatix.storagesmartentry.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.R

/** Sheet for a tapped chart slice or health tile: its type and count, and a button to see those units. */
class SliceSelectedDialog : BottomSheetDialogFragment() {
    interface SliceSelectedListener {
        fun viewUnitsTapped(type: String)
    }

    /**
     * Set through setDelegate. Without a delegate the button only closes the sheet.
     */
    private var delegate: SliceSelectedListener? = null
    /**
     * type, count and buttonText are read in onCreateView, so they must be set before the sheet is
     * shown.
     */
    var buttonText: String? = null
    var type = ""
    var count = 0

    fun setDelegate(delegate: SliceSelectedListener) {
        this.delegate = delegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_action, container, false)
        view.findViewById<TextView>(R.id.action_title).text = type
        view.findViewById<TextView>(R.id.action_detail).text = count.toString()
        view.findViewById<Button>(R.id.action_button).apply {
            // A null buttonText falls back to the "view units" label.
            text = buttonText ?: getString(R.string.view_units)
            setOnClickListener {
                // The sheet is dismissed before the delegate is called.
                dismiss()
                delegate?.viewUnitsTapped(type)
            }
        }
        view.findViewById<View>(R.id.action_close).setOnClickListener { dismiss() }
        return view
    }
}
