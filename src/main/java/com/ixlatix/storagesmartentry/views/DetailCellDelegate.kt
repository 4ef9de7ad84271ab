/*
 * Callbacks a detail row makes. editTapped does nothing unless overridden.
 */
package com.ixlatix.storagesmartentry.views

interface DetailCellDelegate {
    fun saveTapped(title: String, value: String)
    fun editTapped(title: String) {}
}
