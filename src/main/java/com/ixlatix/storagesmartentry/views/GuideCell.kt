/*
 * A custom LinearLayout row that shows one storage unit: its name, three images tinted with the
 * unit's font color, and an unlock button. showData() reads display values from a
 * ClientUnitViewModel and the connection state of the unit's first device, plays the open
 * animations when that device is Unlocked, and wires the button. The views are looked up in
 * onFinishInflate, so the cell must be inflated from XML before showData is called.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.viewmodels.ClientUnitViewModel

class GuideCell : LinearLayout, RecyclerViewCell<SEUnitandDevices> {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Assigned in onFinishInflate. Reading any of these views before inflation finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var unitName: TextView
    lateinit var primaryImage: ImageView
    lateinit var secondaryImage: ImageView
    lateinit var tertiaryImage: ImageView
    lateinit var unlockButton: ConnectionStateButton;

    override fun onFinishInflate() {
        super.onFinishInflate()
        unitName = findViewById(R.id.unit_name)
        primaryImage = findViewById(R.id.primary_image)
        secondaryImage = findViewById(R.id.secondary_image)
        tertiaryImage = findViewById(R.id.tertiary_image)
        unlockButton = findViewById(R.id.unlock_btn)
    }

    override fun showData(item: SEUnitandDevices) {
        val clientUnitViewModel = ClientUnitViewModel(item, context);
        unitName.text = clientUnitViewModel.name
        unitName.setTextColor(clientUnitViewModel.fontColor)
        // The button takes the connection state as its enum ordinal. With no first device, the
        // button keeps whatever state it last showed.
        item.getFirstDevice(context)?.let {
            unlockButton.setConnectionState(it.connectionState.ordinal)
        }

        // The same font color tints all three images, matching the unit name's text color.
        primaryImage.imageTintList = ColorStateList.valueOf(clientUnitViewModel.fontColor)
        primaryImage.setImageDrawable(clientUnitViewModel.primaryImage)

        secondaryImage.imageTintList = ColorStateList.valueOf(clientUnitViewModel.fontColor)
        secondaryImage.setImageDrawable(clientUnitViewModel.secondaryImage)

        tertiaryImage.imageTintList = ColorStateList.valueOf(clientUnitViewModel.fontColor)
        tertiaryImage.setImageDrawable(clientUnitViewModel.tertiaryImage)

        // The first device is looked up again here. The open animations play only when it is
        // Unlocked; with no device, nothing is animated.
        val device = item.getFirstDevice(context)
        if (device?.connectionState == ConnectionState.Unlocked) {
            animate(primaryImage, clientUnitViewModel.primaryOpenAnim)
            animate(secondaryImage, clientUnitViewModel.secondaryOpenAnim)
            animate(tertiaryImage, clientUnitViewModel.tertiaryOpenAnim)
        }

        // Replaced on every bind, so the button always acts on the most recently shown unit.
        unlockButton.setOnClickListener { clickUnlock(item) }
    }

    /**
     * An id of -1 means that image has no animation, so nothing is loaded for it.
     */
    private fun animate(view: View, animationId: Int) {
        if (animationId != -1) {
            val animation = AnimationUtils.loadAnimation(context, animationId);
            view.startAnimation(animation)
        }
    }

    private fun clickUnlock(unit: SEUnitandDevices) {
        // A connection with an Unlock request starts only from the Discovered state. Taps in any
        // other state, or with no device, do nothing.
        unit.getFirstDevice(context)?.let {
            if (it.connectionState == ConnectionState.Discovered) {
                NokeDeviceController.getInstance(context).connectToDevice(it, context, NokeDeviceController.RequestType.Unlock)
            }
        }
    }
}
