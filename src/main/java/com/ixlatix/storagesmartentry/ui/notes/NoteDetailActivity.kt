/*
 * Shows one unit note, taken from the launching intent, as a single-section list whose rows are
 * identified by title strings. The rows list drives viewType, bindData and itemTapped, so those
 * three must match on the same title strings. A captured photo comes back through onActivityResult
 * and is uploaded with ApiClient; then updateNoteAndReloadData rebuilds the rows and refreshes the
 * adapter. Deleting the photo, editing the message and completing the note also go through
 * ApiClient, and any returned error is shown with errorDialog. In onCreate, note must be assigned
 * before setListeners, setRows and setAdapter run, because all three depend on it.
 */
package com.ixlatix.storagesmartentry.ui.notes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.helpers.ImageType
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.models.DetailObject
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.UnitNote
import com.ixlatix.storagesmartentry.ui.images.CaptureImageActivity
import com.ixlatix.storagesmartentry.ui.images.ImageDetailDialogFragment
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.DetailCellDelegate
import com.ixlatix.storagesmartentry.views.EditImageCell
import com.ixlatix.storagesmartentry.views.EditImageCellDelegate
import com.ixlatix.storagesmartentry.views.NextCell
import java.io.File

class NoteDetailActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate, EditImageCellDelegate, DetailCellDelegate {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    private lateinit var completeButton: TextView
    private lateinit var note: UnitNote
    /**
     * Holds the display title of each row, except the literal "image" marker for the photo row;
     * rows are matched by string equality against getString results, so the titles used here and
     * in the handlers below must stay identical.
     */
    private var rows: List<String> = mutableListOf()

    companion object {
        // Request code used both by the add-photo row and by the edit-image button, so
        // onActivityResult handles both paths the same way.
        val CAPTURE_IMAGE = 12
        // View type codes returned by viewType and switched on in viewHolder; any code other than
        // BASIC_CELL or IMAGE_CELL inflates a DetailCell.
        val DETAIL_CELL = 1
        val IMAGE_CELL = 2
        val BASIC_CELL = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_detail)
        setViews()
        // Setup after setViews runs only when the intent carries a "note" extra; without it no
        // listener, rows or adapter are set.
        intent?.let { itt ->
            itt.getParcelableExtra<UnitNote>("note")?.let {
                note = it
                setListeners()
                setRows()
                setAdapter()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures and other result codes are ignored, and the note stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CAPTURE_IMAGE -> {
                    data?.let {
                        // The capture screen returns its image as a Uri under the "uri" extra;
                        // toFile accepts only file-scheme Uris.
                        val uri = it.extras?.get("uri") as? Uri
                        uri?.let {image ->
                            uploadImage(image.toFile())
                        }
                    }
                }
            }
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        completeButton = findViewById(R.id.complete_button)
    }

    private fun setListeners() {
        completeButton.setOnClickListener {
            // Completing the note deletes it on the server; the screen closes only when
            // deleteNote's callback reports no error.
            deleteNote(note)
        }
    }

    private fun setRows() {
        // The image row appears only for a non-null, non-empty imageURL, and in that case
        // add_photo is left out. A note with a photo gets 9 rows with "image" first; one without
        // gets 9 rows ending in add_photo on Lollipop and later, and 8 rows on older versions.
        rows = if(note.imageURL != "" && note.imageURL != null) {
            mutableListOf(
                "image",
                getString(R.string.created_date),
                getString(R.string.title),
                getString(R.string.message),
                getString(R.string.comments),
                getString(R.string.created_by),
                getString(R.string.due_date),
                getString(R.string.unit_name),
                getString(R.string.user_name)
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The add-photo row is offered only on Lollipop and later, the same version check that
            // uploadImage applies.
            mutableListOf(
                getString(R.string.created_date),
                getString(R.string.title),
                getString(R.string.message),
                getString(R.string.comments),
                getString(R.string.created_by),
                getString(R.string.due_date),
                getString(R.string.unit_name),
                getString(R.string.user_name),
                getString(R.string.add_photo)
            )
        } else {
            mutableListOf(
                getString(R.string.created_date),
                getString(R.string.title),
                getString(R.string.message),
                getString(R.string.comments),
                getString(R.string.created_by),
                getString(R.string.due_date),
                getString(R.string.unit_name),
                getString(R.string.user_name)
            )
        }
    }

    private fun setAdapter() {
        // The activity is passed in and also set as the delegate, so the AdapterDataSource and
        // AdapterDelegate overrides below supply rows and receive taps.
        adapter = SectionedAdapter(this, this)
        adapter.delegate = this
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * note.imageURL changes at once, while setRows and notifyDataSetChanged are posted to the UI
     * thread. Passing null removes the image row and brings back the add_photo row.
     */
    private fun updateNoteAndReloadData(imageURL: String?) {
        note.imageURL = imageURL
        runOnUiThread {
            setRows()
            adapter.notifyDataSetChanged()
        }
    }

    private fun uploadImage(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The value given to the callback becomes the note's new imageURL; below Lollipop no
            // upload happens at all.
            ApiClient(this).saveImage(ImageType.Note, note.noteUUID, file) {
                updateNoteAndReloadData(it)
            }
        }
    }

    /**
     * Called with the note's UUID. On error a dialog is shown and the note is left as is; on
     * success imageURL is cleared and the list is rebuilt.
     */
    private fun deleteImage(uuid: String) {
        ApiClient(this).deleteImage(ImageType.Note, uuid) {error ->
            error?.let {
                errorDialog(it)
            } ?: run {
                updateNoteAndReloadData(null)
            }
        }
    }

    private fun editNote(message: String) {
        // The "description" entry of the note's dictionary is replaced with the edited text before
        // sending; a successful save shows nothing.
        val noteJson = note.toDict()
        noteJson.put("description", message)
        ApiClient(this).editNote(noteJson) {error ->
            error?.let {
                errorDialog(it)
            }
        }
    }

    private fun deleteNote(note: UnitNote) {
        ApiClient(this).deleteNote(note.noteUUID) {error ->
            error?.let {
                errorDialog(it)
            } ?: run {
                runOnUiThread {
                    finish()
                }
            }
        }
    }

    // - AdapterDataSource
    override fun viewType(indexPath: IndexPath): Int {
        // "image" maps to the image cell, add_photo and comments map to tappable NextCell rows,
        // and every other title maps to a DetailCell.
        val title = rows[indexPath.row]
        return when {
            title == "image" -> {
                IMAGE_CELL
            }
            title == getString(R.string.add_photo) || title == getString(R.string.comments) -> {
                BASIC_CELL
            }
            else -> {
                DETAIL_CELL
            }
        }
    }

    /**
     * The section index is ignored because numberOfSections always returns 1.
     */
    override fun numberOfRows(inSection: Int): Int {
        return rows.count()
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        return when (viewType) {
            BASIC_CELL -> {
                val view = layoutInflater.inflate(R.layout.next_cell, parent, false)
                NextCell(view)
            }
            IMAGE_CELL -> {
                val view = layoutInflater.inflate(R.layout.edit_image_cell, parent, false)
                EditImageCell(view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.detail_cell, parent, false)
                DetailCell(view)
            }
        }
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val title = rows[indexPath.row]
        // Checked on every bind; the ManageNotes permission decides whether the image cell and the
        // message field can be edited.
        val permission = PermissionHelper(this@NoteDetailActivity).has(PermissionHelper.Permission.ManageNotes)
        if (holder is EditImageCell) {
            holder.setup(this)
            holder.downloadImage(this, note.imageURL)
            holder.setEditable(permission)
        }
        if (holder is NextCell) {
            holder.textView.text = title
        }
        if (holder is DetailCell) {
            holder.textView.text = title
            // Titles with no branch here, such as comments, only get their label text.
            when (title) {
                getString(R.string.created_date) -> {
                    val date = note.createdDate()
                    val value = date?.toDateTimeString() ?: ""
                    holder.setup(DetailObject(title, false, value))
                }
                getString(R.string.title) -> {
                    val value = note.heading ?: ""
                    holder.setup(DetailObject(title, false, value))
                }
                getString(R.string.message) -> {
                    val value = note.description ?: ""
                    // Only the message row is editable and passes this activity as its delegate,
                    // so saveTapped only ever receives edits from here.
                    holder.setup(DetailObject(title, permission, value, multiline = true), this)
                }
                getString(R.string.created_by) -> {
                    val value = note.createdByName ?: ""
                    holder.setup(DetailObject(title, false, value))
                }
                getString(R.string.due_date) -> {
                    val date = note.dueDate()
                    // A missing due date shows the "none" string, while the other empty fields
                    // show a blank.
                    var value = date?.toDateTimeString()
                    if (value == null) {
                        value = getString(R.string.none)
                    }
                    holder.setup(DetailObject(title, false, value))
                }
                getString(R.string.unit_name) -> {
                    val value = note.unitName ?: ""
                    holder.setup(DetailObject(title, false, value))
                }
                getString(R.string.user_name) -> {
                    val value = note.assignedUserName ?: ""
                    holder.setup(DetailObject(title, false, value))
                }
            }
        }
    }

    // - AdapterDelegate
    override fun itemTapped(indexPath: IndexPath) {
        // Taps on rows other than add_photo and comments do nothing.
        val title = rows[indexPath.row]
        if (title == getString(R.string.add_photo)) {
            val intent = Intent(this@NoteDetailActivity, CaptureImageActivity::class.java)
            startActivityForResult(intent, CAPTURE_IMAGE)
        } else if(title == getString(R.string.comments)) {
            val intent = Intent(this@NoteDetailActivity, NoteCommentsActivity::class.java)
            // The comments screen receives only the note's UUID under "noteUUID".
            intent.putExtra("noteUUID", note.noteUUID)
            startActivity(intent)
        }
    }

    /**
     * Opens the tapped bitmap in a dialog fragment tagged "image".
     */
    override fun imageTapped(image: Bitmap) {
        val imageDialog = ImageDetailDialogFragment()
        imageDialog.bitmap = image
        imageDialog.show(supportFragmentManager, "image")
    }

    // - EditImageCellDelegate
    override fun editImageTapped() {
        val intent = Intent(this@NoteDetailActivity, CaptureImageActivity::class.java)
        startActivityForResult(intent, CAPTURE_IMAGE)
    }

    /**
     * Asks for confirmation first; the negative button only closes the dialog.
     */
    override fun deleteImageTapped() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_photo)
            .setMessage(R.string.this_cannot_be_undone)
            .setPositiveButton(R.string.delete) { _, _ ->
                deleteImage(note.noteUUID)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
            }
            .create().show()
    }

    // - DetailCellDelegate
    override fun saveTapped(title: String, value: String) {
        // Only saves from the message row are sent, through editNote.
        if (title == getString(R.string.message)) {
            editNote(value)
        }
    }

    // - AdapterDataSource
    override fun numberOfSections(): Int {
        // All rows sit in section 0.
        return 1
    }
}
