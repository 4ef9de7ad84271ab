/*
 * Describes a sectioned list through callbacks: section and row counts, an optional header and
 * per-row view type, holder creation and binding. Only counts, holder creation and row binding
 * must be written, since the defaults give no header and one row type.
 */
package com.ixlatix.storagesmartentry.adapters

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixlatix.storagesmartentry.models.IndexPath

interface AdapterDataSource {
    fun numberOfSections(): Int
    fun numberOfRows(inSection: Int): Int
    fun headerType(inSection: Int): HeaderType = HeaderType.None
    fun titleForHeader(inSection: Int): String? = null
    fun viewForHeader(context: Context, parent: ViewGroup): RecyclerView.ViewHolder? = null
    fun viewType(indexPath: IndexPath): Int = 0
    fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder
    fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath)
    fun bindHeaderData(holder: RecyclerView.ViewHolder, section: Int) {}
}
