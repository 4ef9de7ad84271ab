/*
 * Builds a generic RecyclerView adapter that inflates one layout per item, and that layout's root
 * view must implement RecyclerViewCell. When the list is empty and headerString is set, it shows a
 * single no-units row with that text instead. Rows are filled by the DataBinder when one is given.
 * Otherwise each cell's showData fills it, after the adapter hands it the sharing flag and the
 * client-unit delegates. Items are replaced either through the items setter or setItems, which
 * redraw everything, or through updateItems with a DiffUtil result computed beforehand.
 */
package com.ixlatix.storagesmartentry.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.views.ClientUnitCell
import com.ixlatix.storagesmartentry.views.ClientUnitCellDelegate
import com.ixlatix.storagesmartentry.views.GuideCell
import com.ixlatix.storagesmartentry.views.NoUnitsFoundCell
import com.ixlatix.storagesmartentry.views.RemoteUnlockDelegate

class RecyclerViewAdapter<T>(
    items: List<T>,
    private val onRecyclerViewItemClickListener: OnRecyclerViewItemClickListener<T>?,
    private val layoutId: Int,
    private val dataBinder: DataBinder<T>? = null
) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder<T>>() {

    companion object {
        /**
         * View type for the single empty-list message row.
         */
        const val HEADER = 0
        const val CELL = 1
    }

    /**
     * The cast needs each inflated root to be a View that also implements RecyclerViewCell.
     */
    class ViewHolder<T>(cell: RecyclerViewCell<T>) : RecyclerView.ViewHolder(cell as View) {
        var cell: RecyclerViewCell<T> = cell
    }

    var clientCellDelegate: ClientUnitCellDelegate? = null
    var remoteUnlockDelegate: RemoteUnlockDelegate? = null

    var items: List<T> = items
        /**
         * Renamed for Java so it does not clash with the explicit setItems method. Each assignment
         * redraws all rows.
         */
        @JvmName("assignItems") set(value) { field = value; notifyDataSetChanged() }

    /**
     * The JVM name avoids a signature clash with setSharing below. Neither setter redraws rows, so
     * changes apply only at the next bind.
     */
    @set:JvmName("assignSharing")
    var sharing = false
    @set:JvmName("assignHeaderString")
    var headerString: String? = null

    fun setSharing(sharing: Boolean) { this.sharing = sharing }
    fun setHeaderString(headerString: String?) { this.headerString = headerString }

    override fun getItemViewType(position: Int): Int {
        // For example, with no items and headerString "None", the count is 1 and that row gets
        // HEADER.
        return if (items.isEmpty() && headerString != null) {
            HEADER
        } else {
            CELL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> {
        return if (viewType == HEADER) {
            // The no-units layout root is cast as well, and onBindViewHolder reads it as
            // NoUnitsFoundCell.
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.no_units_layout, parent, false) as RecyclerViewCell<T>
            )
        } else {
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as RecyclerViewCell<T>
            )
        }
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        if (items.isEmpty() && headerString != null) {
            val noUnitsFoundCell = holder.cell as? NoUnitsFoundCell
            noUnitsFoundCell?.textView?.text = headerString
        } else if (dataBinder != null) {
            // The binder gets the bind-time position, while the tap handler below looks the
            // position up again.
            dataBinder.bindData(holder, items[position], position)
            // Taps read the row's position when they happen, since rows a diff moves are not
            // bound again.
            (holder.cell as View).setOnClickListener {
                onRecyclerViewItemClickListener?.onItemClick(items[holder.layoutPosition], holder.layoutPosition)
            }
        } else {
            (holder.cell as? ClientUnitCell)?.sharing = sharing
            (holder.cell as? ClientUnitCell)?.delegate = clientCellDelegate
            (holder.cell as? ClientUnitCell)?.remoteUnlockDelegate = remoteUnlockDelegate
            // The sharing flag and delegates are assigned before showData, so the cell can use
            // them while filling itself.
            holder.cell.showData(items[position])

            (holder.cell as View).setOnClickListener {
                onRecyclerViewItemClickListener?.onItemClick(items[holder.layoutPosition], holder.layoutPosition)
                val guideCell = holder.cell as? GuideCell
                guideCell?.unlockButton?.setOnClickListener {
                    onRecyclerViewItemClickListener?.onItemClick(items[holder.layoutPosition], holder.layoutPosition)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return if (items.isEmpty() && headerString != null) {
            1
        } else {
            items.size
        }
    }

    /**
     * Replaces the list through the property setter and redraws every row.
     */
    fun setItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The diff result must describe the change from the current items to newItems. Items are
     * assigned before dispatch so that any rebinds the updates trigger read the new list.
     */
    fun updateItems(newItems: List<T>, result: DiffUtil.DiffResult) {
        items = newItems
        result.dispatchUpdatesTo(this)
    }
}

/** Fills an item cell itself instead of RecyclerViewCell.showData. */
interface DataBinder<T> {
    /**
     * The position may be null. This adapter always passes the bind position.
     */
    fun bindData(holder: RecyclerViewAdapter.ViewHolder<T>, item: T, position: Int?)
}
