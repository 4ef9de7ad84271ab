/*
 * Models a site's install checklist and moves it to and from JSON. parse reads the server shape
 * and toJson writes the same shape, which JsonParcelable uses for parcelling.
 */
package com.ixlatix.storagesmartentry.models

import com.ixlatix.storagesmartentry.extensions.getOptionalString
import org.json.JSONArray
import org.json.JSONObject

/**
 * rawValue is the wire string; parse maps anything other than "complete", including a missing
 * status, to Incomplete.
 */
enum class InstallChecklistStatus(val rawValue: String) {
    Complete("complete"),
    Incomplete("incomplete"),
}

/** A site's install checklist: units done and not done (by unit id), with notes. */
class InstallChecklist(
    val id: Int,
    val completeStatus: InstallChecklistStatus,
    val completeNotes: String?,
    val incompleteNotes: String?,
    val completeUnits: List<Int>,
    val incompleteUnits: List<Int>
) : JsonParcelable() {

    fun completeUnitsJson(): JSONArray = unitsJson(completeUnits)

    fun incompleteUnitsJson(): JSONArray = unitsJson(incompleteUnits)

    /**
     * Unit ids as strings, e.g. [12, 7] becomes ["12", "7"].
     */
    fun completeUnitUUIDs(): List<String> = completeUnits.map { it.toString() }

    fun incompleteUnitUUIDs(): List<String> = incompleteUnits.map { it.toString() }

    override fun toJson(): JSONObject = JSONObject().put("id", id).put("completeStatus", completeStatus.rawValue)
        .put("completeNotes", completeNotes).put("incompleteNotes", incompleteNotes)
        .put("completeUnits", completeUnitsJson()).put("incompleteUnits", incompleteUnitsJson())

    companion object {
        // Wraps each id in an object: [12] becomes [{"id":12}].
        private fun unitsJson(ids: List<Int>) = JSONArray().apply { ids.forEach { put(JSONObject().put("id", it)) } }

        // A missing array gives an empty list, and array!! is reached only when the length came
        // from a non-null array. Each element must be an object with an int id, or JSONException
        // is thrown.
        private fun ids(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it).getInt("id") }

        /** `{id, completeStatus, completeNotes, incompleteNotes, completeUnits: [{"id"}], incompleteUnits: [{"id"}]}` */
        fun parse(json: JSONObject) = InstallChecklist(json.getInt("id"),
            if (json.optString("completeStatus") == InstallChecklistStatus.Complete.rawValue) InstallChecklistStatus.Complete else InstallChecklistStatus.Incomplete,
            json.getOptionalString("completeNotes"), json.getOptionalString("incompleteNotes"),
            ids(json.optJSONArray("completeUnits")), ids(json.optJSONArray("incompleteUnits")))

        // Unparcelling goes through the same parse as server JSON.
        @JvmField
        val CREATOR = jsonCreator(::parse)
    }
}
