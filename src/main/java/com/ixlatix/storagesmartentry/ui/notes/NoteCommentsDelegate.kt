/*
 * Receives the updated list of note comments after they change.
 */
package com.ixlatix.storagesmartentry.ui.notes

import com.ixlatix.storagesmartentry.models.NoteComment

interface NoteCommentsDelegate {
    fun commentsDidChange(comments: List<NoteComment>)
}
