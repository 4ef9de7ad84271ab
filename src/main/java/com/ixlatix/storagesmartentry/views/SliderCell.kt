/*
 * A list row with a label, a SeekBar and an accessory icon. setup sets the slider's range, and
 * setDelegate ties the slider to a key whose value is reported when the user releases it.
 */
package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.IndexPath

class SliderCell(view: View) : RecyclerView.ViewHolder(view) {
    interface SliderCellDelegate {
        fun sliderValueChanged(key: String, value: Int)
    }

    val textView: TextView = view.findViewById(R.id.text_view)
    val cellSlider: SeekBar = view.findViewById(R.id.cell_slider)
    private val accessory: ImageView = view.findViewById(R.id.accessory)

    fun setup(min: Int, max: Int) {
        cellSlider.min = min
        cellSlider.max = max
    }

    /**
     * The value is reported when the user lets go of the slider, not while dragging.
     */
    fun setDelegate(delegate: SliderCellDelegate, key: String) {
        // Each call replaces the previous listener, so a recycled row reports only under the
        // latest key.
        cellSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only the release reports a value, so progress set in code is never passed to the
                // delegate.
                delegate.sliderValueChanged(key, seekBar.progress)
            }
        })
    }

    fun setAccessoryType(type: AccessoryType, indexPath: IndexPath, delegate: AccessoryTappedDelegate? = null) {
        // Shares the accessory helper used by DetailCell and SwitchCell. A null delegate is passed
        // on as it is.
        setAccessory(accessory, type, indexPath, delegate)
    }
}
