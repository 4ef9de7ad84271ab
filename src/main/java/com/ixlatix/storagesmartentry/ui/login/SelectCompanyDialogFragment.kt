package com.ixlatix.storagesmartentry.ui.login

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.models.Company

/**
 * Shows a list of company names in a dialog with a transparent window background and reports the
 * tapped Company to the listener. The caller fills companies and sets listener before showing. The
 * cancel button only dismisses. A tap forwards the matching company and then closes the dialog.
 */
class SelectCompanyDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    companion object {
        val TAG = "SelectCompanyDialogFragment"
    }

    var listener: CompanySelectedListener? = null
    /**
     * Read once when the view is created, so later changes do not reach the list already on
     * screen.
     */
    var companies = ArrayList<Company>()

    private lateinit var cancelButton: TextView
    private lateinit var title: TextView
    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.fragment_select_company_dialog, container, false)
        setViews(view)
        setListeners()
        return view
    }

    private fun setViews(view: View) {
        this.listView = view.findViewById(R.id.list_view)
        this.cancelButton = view.findViewById(R.id.cancel)
        this.title = view.findViewById(R.id.title)

        this.context?.let {
            // The names are mapped in list order, so row positions match indexes in companies,
            // which onItemClick relies on.
            ArrayAdapter(it, android.R.layout.simple_spinner_dropdown_item, this.companies.map { company -> company.name }).also { adapter ->
                listView.adapter = adapter
            }
        }
    }

    private fun setListeners() {
        this.cancelButton.setOnClickListener { this.dismiss() }
        this.listView.onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        debugLog(TAG, "Item selected")
        // Without a listener, the tap only closes the dialog.
        this.listener?.companySelected(companies[position])
        dismiss()
    }

}
