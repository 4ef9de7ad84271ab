/*
 * Binds one unit row in a RecyclerView: setUp takes the display name and icon from a
 * ClientUnitViewModel built for the unit and sets up the unlock button.
 */
package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.viewmodels.ClientUnitViewModel

class UnitCell(val view: View) : RecyclerView.ViewHolder(view) {
    var name: TextView = view.findViewById(R.id.name_view)
    val mac: TextView = view.findViewById(R.id.detail_view)
    var icon: ImageView = view.findViewById(R.id.image_view)
    var unlock: ConnectionStateButton = view.findViewById(R.id.unlock_btn)

    fun setUp(unit: SEUnitandDevices) {
        val model = ClientUnitViewModel(unit, view.context)

        name.text = model.name
        icon.setImageDrawable(model.icon)

        unlock.hardwareType = unit.unit.iconType
        // Each bind resets the button to Disconnected, passed as the enum ordinal, so a recycled
        // row does not keep the previous unit's state.
        unlock.connectionState = ConnectionState.Disconnected.ordinal
    }
}
