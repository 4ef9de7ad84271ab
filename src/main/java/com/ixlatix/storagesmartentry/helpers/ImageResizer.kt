/*
 * Loads a photo file and rotates it upright according to its EXIF orientation. When the photo is
 * rotated or wider than the requested width, it is scaled to at most that width, compressed as
 * JPEG and written to a new file named by timestamp. Otherwise the original file is returned
 * untouched. The output goes to the app-named folder in the first external media directory, or to
 * the internal files directory when that folder is not available.
 */
package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.ixlatix.storagesmartentry.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class ImageResizer {

    /**
     * Rotates and resizes a photo
     */
    fun resizeImage(context: Context, file: File, destWidth: Int): File {

        // Resize the photo
        val initialBitmap = BitmapFactory.decodeFile(file.absolutePath)
        // The EXIF data is read separately because decodeFile returns the pixels as stored,
        // without applying orientation.
        val exif = ExifInterface(file.absolutePath)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val degrees: Float = exifToDegrees(orientation)

        val matrix = Matrix()
        // Only 90, 180 and 270 yield a non-zero angle; mirrored or undefined orientations rotate
        // by 0 degrees, which leaves the bitmap unchanged.
        if (orientation != 0) {
            matrix.preRotate(degrees)
        }

        // For 90 or 270 degrees the rotated bitmap swaps width and height, so the size checks
        // below use the upright dimensions.
        val finalBitmap = Bitmap.createBitmap(initialBitmap, 0, 0, initialBitmap.width, initialBitmap.height, matrix, false)

        val sourceWidth = finalBitmap.width
        val sourceHeight = finalBitmap.height

        var scaledBitmap = finalBitmap
        var fos: FileOutputStream
        var photoFile: File? = file
        val bos: ByteArrayOutputStream

        // A rotated photo is saved too, even when it is not wider than destWidth.
        if (sourceWidth > destWidth || degrees != 0f) {
            // Keep the aspect ratio without truncating the scale factor
            val width = minOf(destWidth, sourceWidth)
            // Example: a 4000x3000 photo with destWidth 1024 gives 3000*1024/4000 = 768. A rotated
            // photo narrower than destWidth keeps its size. Multiplying as Long keeps large
            // dimensions from overflowing.
            val height = (sourceHeight.toLong() * width / sourceWidth).toInt()

            scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, width, height, false)

            bos = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)

            // Names use millisecond timestamps, so two saves within the same millisecond write to
            // the same path.
            photoFile = File(
                getOutputDirectory(context),
                SimpleDateFormat(
                    FILENAME_FORMAT, Locale.US
                ).format(System.currentTimeMillis()) + ".jpg"
            )

            fos = FileOutputStream(photoFile)
            fos.write(bos.toByteArray())
            fos.close()
        }

        // photoFile starts as the input file and is only reassigned to a new file, so it is never
        // null here.
        return photoFile!!
    }


    private fun getOutputDirectory(context: Context): File {
        // externalMediaDirs can contain null entries when storage is unavailable; the null check
        // and the exists check both fall back to filesDir.
        val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
            File(it, context.resources.getString(R.string.app_name)).apply {
                mkdirs()
            }
        }
        return if (mediaDir != null && mediaDir.exists()) mediaDir else context.filesDir
    }

    private fun exifToDegrees(exifOrientation: Int): Float {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90f
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180f
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270f
            }
            else -> {
                0f
            }
        }
    }

    companion object {
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
    }
}
