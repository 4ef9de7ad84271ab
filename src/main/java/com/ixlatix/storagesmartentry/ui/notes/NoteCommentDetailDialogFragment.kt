/*
 * A bottom sheet for one comment on the note named by noteUUID: it edits or deletes an existing
 * comment, or creates one when comment is null. onCreateView inflates the layout, binds the views,
 * fills them from comment and only then adds listeners, so the prefilled text never reaches the
 * text watcher. Each server call passes the returned comment list to delegate on the UI thread and
 * then dismisses the sheet. On error the sheet stays open and the error goes to
 * activity.errorDialog.
 */
package com.ixlatix.storagesmartentry.ui.notes

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.NoteComment

class NoteCommentDetailDialogFragment : BottomSheetDialogFragment() {

    /**
     * Must be assigned before save or delete runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var noteUUID : String
    /**
     * Read once by updateUI, so it must be set before the view is created. Null selects create
     * mode.
     */
    var comment : NoteComment? = null
    var delegate : NoteCommentsDelegate? = null

    private lateinit var commentEditText: EditText
    private lateinit var deleteButton: TextView
    private lateinit var saveButton: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.note_comment_detail_dialog_fragment, container, false)

        setViews(rootView)
        // Runs before setListeners, so setText here does not fire CommentTextWatcher.
        updateUI()
        setListeners()

        return rootView
    }

    private fun setViews(rootView: View) {
        commentEditText = rootView.findViewById(R.id.comment_et)
        deleteButton = rootView.findViewById(R.id.delete_button)
        saveButton = rootView.findViewById(R.id.save_button)

        val activity = activity
        if (activity != null) {
            // SRC_ATOP tints the button background red. When the fragment has no activity the tint
            // is skipped.
            deleteButton.background.setColorFilter(
                ContextCompat.getColor(activity, R.color.nokeRed),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    private fun updateUI() {
        val comment = comment
        if (comment != null) {
            // In edit mode the text starts equal to the stored comment, so there is nothing to
            // save yet.
            setSaveEnabled(false)
            commentEditText.setText(comment.comment)
            deleteButton.visibility = View.VISIBLE
        } else {
            // There is nothing to delete in create mode.
            deleteButton.visibility = View.GONE
        }
    }

    private fun setListeners() {
        debugLog("NOTECOMMENT", "SETTING TEXT WATCHER")
        commentEditText.addTextChangedListener(CommentTextWatcher())
        debugLog("NOTECOMMENT", "SET TEXT WATCHER")

        deleteButton.setOnClickListener {
            deleteCommentDialog()
        }

        saveButton.setOnClickListener {
            saveTapped()
        }
    }

    /**
     * Enabled state and tint change together, and only while attached. With no activity, the
     * button keeps its previous state.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        val activity = this.activity
        if (activity != null) {
            saveButton.isEnabled = enabled
            if (enabled) {
                saveButton.background.setColorFilter(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorPrimary
                    ), PorterDuff.Mode.SRC_ATOP
                )
            } else {
                saveButton.background.setColorFilter(
                    ContextCompat.getColor(
                        activity,
                        R.color.lighterGray
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }

        }
    }

    private fun deleteCommentDialog() {
        val activity = activity
        if (activity != null) {
            // Deletion runs only from the positive button. Cancel just closes the alert.
            val alertDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.delete_comment_confirm)
                .setMessage(R.string.this_cannot_be_undone)
                .setPositiveButton(R.string.delete) { _, _ ->
                    deleteComment()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }

            alertDialog.create().show()
        }
    }

    private fun saveTapped() {
        val activity = activity
        if (activity != null) {
            val comment = comment
            if (comment != null) {
                // Sends the edited text for comment.id. The dismiss and delegate update happen
                // inside runOnUiThread, so the callback may arrive on any thread.
                ApiClient(activity).editNoteComment(comment.id, noteUUID, commentEditText.text.toString()) { error, comments ->
                    if (error != null) {
                        activity.errorDialog(error)
                    } else {
                        activity.runOnUiThread {
                            delegate?.commentsDidChange(comments)
                            dismiss()
                        }
                    }
                }
            } else {
                // Create mode sends only the note id and the current text.
                ApiClient(activity).createNoteComment(noteUUID, commentEditText.text.toString()) { error, comments ->
                    if (error != null) {
                        activity.errorDialog(error)
                    } else {
                        activity.runOnUiThread {
                            delegate?.commentsDidChange(comments)
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun deleteComment() {
        val comment = this.comment
        // Delete is reachable only when comment exists, because updateUI hides the button
        // otherwise.
        if (comment != null) {
            val activity = this@NoteCommentDetailDialogFragment.activity

            if (activity != null) {

                ApiClient(activity).deleteNoteComment(comment.id, noteUUID) { error, comments ->
                    if (error != null) {
                        activity.errorDialog(error)
                    } else {
                        activity.runOnUiThread {
                            delegate?.commentsDidChange(comments)
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps Save enabled only while the text differs from the stored comment.
     */
    private inner class CommentTextWatcher : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun afterTextChanged(s: Editable?) {
            // Only edit mode is tracked. For example, with stored "abc", typing "abcd" enables
            // Save, and deleting back to "abc" disables it again.
            if (comment != null) {
                setSaveEnabled(s.toString() != comment?.comment)
            }
        }
    }
}
