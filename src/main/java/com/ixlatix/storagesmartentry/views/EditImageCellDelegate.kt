/*
 * Callbacks for an image row's actions. addPhotoTapped does nothing unless overridden.
 */
package com.ixlatix.storagesmartentry.views

import android.graphics.Bitmap

interface EditImageCellDelegate {
    fun editImageTapped()
    fun deleteImageTapped()
    fun imageTapped(image: Bitmap)
    fun addPhotoTapped() {}
}
