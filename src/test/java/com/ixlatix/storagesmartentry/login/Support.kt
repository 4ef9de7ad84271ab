package com.ixlatix.storagesmartentry.login

import android.os.Looper
import android.widget.ListView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.ui.login.SelectCompanyDialogFragment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the stand-in answers on other threads), for at most 10 s. */
fun waitUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** Taps the company called [name] in the picker. */
fun pickCompany(picker: SelectCompanyDialogFragment, name: String) {
    val list = picker.requireView().findViewById<ListView>(R.id.list_view)
    val row = (0 until list.count).first { list.getItemAtPosition(it) == name }
    list.performItemClick(null, row, row.toLong())
}
