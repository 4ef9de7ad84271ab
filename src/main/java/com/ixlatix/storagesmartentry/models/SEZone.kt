/*
 * A zone's uuid and name, parcelled as JSON; as a data class it compares by both fields.
 */
package com.ixlatix.storagesmartentry.models

import org.json.JSONObject

data class SEZone(val uuid: String, val name: String) : JsonParcelable() {
    override fun toJson(): JSONObject = JSONObject().put("uuid", uuid).put("name", name)

    companion object {
        fun parse(json: JSONObject) = SEZone(json.getString("uuid"), json.getString("name"))

        @JvmField
        val CREATOR = jsonCreator(::parse)
    }
}
