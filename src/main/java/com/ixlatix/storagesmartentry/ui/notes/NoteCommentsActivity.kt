/*
 * Shows the comments of one note, identified by the noteUUID intent extra, in a list loaded
 * through ApiClient when the activity is created and again on each swipe-to-refresh. The add
 * button, and taps on the current user's own comments, open NoteCommentDetailDialogFragment with
 * this activity as its delegate. commentsDidChange replaces the shown list with the one it is
 * handed. The comments field and the adapter's items are updated together, and the adapter is
 * changed only inside runOnUiThread.
 */
package com.ixlatix.storagesmartentry.ui.notes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.OnRecyclerViewItemClickListener
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.NoteComment

class NoteCommentsActivity : AppCompatActivity(), OnRecyclerViewItemClickListener<NoteComment>, NoteCommentsDelegate {

    private var comments: List<NoteComment> = emptyList()
    private lateinit var noteUUID: String
    private lateinit var adapter: RecyclerViewAdapter<NoteComment>

    private lateinit var recyclerView: RecyclerView
    lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var addButton: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_comments)

        // The id is read once and passed to every fetch and every detail dialog; a missing extra
        // becomes an empty string rather than null.
        noteUUID = intent.getStringExtra("noteUUID").orEmpty()

        // Views are bound first because setAdapter and setListeners read the lateinit view fields,
        // which throw if read before assignment.
        setViews()
        setAdapter()
        setListeners()

        fetchComments()
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        swipeContainer = findViewById(R.id.swipe_container)
        addButton = findViewById(R.id.add_button)
    }

    private fun setAdapter() {
        // The adapter starts with the empty comments list; rows appear only after setItems is
        // called from a fetch or from commentsDidChange.
        adapter = RecyclerViewAdapter(
            comments,
            this,
            R.layout.note_comment_cell_layout
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setListeners() {
        addButton.setOnClickListener {
            addTapped()
        }

        // The completion passed here hides the refresh spinner; the initial load in onCreate
        // passes none.
        swipeContainer.setOnRefreshListener {
            fetchComments {
                runOnUiThread {
                    swipeContainer.isRefreshing = false
                }
            }
        }
    }

    private fun addTapped() {
        val fragment = NoteCommentDetailDialogFragment()
        fragment.noteUUID = noteUUID
        fragment.delegate = this
        fragment.show(supportFragmentManager, "comments")
    }

    override fun onItemClick(item: NoteComment, position: Int?) {
        val currentUserUUID = SharedPreferencesHelper(this).getUserUUID()
        // Only comments whose userId, as text, equals the stored user UUID open the editor; taps
        // on other comments do nothing.
        if (item.userId.toString() == currentUserUUID) {
            val fragment = NoteCommentDetailDialogFragment()
            fragment.noteUUID = noteUUID
            fragment.comment = item
            fragment.delegate = this
            fragment.show(supportFragmentManager, "comments")
        }
    }

    /**
     * completion is optional and runs once the API callback has handled the result.
     */
    private fun fetchComments(completion: (() -> Unit)? = null) {
        val api = ApiClient(this)
        api.readNoteComments(noteUUID) { error, result ->
            if (error != null) {
                errorDialog(error)
            } else {
                comments = result
                runOnUiThread { adapter.setItems(result) }
            }
            // Runs after a failed read too, so the refresh spinner always stops.
            completion?.invoke()
        }
    }

    override fun commentsDidChange(comments: List<NoteComment>) {
        // Replace the shown list with the changed comments.
        runOnUiThread {
            this.comments = comments
            adapter.setItems(comments)
        }
    }


}
