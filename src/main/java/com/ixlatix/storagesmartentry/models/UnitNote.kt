/*
 * A note on a unit with optional image, text and people fields. The same toJson feeds both
 * parcelling and the server payload returned by toDict, and parse reads it back. Dates stay as
 * strings and are parsed only when asked for.
 */
package com.ixlatix.storagesmartentry.models

import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import org.json.JSONObject
import java.util.Date

/** A task (note) on a unit; dates are server strings. */
class UnitNote(
    val noteUUID: String,
    var imageURL: String?,
    val heading: String?,
    val description: String?,
    val createdByName: String?,
    val unitName: String?,
    val assignedUserName: String?,
    val createdDateString: String,
    val dueDateString: String?
) : JsonParcelable() {

    /**
     * Parsed from the string on each call; nothing is cached.
     */
    fun createdDate(): Date? = DateFormatHelper().date(createdDateString, true)

    fun dueDate(): Date? = DateFormatHelper().date(dueDateString, true)

    /** The note as the server takes it back (ApiClient.editNote). */
    fun toDict(): JSONObject = toJson()

    /**
     * JSONObject.put drops keys whose value is null, so the JSON carries only the fields that have
     * values.
     */
    override fun toJson(): JSONObject = JSONObject().put("noteUUID", noteUUID).put("imageURL", imageURL)
        .put("heading", heading).put("description", description).put("createdByName", createdByName)
        .put("unitName", unitName).put("assignedUserName", assignedUserName)
        .put("createdDate", createdDateString).put("dueDate", dueDateString)

    companion object {
        // Only noteUUID is required; a missing createdDate becomes "" rather than null, matching
        // its non-null type.
        fun parse(json: JSONObject) = UnitNote(json.getString("noteUUID"), json.getOptionalString("imageURL"),
            json.getOptionalString("heading"), json.getOptionalString("description"), json.getOptionalString("createdByName"),
            json.getOptionalString("unitName"), json.getOptionalString("assignedUserName"),
            json.optString("createdDate"), json.getOptionalString("dueDate"))

        @JvmField
        val CREATOR = jsonCreator(::parse)
    }
}
