/*
 * Receives the position of the item that was selected.
 */
package com.ixlatix.storagesmartentry.ui.selection

interface ItemSelectedListener {
    fun itemSelected(position: Int)
}
