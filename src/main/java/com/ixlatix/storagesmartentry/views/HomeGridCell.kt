/*
 * Shows one storage unit and its devices as a square grid cell. Each bind builds a
 * ClientUnitViewModel from the item, which supplies the name, colour, three images and three
 * animation ids. The cell shows an out-of-range badge when the unit's first device is
 * disconnected, and starts the open animations when that device is unlocked. The view references
 * are looked up in onFinishInflate, so showData works only on an inflated cell.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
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

class HomeGridCell: LinearLayout, RecyclerViewCell<SEUnitandDevices> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    /**
     * These lateinit references are set only in onFinishInflate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var unitName: TextView
    lateinit var primaryImage: ImageView
    lateinit var secondaryImage: ImageView
    lateinit var tertiaryImage: ImageView
    lateinit var borderLayout: LinearLayout
    lateinit var outOfRangeTextView: TextView

    override fun onFinishInflate(){
        super.onFinishInflate()
        unitName = findViewById(R.id.unit_name)
        primaryImage = findViewById(R.id.primary_image)
        secondaryImage = findViewById(R.id.secondary_image)
        tertiaryImage = findViewById(R.id.tertiary_image)
        borderLayout = findViewById(R.id.border_layout)
        outOfRangeTextView = findViewById(R.id.out_of_range_tv)
    }

    // Measures with the width for both dimensions so the cell stays square
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec passed in is thrown away, so a cell given 120px of width also measures
        // 120px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun showData(item: SEUnitandDevices) {
        // A fresh model is built on every bind, and every colour, text, image and animation id
        // below is read from it rather than from the item directly.
        val model = ClientUnitViewModel(item, context)
        unitName.text = model.dynamicName

        unitName.setTextColor(model.fontColor)

        //Show/Hide disconnected badge
        val device = item.getFirstDevice(context)
        // With no device or a null state, the badge is hidden, as in a newly inflated cell.
        device?.connectionState?.let {
            // Only Disconnected shows the badge, and every other state hides it; INVISIBLE keeps
            // its layout space, so the rest of the cell does not shift when the badge toggles.
            if(it == ConnectionState.Disconnected){
                outOfRangeTextView.visibility = View.VISIBLE
            } else {
                outOfRangeTextView.visibility = View.INVISIBLE
            }
        } ?: run { outOfRangeTextView.visibility = View.INVISIBLE }

        // Below API 21 none of the tints, image drawables or border stroke are set, so those views
        // keep whatever the layout gave them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            primaryImage.imageTintList = ColorStateList.valueOf(model.fontColor)
            primaryImage.setImageDrawable(model.primaryImage)

            secondaryImage.imageTintList = ColorStateList.valueOf(model.fontColor)
            secondaryImage.setImageDrawable(model.secondaryImage)

            tertiaryImage.imageTintList = ColorStateList.valueOf(model.fontColor)
            tertiaryImage.setImageDrawable(model.tertiaryImage)

            // mutate() gives this cell its own drawable state, so the colour stays off other cells.
            (borderLayout.background.mutate() as GradientDrawable).setStroke(2, model.fontColor)
        }

        //get the animations going if unlocked
        val iDevice = item.getFirstDevice(context)
        // The first device is fetched again here, and a null device or any state other than
        // Unlocked starts no animation; this method starts animations but never clears them.
        if(iDevice?.connectionState == ConnectionState.Unlocked){
            animate(primaryImage, model.primaryOpenAnim)
            animate(secondaryImage, model.secondaryOpenAnim)
            animate(tertiaryImage, model.tertiaryOpenAnim)
        }

    }

    /**
     * An id of -1 means the image has no animation and the view is left alone; any other id is
     * loaded as an animation resource and started on the view at once.
     */
    private fun animate(view: View, animationId: Int){
        if(animationId != -1){
            val animation = AnimationUtils.loadAnimation(context, animationId)
            view.startAnimation(animation)
        }
    }

    /**
     * Asks the shared controller instance to connect with an Unlock request, but only when the
     * first device exists and is in the Discovered state; in every other case it does nothing.
     */
    private fun clickUnlock(item: SEUnitandDevices){
        val iDevice = item.getFirstDevice(context)
        if (iDevice != null) {
            if(iDevice.connectionState == ConnectionState.Discovered){
                val controller = NokeDeviceController.getInstance(context)
                controller.connectToDevice(iDevice, context, NokeDeviceController.RequestType.Unlock )
            }
        }
    }

}
