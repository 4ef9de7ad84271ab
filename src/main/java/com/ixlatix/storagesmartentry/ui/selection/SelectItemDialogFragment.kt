/*
 * Shows a dialog with a heading and a tappable list of strings, then reports the chosen position
 * to a listener and closes. The secondary constructor stores the title, the strings and the
 * listener. onCreateView inflates the layout, binds the views, wires the cancel button and row
 * clicks, and fills the list through an ArrayAdapter. Tapping a row calls itemSelected with its
 * index and then dismisses. Cancel only dismisses, so the listener is not called.
 */
package com.ixlatix.storagesmartentry.ui.selection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.ixlatix.storagesmartentry.R

class SelectItemDialogFragment() : DialogFragment(), AdapterView.OnItemClickListener {

    private lateinit var nameTextView: TextView
    private lateinit var listView: ListView
    private lateinit var cancelButton: TextView

    private var title = ""
    private var titles = listOf<String>()
    lateinit var listener: ItemSelectedListener

    /**
     * Use this constructor to show the dialog with content. The no-argument one leaves the title
     * empty, the list empty and the listener uninitialized.
     */
    constructor(title: String, titles: List<String>, listener: ItemSelectedListener) : this() {
        this.title = title
        this.titles = titles
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment manager recreates the dialog through the empty constructor, without the
        // titles or a listener to report to, so a recreated dialog closes.
        if (!this::listener.isInitialized) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_select_item_dialog, container, false)
        setViews(view)
        setListeners()

        // With no attached context, no adapter is set and the list shows no rows.
        context?.let{
            val adapter = ArrayAdapter(it, R.layout.support_simple_spinner_dropdown_item, titles)
            listView.adapter = adapter
        }

        return view
    }

    private fun setViews(view: View) {
        nameTextView = view.findViewById(R.id.title)
        listView = view.findViewById(R.id.list_view)
        cancelButton = view.findViewById(R.id.cancel)
        nameTextView.text = title
    }

    private fun setListeners() {
        cancelButton.setOnClickListener {
            cancelTapped()
        }
        listView.onItemClickListener = this
    }

    private fun cancelTapped() {
        dismiss()
    }

    /**
     * position is the zero-based index into titles, so tapping the third row passes 2. The
     * listener runs before the dialog is dismissed.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        listener.itemSelected(position)
        dismiss()
    }
}
