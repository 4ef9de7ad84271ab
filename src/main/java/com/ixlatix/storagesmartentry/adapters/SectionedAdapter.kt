/*
 * Flattens a sectioned data source into one RecyclerView list, where each section with a header
 * takes one extra position before its rows. Every adapter callback maps the flat position to a
 * section and row through indexPath, with row -1 marking a header. It then asks the data source
 * for view types, holders and bound data. Built-in header holders are created here, custom ones by
 * the data source, and row taps go to the optional delegate.
 */
package com.ixlatix.storagesmartentry.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.models.IndexPath

class SectionedAdapter(val context: Context, private val dataSource: AdapterDataSource) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Renames the generated JVM setter so it does not clash with the explicit setDelegate
     * function, which has the same JVM signature.
     */
    @set:JvmName("assignDelegate")
    var delegate: AdapterDelegate? = null

    fun setDelegate(delegate: AdapterDelegate?) { this.delegate = delegate }

    companion object {
        val TAG: String = SectionedAdapter::class.java.simpleName
        /**
         * Row view types from the data source should avoid these two values, since
         * onCreateViewHolder sends them to header creation.
         */
        const val HEADER_VIEW_TYPE = 1000
        const val USER_CREATED_HEADER = 1001
    }

    private inner class BasicHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) { val title: TextView = view.findViewById(R.id.text_view) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_VIEW_TYPE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.section_header, parent, false)
                BasicHeaderViewHolder(view)
            }
            USER_CREATED_HEADER -> {
                // A custom header needs a non-null holder from viewForHeader; a null result throws
                // a NullPointerException here.
                dataSource.viewForHeader(context, parent)!!
            }
            else -> {
                dataSource.viewHolder(viewType, context, parent)
            }
        }
    }

    override fun getItemCount(): Int {
        val numberOfSections = dataSource.numberOfSections()
        var count = 0
        (0 until numberOfSections).forEach { section ->
            count += dataSource.numberOfRows(section)
            if (this.sectionHasHeaders(section)) { count++ }
        }
        debugLog("Unit", "ITEM COUNT: $count")
        return count
    }

    override fun getItemViewType(position: Int): Int {
        val indexPath = this.indexPath(position)
        return if (indexPath.row == -1) {
            if (dataSource.headerType(indexPath.section) == HeaderType.Custom) USER_CREATED_HEADER else HEADER_VIEW_TYPE
        } else {
            dataSource.viewType(indexPath)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val indexPath = this.indexPath(position)
        if (indexPath.row == -1) {
            if (dataSource.headerType(indexPath.section) == HeaderType.Custom) {
                dataSource.bindHeaderData(holder, indexPath.section)
            } else {
                (holder as? BasicHeaderViewHolder)?.title?.text = dataSource.titleForHeader(indexPath.section)
            }
        } else {
            dataSource.bindData(holder, this.indexPath(position))
            // The listener is replaced on each bind and reports the index path computed for this
            // binding.
            holder.itemView.setOnClickListener { delegate?.itemTapped(indexPath) }
        }
    }

    private fun sectionHasHeaders(section: Int): Boolean { return (dataSource.headerType(section) == HeaderType.Custom || dataSource.titleForHeader(section) != null)}

    private fun section(forPosition: Int): Int {
        if (dataSource.numberOfSections() == 0) { return 0 }

        // Holds the last flat position of each section seen so far; for row counts [2,3] with both
        // sections headed, it becomes 2 then 6, so position 4 passes only the first and lands in
        // section 1.
        var last = -1 //-1 because the initial header will be at position 0
        var section = 0
        (0 until dataSource.numberOfSections()).forEach { i ->
            last += dataSource.numberOfRows(i)
            if (this.sectionHasHeaders(i)) { last++ }
            if (forPosition > last) { section ++ }
        }
        return section
    }

    private fun row(forPosition: Int, section: Int): Int {
        var last = 0
        (0..section).forEach { i ->
            last += dataSource.numberOfRows(i)
            if (this.sectionHasHeaders(i)) { last++ }
        }

        val rows = dataSource.numberOfRows(section)
        // Counts back from the end of the section: in the same example position 4 gives last 7,
        // difference 3 and row 0, while position 3 gives row -1, the header.
        val difference = last - forPosition
        return rows - difference
    }

    private fun indexPath(forPosition: Int): IndexPath { return IndexPath(this.section(forPosition), this.row(forPosition, this.section(forPosition))) }
}
