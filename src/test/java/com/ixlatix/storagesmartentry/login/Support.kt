/*
 * Lets the login tests choose a company in SelectCompanyDialogFragment by the name shown in its
 * list.
 */
package com.ixlatix.storagesmartentry.login

import android.widget.ListView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.ui.login.SelectCompanyDialogFragment

/** Taps the company called [name] in the picker. */
fun pickCompany(picker: SelectCompanyDialogFragment, name: String) {
    val list = picker.requireView().findViewById<ListView>(R.id.list_view)
    // first throws if no row matches name. A null view still reaches the item listener.
    val row = (0 until list.count).first { list.getItemAtPosition(it) == name }
    list.performItemClick(null, row, row.toLong())
}
