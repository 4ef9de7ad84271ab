/*
 * Shows a two-column grid of help topics and sends each tap to a detail screen, a support dialog,
 * an external web page or a phone call. The activity serves as both the data source and the
 * delegate of SectionedAdapter, so the rows array built in onCreate drives the cell count, the
 * cell binding and the tap handling by index. Calls go through call(). When CALL_PHONE is not yet
 * granted, call() keeps the number pending and the permission callback tries it again. Payment
 * tiles look up the selected site's URL and ask for confirmation before leaving the app.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.toast
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.HelpModel
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.HelpGridViewCell

class HelpAndSupportActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate, SupportDialogFragment.SupportDialogListener {

    /**
     * Number waiting for the CALL_PHONE grant. Only call() sets it, when permission is missing,
     * and each call() clears it first.
     */
    private var phoneNumber: String? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var rows: Array<HelpModel>

    companion object {
        val TAG: String = HelpAndSupportActivity::class.java.simpleName
        private const val CALL_PHONE_REQUEST_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_and_support)
        // Order matters. recyclerView and rows are lateinit, and the adapter's count and bind
        // callbacks read both, so setAdapter must run last.
        setViews()
        setRows()
        setAdapter()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CALL_PHONE_REQUEST_CODE -> {
                // An empty result array counts as a denial and shows the toast. On a grant, call()
                // runs again with the stored number and now takes the permitted branch.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    phoneNumber?.let{ call(it) }
                } else {
                    toast(getString(R.string.phone_permission_denied))
                }
            }
        }
    }

    fun setViews() {
        recyclerView = findViewById(R.id.recycler_view);
    }

    private fun setRows() {
        // The flavor decides the payment tile. With canMakePayment it shows a payment tile,
        // otherwise a web-pages tile, and itemTapped sends both icon names to makePaymentTapped.
        var paymentName = ""
        var paymentImage = ""
        if (FlavorDefines.canMakePayment) {
            paymentName = getString(R.string.make_a_payment)
            paymentImage = "make_payment"
        } else {
            paymentName = getString(R.string.my_pages)
            paymentImage = "web_icon"
        }
        // Each icon name does two jobs. HelpDetailActivity loads the drawable by this name, and
        // itemTapped switches on it, so renaming one means updating the other. Only openGate has
        // an alternate title, which the detail screen shows in place of the title.
        val startHere = HelpModel(getString(R.string.start_here), "start_here_icon", getString(R.string.description_start_here), null)
        val openGate = HelpModel(getString(R.string.open_gate), "sliding_door_icon_no_padding", getString(R.string.description_open_gate),  getString(R.string.open_gate_alternate))
        val unlocking = HelpModel(getString(R.string.unlocking_your_unit), "unlocked_padlock_no_padding", getString(R.string.description_unlocking), null)
        val locking = HelpModel(getString(R.string.locking_your_unit), "locked_padlock_no_padding", getString(R.string.description_locking), null)
        val sharing = HelpModel(getString(R.string.sharing_a_key), "key_icon", getString(R.string.description_sharing), null)
        val payment = HelpModel(paymentName, paymentImage, "", null)
        val contact = HelpModel(getString(R.string.contact_us), "contact_us_icon", "", null)
        // Company "41" has no payment entry
        rows = if (FlavorDefines.defaultCompanyUUID == "41") {
            arrayOf(startHere, openGate, unlocking, locking, sharing, contact)
        } else {
            arrayOf(startHere, openGate, unlocking, locking, sharing, payment, contact)
        }
    }

    private fun setAdapter() {
        // The activity is passed as both data source and delegate, so numberOfSections,
        // numberOfRows, viewHolder, bindData and itemTapped below are the adapter's callbacks.
        val adapter = SectionedAdapter(this, this)
        adapter.setDelegate(this)
        // Two cells per grid line, so seven rows lay out as three full lines plus one lone cell.
        val gridLayoutManager = GridLayoutManager(this, 2)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
    }

    override fun numberOfSections() = 1

    /**
     * There is a single section, so inSection is ignored and each index path's row indexes
     * straight into rows.
     */
    override fun numberOfRows(inSection: Int): Int {
        return this.rows.count()
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): ViewHolder {
        val layout = layoutInflater.inflate(R.layout.help_cell_layout, parent, false)
        return HelpGridViewCell(layout)
    }

    override fun bindData(holder: ViewHolder, indexPath: IndexPath) {
        (holder as? HelpGridViewCell)?.setup(this, this.rows[indexPath.row])
    }

    /**
     * Tiles with their own action are picked by icon name. Any other tile opens HelpDetailActivity
     * with the model as an extra, under the same "helpModel" key that activity reads back.
     */
    override fun itemTapped(indexPath: IndexPath) {
        val helpModel = this.rows[indexPath.row]
        when (helpModel.iconName) {
            "web_icon" -> makePaymentTapped()
            "make_payment" -> makePaymentTapped()
            "faq_icon" -> faqsTapped()
            "contact_us_icon" -> showSupportDialog()
            else -> {
                val intent = Intent(this, HelpDetailActivity::class.java)
                intent.putExtra("helpModel", helpModel)
                startActivity(intent)
            }
        }
    }

    override fun viewTenantSupportTapped() {
        // not implemented
    }

    override fun faqsTapped() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(FlavorDefines.supportURL)))
    }

    override fun submitTicketTapped() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.hsforms.com/YOUR_FORM_ID")))
    }

    /**
     * The site's country picks the number. "AU" sites get a fixed tel: URI and others get the
     * flavor's support number, and call() parses either one as the URI unchanged.
     */
    override fun callSupportTapped() {
        SiteHelper.selectedSite(this, false) { site ->
            call(if (site.country == "AU") "tel:1300555000" else FlavorDefines.supportNumber)
        }
    }

    override fun callFrontDeskTapped() {
        // The front desk number comes back without a scheme, so the tel: prefix is added here. A
        // null number means no call is attempted.
        SiteHelper.getNumber()?.let { call("tel:$it") }
    }

    /**
     * Tenant-support and FAQ buttons are hidden. Taps on the remaining buttons come back through
     * the SupportDialogListener methods above.
     */
    private fun showSupportDialog() {
        val dialog = SupportDialogFragment()
        dialog.hideTenantSupportButton = true
        dialog.hideFaqsButton = true
        dialog.delegate = this
        dialog.show(supportFragmentManager, "Support")
    }

    private fun call(phoneNumber: String) {
        // Cleared first so a number left from an earlier denied request is never dialed later by
        // the permission callback. Example: with permission missing, the number is stored and
        // requested. On a grant, onRequestPermissionsResult calls this again, which clears it and
        // dials.
        this.phoneNumber = null
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            startActivity(intent);
        } else {
            this.phoneNumber = phoneNumber
            requestPermission(android.Manifest.permission.CALL_PHONE, CALL_PHONE_REQUEST_CODE)
        }
    }

    private fun requestPermission(permission: String, code: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), code)
    }

    fun makePaymentTapped() {
        // The callback receives the selected site. Its paymentUrl must pass URLUtil.isValidUrl,
        // otherwise the app shows the same not-supported error dialog it shows when building the
        // confirmation throws.
        SiteHelper.selectedSite(this) { site ->
            val paymentUrl = site.paymentUrl
            if (URLUtil.isValidUrl(paymentUrl)) {
                try {
                    makePaymentDialog(paymentUrl)
                } catch (ex: Exception) {
                    basicDialog(getString(R.string.error), getString(R.string.online_payment_not_supported))
                }
            } else {
                basicDialog(getString(R.string.error), getString(R.string.online_payment_not_supported))
            }
        }
    }

    private fun makePaymentDialog(urlString: String) {
        val title = R.string.warning
        val alertMessage = getString(R.string.opening_external_website, getString(R.string.app_name))
        // Asks before leaving the app. OK opens the URL with ACTION_VIEW, and Cancel only
        // dismisses.
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(alertMessage)
            .setPositiveButton(R.string.ok) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                startActivity(intent)
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
        dialog.show()
    }

}
