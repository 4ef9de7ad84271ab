/*
 * Parcels a help topic as JSON text: toJson writes the four fields and CREATOR reads them back,
 * with alternateTitle read through getOptionalString. JSONObject.put drops the key for a null
 * alternateTitle, so it comes back absent.
 */
package com.ixlatix.storagesmartentry.models

import com.ixlatix.storagesmartentry.extensions.getOptionalString
import org.json.JSONObject

/** A help topic; iconName names its drawable. */
class HelpModel(val title: String, val iconName: String, val description: String, val alternateTitle: String?) : JsonParcelable() {
    override fun toJson(): JSONObject = JSONObject().put("title", title).put("iconName", iconName)
        .put("description", description).put("alternateTitle", alternateTitle)

    companion object {
        @JvmField
        val CREATOR = jsonCreator {
            HelpModel(it.getString("title"), it.getString("iconName"), it.getString("description"), it.getOptionalString("alternateTitle"))
        }
    }
}
