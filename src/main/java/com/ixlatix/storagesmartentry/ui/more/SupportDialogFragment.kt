/*
 * Shows a support options dialog that the user can close only through its own buttons.
 * onCreateView inflates the layout, then setViews binds the TextViews and picks which are visible
 * from the PermissionHelper role check and the two hide flags. setListeners then sends each tap to
 * a private handler, which calls the matching delegate method and dismisses. The hide flags are
 * read once during onCreateView, so set them before the dialog is shown.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class SupportDialogFragment : DialogFragment() {

    /**
     * When this is null, every button still dismisses the dialog but nothing is notified.
     */
    var delegate: SupportDialogListener ?= null

    private lateinit var cancel: TextView
    private lateinit var faqs: TextView
    private lateinit var viewTenantSupport: TextView
    private lateinit var callSupport: TextView
    private lateinit var callFrontDesk: TextView
    private lateinit var submitTicket: TextView
    private lateinit var message: TextView

    /**
     * Setting this after the view has been created does not hide a button that is already showing.
     */
    var hideFaqsButton: Boolean = false
    var hideTenantSupportButton: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.support_dialog_fragment, container, false)
        // Turns off dismissal by the back button and by touching outside, so only the buttons can
        // close the dialog.
        isCancelable = false
        setViews(view)
        setListeners()
        return view
    }

    private fun setViews(view: View) {
        faqs = view.findViewById(R.id.faqs)
        message = view.findViewById(R.id.message_tv)
        viewTenantSupport = view.findViewById(R.id.view_tenant_support)
        callSupport = view.findViewById(R.id.call_support)
        callFrontDesk = view.findViewById(R.id.call_front_desk)
        submitTicket = view.findViewById(R.id.submit_support_ticket)
        cancel = view.findViewById(R.id.cancel)

        // With no attached activity the role check is skipped and the layout's default visibility
        // stays.
        activity?.let {
            // Client users get the front desk button. Everyone else loses the message and gets
            // call support and ticket buttons instead.
            if (PermissionHelper(it).isClient()) {
                callFrontDesk.visibility = View.VISIBLE
            } else {
                message.visibility = View.GONE
                callSupport.visibility = View.VISIBLE
                submitTicket.visibility = View.VISIBLE
            }
        }

        // Runs after the role block, so these flags override it.
        if (hideFaqsButton) { faqs.visibility = View.GONE }
        if (hideTenantSupportButton) { viewTenantSupport.visibility = View.GONE }
    }

    private fun setListeners() {
        faqs.setOnClickListener { faqsTapped() }
        viewTenantSupport.setOnClickListener { viewTenantSupportTapped() }
        callFrontDesk.setOnClickListener { callFrontDeskTapped() }
        callSupport.setOnClickListener { callUsTapped() }
        submitTicket.setOnClickListener { submitTicketTapped() }
        cancel.setOnClickListener { cancelTapped() }
    }

    private fun faqsTapped() {
        // The delegate is told before the dialog dismisses itself.
        delegate?.faqsTapped()
        dismiss()
    }

    private fun viewTenantSupportTapped() {
        delegate?.viewTenantSupportTapped()
        dismiss()
    }

    private fun callUsTapped() {
        delegate?.callSupportTapped()
        dismiss()
    }

    private fun callFrontDeskTapped() {
        delegate?.callFrontDeskTapped()
        dismiss()
    }

    private fun submitTicketTapped() {
        delegate?.submitTicketTapped()
        dismiss()
    }

    private fun cancelTapped() {
        dismiss()
    }

    // Today at 20:00 US Eastern time
    private fun supportEndTime(): Date {
        val calendar = Calendar.getInstance()
        // Because the zone is set before the fields, the date is the Eastern date. At 02:00 UTC,
        // Eastern is still on the previous day, so the result is the previous day's 20:00 Eastern.
        calendar.timeZone = TimeZone.getTimeZone("US/Eastern")
        calendar.set(Calendar.HOUR_OF_DAY, 20)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    // Today at 08:00 US Eastern time
    private fun supportStartTime(): Date {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("US/Eastern")
        calendar.set(Calendar.HOUR_OF_DAY, 8)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    private fun withinSupportHours(): Boolean {
        // Both comparisons are strict, so exactly 08:00:00.000 counts as outside the support
        // hours.
        return (Date().compareTo(supportStartTime()) > 0) && ((Date().compareTo(supportEndTime()) < 0))
    }

    interface SupportDialogListener {
        fun faqsTapped()
        fun viewTenantSupportTapped()
        fun callSupportTapped()
        fun callFrontDeskTapped()
        fun submitTicketTapped()
    }

    companion object {
        val TAG = SupportDialogFragment::class.java.simpleName
    }
}
