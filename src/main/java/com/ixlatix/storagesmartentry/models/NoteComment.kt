/*
 * Holds one comment on a note as read from JSON, and formats its creation date and author name for
 * display. parse fills each field it gets no value for with 0 or an empty string instead of
 * failing, so dateString and nameString must cope with empty values.
 */
package com.ixlatix.storagesmartentry.models

import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.extensions.getOptionalInt
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import org.json.JSONObject

data class NoteComment(
    val id: Int,
    val noteUUID: String,
    val firstName: String,
    val lastName: String,
    val userId: Int,
    val comment: String,
    val createdDate: String
) {
    fun dateString(): String? {
        // Returns null when the helper gives no date for createdDate, so callers must handle a
        // missing date string.
        val date = DateFormatHelper().date(createdDate, true) ?: return null
        return date.toDateTimeString()
    }

    fun nameString(): String {
        // An empty last name gives just the first name with no trailing space; first "A" with last
        // "B" gives "A B".
        return if (lastName == "") firstName
        else "$firstName $lastName"
    }

    companion object {
        fun parse(commentData: JSONObject): NoteComment {
            return NoteComment(
                id = commentData.getOptionalInt("id") ?: 0,
                noteUUID = commentData.getOptionalString("noteUUID") ?: "",
                firstName = commentData.getOptionalString("firstName") ?: "",
                lastName = commentData.getOptionalString("lastName") ?: "",
                userId = commentData.getOptionalInt("userID") ?: 0,
                comment = commentData.getOptionalString("comment") ?: "",
                createdDate = commentData.getOptionalString("createdDate") ?: ""
            )
        }
    }
}
