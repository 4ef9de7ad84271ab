/*
 * Click callback that passes the item and its position, which may be null.
 */
package com.ixlatix.storagesmartentry.adapters

interface OnRecyclerViewItemClickListener<T> {
    fun onItemClick(item: T, position: Int?)
}
