package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R

/**
 * One full-width button showing title; accessibility is its content description. Taps reach the
 * delegate only while the cell is enabled.
 */
class ButtonCell(view: View, title: String, accessibility: String? = null) : RecyclerView.ViewHolder(view) {
    private val button: Button = view.findViewById(R.id.button)

    @set:JvmName("assignDelegate")
    var delegate: ButtonTappedDelegate? = null

    @set:JvmName("assignEnabled")
    var isEnabled = true
        set(value) {
            field = value
            button.isEnabled = value
        }

    init {
        button.text = title
        button.contentDescription = accessibility
        button.setOnClickListener { if (isEnabled) delegate?.buttonTapped() }
    }

    fun setDelegate(delegate: ButtonTappedDelegate) {
        this.delegate = delegate
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
}
