/*
 * Shows one access code, taken from the launching intent, as a single-section list of read-only
 * detail rows followed by a resend button. onCreate builds the row labels, reads the code, then
 * attaches a SectionedAdapter that calls back into this activity for counts, view types, view
 * holders and binding. Rows are identified only by their localized label text, so viewType,
 * bindData and stringForRow all compare against the same getString values. Tapping resend shows a
 * progress overlay, calls ApiClient.resendCode, and dismisses the overlay when the callback
 * arrives.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.entities.SEAccessCode
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.viewmodels.SEAccessCodeViewModel
import com.ixlatix.storagesmartentry.views.DetailCell
import com.ixlatix.storagesmartentry.views.UnlockCell

class AccessCodeDetailActivity : AppCompatActivity(), AdapterDataSource {

    private lateinit var adapter: SectionedAdapter
    private lateinit var recyclerView: RecyclerView
    private var accessCode: SEAccessCode? = null
    /**
     * Labels in display order; IndexPath.row indexes straight into this list, and the last entry
     * is the resend button.
     */
    var rows = listOf<String>()
    private var dialog: KProgressHUD? = null

    companion object {
        val TAG: String = AccessCodeDetailActivity::class.java.simpleName
        /**
         * View-type ids returned by viewType and checked in viewHolder; any value other than
         * BUTTON_CELL yields a DetailCell.
         */
        val DETAIL_CELL = 2
        val BUTTON_CELL = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_code_detail)
        setViews()
        // Labels must exist before the adapter asks numberOfRows. If the intent has no accessCode
        // extra, the field stays null, every detail value is null and resend does nothing.
        setRows()
        intent?.apply {
            accessCode = getParcelableExtra("accessCode")
        }
        setAdapter()
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    private fun setRows() {
        rows = listOf(
            getString(R.string.access_code),
            getString(R.string.state),
            getString(R.string.unit),
            getString(R.string.user),
            getString(R.string.created),
            getString(R.string.updated),
            getString(R.string.resend))
    }

    private fun setAdapter() {
        adapter = SectionedAdapter(this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    //region AdapterDataSource

    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        return rows.count()
    }

    override fun viewType(indexPath: IndexPath): Int {
        // For example, with the seven labels in setRows, row 6 gives BUTTON_CELL and rows 0 to 5
        // give DETAIL_CELL.
        return if (rows[indexPath.row] == getString(R.string.resend)) {
            BUTTON_CELL
        } else {
            DETAIL_CELL
        }
    }

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        return if (viewType == BUTTON_CELL) {
            UnlockCell(layoutInflater.inflate(R.layout.unlock_cell, parent, false))
        } else {
            DetailCell(layoutInflater.inflate(R.layout.detail_cell, parent, false))
        }
    }

    override fun bindData(holder : RecyclerView.ViewHolder, indexPath: IndexPath) {
        val row = rows[indexPath.row]
        if (row == getString(R.string.resend)) {
            // Safe casts mean a holder of the wrong class is skipped silently instead of crashing.
            val unlockCell = holder as? UnlockCell
            unlockCell?.apply {
                val background = button.background
                // SRC_ATOP tints the drawable's existing shape blue. The click listener is set
                // again on every bind, replacing the previous one.
                background.setColorFilter(getColorHelper(R.color.nokeBlue), PorterDuff.Mode.SRC_ATOP)
                button.setTextColor(getColorHelper(R.color.whiteColor))
                button.text = row
                button.setOnClickListener { resendTapped() }
            }
        } else {
            val detailCell = holder as? DetailCell
            detailCell?.apply {
                textView.text = row
                // Values are for display only, so the field is made non-editable before the text
                // is set.
                setEditable(false)
                editText.setText(stringForRow(row))
            }
        }
    }

    /**
     * Maps a label back to its field. It returns null when accessCode is missing, and an empty
     * string for labels without a field, such as resend.
     */
    private fun stringForRow(row: String): String? {
        return when(row) {
            getString(R.string.access_code) -> accessCode?.code
            // The state text is derived through SEAccessCodeViewModel, not read directly from the
            // entity.
            getString(R.string.state) -> accessCode?.let{ SEAccessCodeViewModel(it, this).state }
            getString(R.string.unit) -> accessCode?.unitName
            getString(R.string.user) -> accessCode?.userName
            getString(R.string.created) -> accessCode?.createdDate()?.toDateTimeString()
            getString(R.string.updated) -> accessCode?.updatedDate()?.toDateTimeString()
            else -> ""
        }
    }

    //endregion

    private fun resendTapped() {
        accessCode?.let{ code ->
            resendCode(code)
        }
    }

    private fun resendCode(accessCode: SEAccessCode) {
        showLoading()
        // The overlay is created non-cancellable, so the screen stays blocked until this callback
        // runs. An error opens a dialog, and success changes nothing else.
        ApiClient(this).resendCode(accessCode) { error ->
            hideLoading()
            if (error != null) {
                errorDialog(error)
            }
        }
    }

    private fun showLoading() {
        dialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .show()
    }

    private fun hideLoading() {
        // The dismissal is posted to the main thread whichever thread the API callback uses.
        runOnUiThread {
            dialog?.dismiss()
        }
    }
}
