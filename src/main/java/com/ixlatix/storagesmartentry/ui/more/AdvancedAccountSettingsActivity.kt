/*
 * Advanced account settings screen with a single "remove user account" row, shown in a
 * SectionedAdapter for which this activity is the data source and the delegate. Tapping the row
 * loads the selected site. If move-out is enabled and the user is a client, a move-out prompt
 * comes first: "yes" returns to the caller with unit data, "no" falls through to the removal
 * confirmation. Confirming removal offers to call the site's front desk. Calling needs CALL_PHONE;
 * without it the number is parked in phoneNumber, and the permission result resumes the call.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.extensions.toast
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.views.NextCell

class AdvancedAccountSettingsActivity : AppCompatActivity(), AdapterDataSource, AdapterDelegate {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    /**
     * Row labels are also the row identity: itemTapped matches on the label string, so a row's
     * text and its action must change together.
     */
    private lateinit var rows: List<String>

    // Number waiting for the call permission to be granted
    private var phoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_advanced_account_settings)

        setViews()
        setRows()
        setAdapter()
    }

    /**
     * Code 100 is the one call() uses. An empty grantResults, as for a cancelled request, is
     * treated like a denial and shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    phoneNumber?.let {
                        // call() clears phoneNumber first, then dials or parks the number again if
                        // permission is still missing.
                        call(it)
                    }
                } else {
                    toast(this, getString(R.string.phone_permission_denied))
                }
                return
            }
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    private fun setRows() {
        rows = listOf(getString(R.string.remove_user_account))
    }

    private fun setAdapter() {
        adapter = SectionedAdapter(this, this)
        // The activity is passed to the constructor and also set as delegate, so it both supplies
        // rows and cells and receives taps.
        adapter.setDelegate(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun callSite() {
        // When the site has no number, nothing happens. The "tel:" prefix makes Uri.parse produce
        // a tel URI that ACTION_CALL can dial.
        SiteHelper.number?.let {
            call("tel:$it")
        }
    }

    private fun call(number: String) {
        // Cleared first so that a number from an earlier request is never dialed by a later
        // permission grant.
        phoneNumber = null
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse(number)
            startActivity(intent)
        } else {
            phoneNumber = number
            requestPermission(Manifest.permission.CALL_PHONE, 100)
        }
    }

    private fun requestPermission(permission: String, code: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), code)
    }

    private fun navigateToUnitDetail() {
        val dbHelper = DatabaseHelper(this)
        dbHelper.fetchUnits {
            // With exactly one unit, its uuid is returned as "unitUUID"; with zero or several,
            // RESULT_OK carries no extra. finish runs inside the callback, so the screen stays
            // open until the fetch completes.
            if (it.size == 1) {
                val responseIntent = Intent()
                responseIntent.putExtra("unitUUID", it[0].unit.uuid)
                setResult(Activity.RESULT_OK, responseIntent)
            } else {
                setResult(Activity.RESULT_OK)
            }
            finish()
        }
    }

    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        return rows.size
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        // Every row uses NextCell, whatever viewType is.
        return NextCell(layoutInflater.inflate(R.layout.next_cell, parent, false))
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        when (holder) {
            is NextCell -> {
                holder.textView.text = rows[indexPath.row]
            }
        }
    }

    override fun itemTapped(indexPath: IndexPath) {
        when (rows[indexPath.row]) {
            // Compared with the current string resource, matching how setRows built the list.
            getString(R.string.remove_user_account) -> {
                SiteHelper.selectedSite(this, completion = {
                    runOnUiThread {
                        if (it.moveOutFeatureEnabled && PermissionHelper(this).isClient) {
                            moveOutDialog()
                        } else {
                            removeUserAccountConfirmDialog()
                        }
                    }
                })
            }
        }
    }

    /**
     * Declining move-out does not cancel; it falls through to the plain removal confirmation.
     */
    private fun moveOutDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.move_out_confirm)
                .setPositiveButton(R.string.yes) { _, _ ->
                    navigateToUnitDetail()
                }
                .setNegativeButton(R.string.no) { _, _ ->
                    removeUserAccountConfirmDialog()
                }
                .create()
        dialog.show()
    }

    private fun removeUserAccountConfirmDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.remove_user_account_confirm)
                .setPositiveButton(R.string.yes) { _, _ ->
                    contactSiteDialog()
                }
                .setNegativeButton(R.string.no) { _, _ ->
                }
                .create()
        dialog.show()
    }

    /**
     * The account is not removed here; the only action offered is calling the front desk through
     * callSite.
     */
    private fun contactSiteDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.contact_facility_remove_user_account)
                .setPositiveButton(R.string.call_front_desk) { _, _ ->
                    callSite()
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                }
                .create()
        dialog.show()
    }
}
