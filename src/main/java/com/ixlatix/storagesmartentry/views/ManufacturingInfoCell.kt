/*
 * A RecyclerView holder that shows a device's manufacturing details from a JSON object. It looks
 * up its six text views once, in the constructor. setup fills each view from an optional string
 * field and shows "-" when a key is absent or the whole object is null. The created date is parsed
 * and then reformatted as date and time.
 */
package com.ixlatix.storagesmartentry.views

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper

import org.json.JSONObject

class ManufacturingInfoCell(val view: View): RecyclerView.ViewHolder(view) {
    private val mechRevision: TextView = view.findViewById(R.id.mech_revision)
    private val model: TextView = view.findViewById(R.id.model)
    private val pcbVersion: TextView = view.findViewById(R.id.pcb_version)
    private val pcbIo: TextView = view.findViewById(R.id.pcb_io)
    private val supplier: TextView = view.findViewById(R.id.supplier)
    private val createdDate: TextView = view.findViewById(R.id.created_date)

    fun setup(data: JSONObject?){
        if (data != null) {
            mechRevision.text = data.getOptionalString("mechRevision") ?: "-"
            model.text = data.getOptionalString("model") ?: "-"
            pcbVersion.text = data.getOptionalString("pcbVersion") ?: "-"
            // The JSON key here is the lowercase "pcbio".
            pcbIo.text = data.getOptionalString("pcbio") ?: "-"
            supplier.text = data.getOptionalString("supplier") ?: "-"
            // The string is parsed into a date, then formatted as DATE_AND_TIME using the view's
            // context. A null from the parse or the format step shows "-".
            createdDate.text = DateFormatHelper()
                .date(data.getOptionalString("createdDate"), true)
                ?.let {
                    DateFormatHelper()
                        .string(
                            it,
                            DateFormatHelper.DateType.DATE_AND_TIME,
                            false,
                            view.context
                        )
                } ?: "-"
        } else {
            // A null object resets all six fields to "-", so a reused holder does not keep values
            // from an earlier bind.
            mechRevision.text = "-"
            model.text = "-"
            pcbVersion.text = "-"
            pcbIo.text = "-"
            supplier.text = "-"
            createdDate.text = "-"
        }
    }
}
