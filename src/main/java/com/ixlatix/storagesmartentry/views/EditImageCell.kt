/*
 * Binds one image row of a recycler list. It shows either a decoded local photo with edit and
 * delete actions, or an add-photo prompt, and can also fetch a remote image through ApiClient.
 * Every tap goes to the EditImageCellDelegate stored by the last setup call. downloadImage reads
 * that stored delegate later, so setup must run first for taps on downloaded images to be
 * reported.
 */
package com.ixlatix.storagesmartentry.views

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import java.io.File

class EditImageCell(val view: View) : RecyclerView.ViewHolder(view) {

    val imageView: ImageView
    private val actionView: LinearLayout
    private val editButton: ImageView
    private val deleteButton: ImageView
    private val addPhotoButton: TextView

    /**
     * Nullable because downloadImage can run before any setup; in that case taps on the downloaded
     * image do nothing.
     */
    private var delegate: EditImageCellDelegate? = null

    init {
        imageView = view.findViewById(R.id.image)
        actionView = view.findViewById(R.id.action_view)
        editButton = view.findViewById(R.id.edit_button)
        deleteButton = view.findViewById(R.id.delete_button)
        addPhotoButton = view.findViewById(R.id.add_photo_tv)
    }

    /**
     * Wires only the edit and delete buttons; visibility and the image click are left as earlier
     * binds set them.
     */
    fun setup(delegate: EditImageCellDelegate) {
        this.delegate = delegate
        editButton.setOnClickListener {
            delegate.editImageTapped()
        }
        deleteButton.setOnClickListener {
            delegate.deleteImageTapped()
        }
    }

    /**
     * With a file, the photo and its action row are shown and the add prompt is hidden; with null
     * it is the reverse, and only the add prompt gets a listener.
     */
    fun setup(file: File?, delegate: EditImageCellDelegate) {
        this.delegate = delegate
        if (file != null) {
            // Decoded once and captured by the click handler, so a tap passes the same bitmap that
            // is displayed.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            imageView.setImageBitmap(bitmap)
            imageView.setOnClickListener {
                delegate.imageTapped(bitmap)
            }
            editButton.setOnClickListener {
                delegate.editImageTapped()
            }
            deleteButton.setOnClickListener {
                delegate.deleteImageTapped()
            }
            addPhotoButton.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            actionView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
            actionView.visibility = View.GONE
            addPhotoButton.visibility = View.VISIBLE
            addPhotoButton.setOnClickListener {
                delegate.addPhotoTapped()
            }
        }
    }

    fun downloadImage(activity: Activity, url: String?) {
        if (url != "" && url != null) {
            // The edit/delete row shows only when the ManageLocks permission is held and the
            // device runs Lollipop or newer; if either fails, the row is hidden.
            actionView.visibility =
                if (PermissionHelper(activity).has(PermissionHelper.Permission.ManageLocks) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            ApiClient(activity).downloadImage(url) { _, file ->
                activity.runOnUiThread {
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    imageView.setImageBitmap(bitmap)
                    imageView.setOnClickListener {
                        delegate?.imageTapped(bitmap)
                    }
                }
            }
        }
    }

    fun setEditable(editable: Boolean) {
        if (editable) {
            actionView.visibility = View.VISIBLE
        } else {
            actionView.visibility = View.GONE
        }
    }
}
