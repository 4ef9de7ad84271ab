/*
 * Fills the row's three text views each time showData runs, finding them by id on every call
 * rather than caching them.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.models.NoteComment

/** Root of note_comment_cell_layout: the author, the text and the date of a comment. */
class NoteCommentCell(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), RecyclerViewCell<NoteComment> {
    override fun showData(item: NoteComment) {
        findViewById<TextView>(R.id.title).text = item.nameString()
        findViewById<TextView>(R.id.text_view).text = item.comment
        // When dateString gives null the date line is set to empty. A recycled row therefore never
        // shows an earlier comment's date.
        findViewById<TextView>(R.id.subtitle).text = item.dateString() ?: ""
    }
}
