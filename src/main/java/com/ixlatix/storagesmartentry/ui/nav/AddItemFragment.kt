/*
 * Shows a full-screen dialog with up to three "add" rows, chosen by the user's role and
 * permissions, and reports which row was tapped to a listener as a key string. onCreateView
 * inflates the layout, binds the views in setViews, then fills texts and click handlers in
 * setLabels. The dialog dismisses itself only from the background view; a row tap just calls the
 * delegate.
 */
package com.ixlatix.storagesmartentry.ui.nav

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.PermissionHelper

class AddItemFragment : DialogFragment() {

    /**
     * Assigned by the host; while it is null, row taps do nothing because clickedItem uses a safe
     * call.
     */
    var delegate: AddFragmentListener? = null

    interface AddFragmentListener {
        fun onItemSelected(title: String)
    }

    /**
     * These key strings are what onItemSelected receives to identify the tapped row.
     */
    companion object {
        const val ADD_FOB = "add fob"
        const val ADD_TENANT_FOB = "add tenant fob"
        const val ADD_USER = "add user"
        const val ADD_SERVICE_USER = "add service user"
        const val ADD_UNIT = "add unit"
    }

    private lateinit var firstAddText: TextView
    private lateinit var secondAddText: TextView
    private lateinit var thirdAddText: TextView

    private lateinit var firstAddLayout: LinearLayout
    private lateinit var secondAddLayout: LinearLayout
    private lateinit var thirdAddLayout: LinearLayout

    private lateinit var firstAddArrow: ImageView
    private lateinit var secondAddArrow: ImageView
    private lateinit var thirdAddArrow: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.dialog_add_item, container, false)
        // Only sets gravity; the full-screen size is applied later in onStart.
        dialog?.window?.attributes?.gravity = Gravity.FILL_HORIZONTAL
        // setViews must run before setLabels, because setLabels writes to the lateinit fields and
        // would throw if they were unassigned.
        setViews(view)
        setLabels()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, after the dialog window exists, so both width and height fill the
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun setViews(view: View) {
        // Tapping the background closes the dialog without notifying the delegate.
        view.findViewById<View>(R.id.dismiss_view).setOnClickListener { dismiss() }
        firstAddLayout = view.findViewById(R.id.first_add_layout)
        firstAddArrow = view.findViewById(R.id.first_add_arrow)
        secondAddLayout = view.findViewById(R.id.second_add_layout)
        secondAddArrow = view.findViewById(R.id.second_add_arrow)
        thirdAddLayout = view.findViewById(R.id.third_add_layout)
        thirdAddArrow = view.findViewById(R.id.third_add_arrow)
        firstAddText = view.findViewById(R.id.first_add_title)
        secondAddText = view.findViewById(R.id.second_add_title)
        thirdAddText = view.findViewById(R.id.third_add_title)
    }

    private fun setLabels() {
        // When no activity is attached, no texts or listeners are set and the rows do nothing.
        activity?.let { act ->
            val isClient = PermissionHelper(act).isClient()
            // Clients see two rows: "share unit" reports ADD_USER and the second row reports
            // ADD_FOB; the third row is hidden.
            if (isClient) {
                firstAddText.text = getString(R.string.share_unit)
                firstAddLayout.setOnClickListener { clickedItem(ADD_USER) }
                // The row and its arrow both send the same key, so either tap target works.
                firstAddArrow.setOnClickListener { clickedItem(ADD_USER) }
                secondAddText.text = getString(R.string.add_fob)
                secondAddLayout.setOnClickListener { clickedItem(ADD_FOB) }
                secondAddArrow.setOnClickListener { clickedItem(ADD_FOB) }
                thirdAddLayout.visibility = View.GONE
            } else {
                firstAddText.text = getString(R.string.add_unit_controller)
                firstAddLayout.setOnClickListener { clickedItem(ADD_UNIT) }
                firstAddArrow.setOnClickListener { clickedItem(ADD_UNIT) }
                secondAddText.text = getString(R.string.add_fob_to_tenant)
                secondAddLayout.setOnClickListener { clickedItem(ADD_TENANT_FOB) }
                secondAddArrow.setOnClickListener { clickedItem(ADD_TENANT_FOB) }
                thirdAddText.text = act.getString(R.string.add_service_user)
                thirdAddLayout.setOnClickListener { clickedItem(ADD_SERVICE_USER) }
                thirdAddArrow.setOnClickListener { clickedItem(ADD_SERVICE_USER) }
                // For example, a non-client without ManageServiceUsers sees only the
                // unit-controller and tenant-fob rows.
                if (!PermissionHelper(act).has(PermissionHelper.Permission.ManageServiceUsers)) {
                    thirdAddLayout.visibility = View.GONE
                }
            }
        }
    }

    /**
     * This is the single path by which every row's key reaches the delegate.
     */
    private fun clickedItem(title: String) {
        delegate?.onItemSelected(title)
    }
}
