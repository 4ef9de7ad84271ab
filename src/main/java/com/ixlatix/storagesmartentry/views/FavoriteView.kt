/*
 * Shows one favorite storage unit as a tile: its name and three layered images, all tinted and
 * styled from a ClientUnitViewModel built in showData. showData also stores the unit, which the
 * tap handler reads later. A tap on the image area starts an unlock connection to the unit's first
 * device only when that device is just discovered, and records the use. Open animations play only
 * when that device is already unlocked.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.viewmodels.ClientUnitViewModel

class FavoriteView(context: Context) : RelativeLayout(context) {
    var unitandDevices: SEUnitandDevices? = null

    /**
     * Must come before the view properties below: Kotlin runs initializers in declaration order,
     * so without the inflated children findViewById would return null and the non-null fields
     * would fail to initialize.
     */
    init {
        View.inflate(context, R.layout.favorite_view_layout, this)
    }

    private val primaryImage: ImageView = findViewById(R.id.primary_image)
    private val secondaryImage: ImageView = findViewById(R.id.secondary_image)
    private val tertiaryImage: ImageView = findViewById(R.id.tertiary_image)
    private val unitName: TextView = findViewById(R.id.unit_name)
    private val backgroundLayout: RelativeLayout = findViewById(R.id.background_layout)
    private val imageLayout: RelativeLayout = findViewById(R.id.image_layout)

    /**
     * Attached once; the handler reads unitandDevices at tap time, so a tile rebound through
     * showData needs no new listener.
     */
    init {
        imageLayout.setOnClickListener {
            imageTapped()
        }
    }

    fun showData(item: SEUnitandDevices) {
        this.unitandDevices = item
        val clientUnitViewModel = ClientUnitViewModel(item, context, true)
        // The name and all three images share one tint colour resource from the view model,
        // resolved through ContextCompat.
        unitName.text = clientUnitViewModel.dynamicName
        unitName.setTextColor(
            ContextCompat.getColor(
                this@FavoriteView.context,
                clientUnitViewModel.favoriteViewImageTint
            )
        )
        val device = item.getFirstDevice(context)
        if (device != null) {
            @Suppress("UNUSED_VARIABLE")
            val connectionState = device.connectionState
        }

        backgroundLayout.background = clientUnitViewModel.backgroundDrawable
        primaryImage.setImageDrawable(clientUnitViewModel.primaryImage)
        // SRC_ATOP keeps each image's shape and alpha but replaces its colours with the tint.
        primaryImage.setColorFilter(
            ContextCompat.getColor(
                this@FavoriteView.context,
                clientUnitViewModel.favoriteViewImageTint
            ),
            PorterDuff.Mode.SRC_ATOP
        )
        secondaryImage.setColorFilter(
            ContextCompat.getColor(
                this@FavoriteView.context,
                clientUnitViewModel.favoriteViewImageTint
            ),
            PorterDuff.Mode.SRC_ATOP
        )
        secondaryImage.setImageDrawable(clientUnitViewModel.secondaryImage)
        tertiaryImage.setColorFilter(
            ContextCompat.getColor(
                this@FavoriteView.context,
                clientUnitViewModel.favoriteViewImageTint
            ),
            PorterDuff.Mode.SRC_ATOP
        )
        tertiaryImage.setImageDrawable(clientUnitViewModel.tertiaryImage)
        // The first device is looked up again here; a unit with no device never animates.
        if (item.getFirstDevice(context)?.connectionState == ConnectionState.Unlocked) {
            animate(primaryImage, clientUnitViewModel.primaryOpenAnim)
            animate(secondaryImage, clientUnitViewModel.secondaryOpenAnim)
            animate(tertiaryImage, clientUnitViewModel.tertiaryOpenAnim)
        }
    }

    private fun animate(view: View, res: Int) {
        // A resource id of -1 from the view model means that layer has no open animation, so
        // loadAnimation is skipped.
        if (res != -1) {
            val animation = AnimationUtils.loadAnimation(context, res)
            view.startAnimation(animation)
        }
    }

    private fun imageTapped() {
        // Both the first device and the unit must be present; otherwise the tap is ignored.
        unitandDevices?.getFirstDevice(context)?.let { device ->
            unitandDevices?.unit?.let { unit ->
                if (device.connectionState == ConnectionState.Discovered) {
                    NokeDeviceController.getInstance(context).connectToDevice(
                        device,
                        context,
                        NokeDeviceController.RequestType.Unlock
                    )
                    // The count is raised and saved as soon as the unlock request is made, before
                    // the connection result is known; for example, useCount 4 becomes 5 after one
                    // tap.
                    unit.useCount += 1
                    DatabaseHelper(context).updateUnit(unit)
                }
            }
        }
    }
}
