/*
 * Computes a RecyclerView DiffUtil result between an old and a new list of units with their
 * devices. Items are matched by unit uuid, and a matched pair counts as unchanged only when the
 * connection state of its first device is equal. The result is computed synchronously on the
 * calling thread.
 */
package com.ixlatix.storagesmartentry.helpers

import androidx.recyclerview.widget.DiffUtil
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices

class DiffUtilHelper {

    fun result(oldItems: List<Any>, newItems: List<SEUnitandDevices>): DiffUtil.DiffResult {

        // The cast is unchecked, so the element type is only enforced when the callbacks read
        // .unit.
        val items = oldItems as List<SEUnitandDevices>

        return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition].unit.uuid == newItems[newItemPosition].unit.uuid
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val newItem = newItems[newItemPosition]
                val oldItem = items[oldItemPosition]

                // Only the first device's connectionState is compared, so changes to other unit
                // fields or to later devices do not mark the item as changed. Two units with no
                // devices both yield null and count as equal.
                return if (newItem.unit.uuid == oldItem.unit.uuid) {
                    val newConnectionState = newItem.devices.map {
                        it.device
                    }.firstOrNull()?.connectionState
                    val oldConnectionState = oldItem.devices.map { it.device }.firstOrNull()?.connectionState
                    newConnectionState == oldConnectionState
                } else {
                    false
                }
            }
        })
    }

    companion object {
        val TAG: String = "DiffUtilHelper"
    }
}
