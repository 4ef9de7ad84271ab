/*
 * A tutorial entry parcelled as JSON. parse requires uuid but reads every other field with
 * optString, and toJson writes all six as non-null strings, so its output always parses back.
 */
package com.ixlatix.storagesmartentry.models

import org.json.JSONObject

class Tutorial(
    val uuid: String,
    val title: String,
    val description: String,
    val externalLink: String,
    val embeddedHTML: String,
    val gifUrl: String
) : JsonParcelable() {
    override fun toJson(): JSONObject = JSONObject().put("uuid", uuid).put("title", title).put("description", description)
        .put("externalLink", externalLink).put("embeddedHTML", embeddedHTML).put("gifUrl", gifUrl)

    companion object {
        /** Missing texts become "". */
        fun parse(json: JSONObject) = Tutorial(json.getString("uuid"), json.optString("title"), json.optString("description"),
            json.optString("externalLink"), json.optString("embeddedHTML"), json.optString("gifUrl"))

        // Parcels are read back with the same parse as server JSON.
        @JvmField
        val CREATOR = jsonCreator(::parse)
    }
}
