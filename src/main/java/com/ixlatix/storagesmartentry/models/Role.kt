/*
 * A role's name and uuid, parcelled as JSON; parse throws JSONException unless both keys are
 * present.
 */
package com.ixlatix.storagesmartentry.models

import org.json.JSONObject

class Role(val name: String, val uuid: String) : JsonParcelable() {
    override fun toJson(): JSONObject = JSONObject().put("name", name).put("uuid", uuid)

    companion object {
        fun parse(json: JSONObject) = Role(json.getString("name"), json.getString("uuid"))

        @JvmField
        val CREATOR = jsonCreator(::parse)
    }
}
