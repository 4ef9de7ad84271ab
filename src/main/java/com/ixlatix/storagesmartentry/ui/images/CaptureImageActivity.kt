/*
 * Offers a choice between the camera and the image picker, then writes whichever image comes back
 * to a JPEG in the cache directory and returns the Uri of the resized file to the caller. onCreate
 * only shows the chooser. onActivityResult saves, resizes and finishes for every request code.
 */
package com.ixlatix.storagesmartentry.ui.images

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.ImageResizer
import java.io.File

/** Takes or picks a photo; answers RESULT_OK with a file Uri of the shrunk JPEG in extra "uri". */
class CaptureImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the chooser is not built again, so it appears only on first creation.
        if (savedInstanceState != null) return
        // The item index is also the request code: 0 starts the camera and 1 starts the picker.
        // Cancelling the dialog closes the screen without setting a result.
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo))) { _, which ->
                startActivityForResult(if (which == 0) Intent(MediaStore.ACTION_IMAGE_CAPTURE) else Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), which)
            }
            .setOnCancelListener { finish() }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is written to this one cache file, overwriting the previous capture.
        val file = File(cacheDir, "capture.jpg")
        // The camera answers with a small Bitmap in extra "data", while a picked image arrives as
        // a content Uri in data.data.
        val bitmap = data?.extras?.get("data") as? Bitmap
        val picked = data?.data
        val saved = when {
            resultCode != RESULT_OK -> false
            // compress reports whether the JPEG was written; it is written at quality 90.
            bitmap != null -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // openInputStream may give null, so the copy counts as saved only when a stream was
            // opened.
            picked != null -> contentResolver.openInputStream(picked)?.use { input -> file.outputStream().use { input.copyTo(it) } } != null
            else -> false
        }
        // Only a saved file is resized, with 1024 as the resizer's size argument, and returned. On
        // any failure the screen finishes with no result set, which the caller sees as cancelled.
        if (saved) setResult(RESULT_OK, Intent().putExtra("uri", Uri.fromFile(ImageResizer().resizeImage(this, file, 1024))))
        finish()
    }
}
