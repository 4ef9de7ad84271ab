package com.ixlatix.storagesmartentry.adapters

/** Implemented by the root View of a RecyclerViewAdapter item layout. */
interface RecyclerViewCell<T> {
    fun showData(item: T)
}
