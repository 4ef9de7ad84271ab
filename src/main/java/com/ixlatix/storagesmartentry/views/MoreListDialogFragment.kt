/*
 * The option labels travel in the fragment arguments, which newInstance sets, so they are still
 * there if the fragment is recreated. onCreateView builds a plain ListView from them.
 */
package com.ixlatix.storagesmartentry.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment

/** A list of options; the host activity, a [Listener], is told which one was tapped. */
class MoreListDialogFragment : DialogFragment() {

    interface Listener {
        fun onItemClicked(position: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // requireArguments throws if the fragment was created without arguments. The !! fails if
        // the list key is missing, so build this only through newInstance.
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, requireArguments().getStringArrayList(ITEMS)!!)
        list.setOnItemClickListener { _, _, position, _ ->
            (activity as? Listener)?.onItemClicked(position)
            dismiss()
        }
        return list
    }

    companion object {
        private const val ITEMS = "items"

        fun newInstance(items: ArrayList<String>) = MoreListDialogFragment().apply {
            arguments = Bundle().apply { putStringArrayList(ITEMS, items) }
        }
    }
}
