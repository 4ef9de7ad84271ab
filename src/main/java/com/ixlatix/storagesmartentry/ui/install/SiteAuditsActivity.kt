/*
 * Shows the site audits for the site UUID stored in shared preferences, lets the user open one,
 * and lets them start a new one. The activity acts as data source and delegate for a
 * single-section SectionedAdapter, and every row reads straight from the audits list. onCreate
 * sets views, then the adapter, then listeners, then runs the first fetch, whose completion may
 * open the first audit or the new-audit flow, depending on intent extras. A new audit can only be
 * started when no loaded audit is InProgress. Returning OK from detail reloads the list.
 */
package com.ixlatix.storagesmartentry.ui.install

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.AdapterDataSource
import com.ixlatix.storagesmartentry.adapters.AdapterDelegate
import com.ixlatix.storagesmartentry.adapters.SectionedAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.models.IndexPath
import com.ixlatix.storagesmartentry.models.SiteAudit
import com.ixlatix.storagesmartentry.models.SiteAuditStatus
import com.ixlatix.storagesmartentry.models.displayValue
import com.ixlatix.storagesmartentry.views.AuditStatusCell

class SiteAuditsActivity: AppCompatActivity(), AdapterDelegate, AdapterDataSource {

    /**
     * Only the most recent HUD is held, because each showLoading call replaces it.
     */
    private var dialog: KProgressHUD? = null
    /**
     * Starts empty, so the list shows no rows until the first successful fetch, and addTapped
     * offers a new audit until then.
     */
    private var audits: List<SiteAudit> = listOf()

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SectionedAdapter
    private lateinit var addButton: ImageView
    lateinit var swipeContainer: SwipeRefreshLayout

    companion object {
        const val AUDIT_DETAIL = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_audits)
        setViews()
        setAdapter()
        setListeners()

        // fetchAudits posts the list update to the UI thread before it calls this completion, so
        // audits is already replaced when the extras are checked. On a fetch error it keeps its
        // old value, which is empty here.
        fetchAudits {
            runOnUiThread {
                intent?.let {
                    // The two extras are checked separately: if both are true, detail is opened
                    // and addTapped also runs.
                    if (it.getBooleanExtra("showAuditDetail", false)) {
                        audits.firstOrNull()?.let { audit ->
                            navigateToAuditDetail(audit)
                        }
                    }
                    if (it.getBooleanExtra("startNewAudit", false)) {
                        addTapped()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the detail screen triggers a refetch; a cancelled detail leaves
        // the list as it was.
        if (resultCode == RESULT_OK && requestCode == AUDIT_DETAIL) {
            fetchAudits()
        }
    }

    private fun setViews() {
        recyclerView = findViewById(R.id.recycler_view)
        addButton = findViewById(R.id.add_btn)
        swipeContainer = findViewById(R.id.swipe_container)
    }

    private fun setAdapter() {
        // The activity is handed to the adapter and also set as its delegate, so rows, cells and
        // taps all come back to this class.
        adapter = SectionedAdapter(this, this).apply {
            setDelegate(this@SiteAuditsActivity)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setListeners() {
        swipeContainer.setOnRefreshListener {
            // The completion runs even when the fetch fails, so the refresh spinner is always
            // cleared.
            fetchAudits {
                runOnUiThread {
                    swipeContainer.isRefreshing = false
                }
            }
        }

        addButton.setOnClickListener {
            addTapped()
        }
    }

    private fun showLoading() {
        runOnUiThread {
            // Cannot be cancelled by the user, so it stays until hideLoading dismisses it.
            dialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .show()
        }
    }

    private fun hideLoading() {
        runOnUiThread {
            dialog?.dismiss()
        }
    }

    private fun navigateToAuditDetail(audit: SiteAudit) {
        val detail = Intent(this, SiteAuditDetailActivity::class.java)
        detail.putExtra("audit", audit)
        startActivityForResult(detail, AUDIT_DETAIL)
    }

    private fun addTapped() {
        // For example, states [Complete, InProgress] show the in-progress dialog, while [] or
        // [Complete] show the start dialog.
        if (audits.map { it.state }.contains(SiteAuditStatus.InProgress)) {
            auditInProgressDialog()
        } else {
            startAuditDialog()
        }
    }

    /** # AdapterDataSource **/

    override fun numberOfSections(): Int {
        // With a single section, an IndexPath row indexes audits directly.
        return 1
    }

    override fun numberOfRows(inSection: Int): Int {
        return audits.count()
    }

    /** # AdapterDelegate **/

    override fun viewHolder(viewType: Int, context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        // viewType is ignored, so every row uses the same cell layout.
        val view = layoutInflater.inflate(R.layout.audit_status_cell_layout, parent, false)
        return AuditStatusCell(view)
    }

    override fun bindData(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        (holder as? AuditStatusCell)?.let {
            val audit = audits[indexPath.row]
            // If an audit has no created date, the title reads as the label followed by ": " and
            // nothing else.
            it.title.text = getString(R.string.created_date) + ": " + (audit.createdDate()?.toDateTimeString() ?: "")
            it.subtitle.text = audit.state.displayValue(this)
            // Marks the cell as complete only for audits in the Complete state.
            it.setComplete(this, audit.state == SiteAuditStatus.Complete)
        }
    }

    override fun itemTapped(indexPath: IndexPath) {
        navigateToAuditDetail(audits[indexPath.row])
    }

    /** # API **/

    private fun fetchAudits(completion: (() -> Unit)? = null) {
        // The UUID is read again on every fetch, so a changed site is picked up on the next
        // refresh.
        val siteUUID = SharedPreferencesHelper(this).getSiteUUID()
        ApiClient(this).fetchSiteAudits(siteUUID) { error, audits ->
            if (error != null) {
                // On error the current list is left unchanged.
                errorDialog(error)
            } else {
                runOnUiThread {
                    this.audits = audits
                    adapter.notifyDataSetChanged()
                    // The add button is shown only after a fetch succeeds, and only if it was
                    // invisible.
                    if (addButton.visibility == View.INVISIBLE) {
                        addButton.visibility = View.VISIBLE
                    }
                }
            }
            // Runs on the callback's thread in both the error and success paths, which is why
            // callers wrap their work in runOnUiThread.
            completion?.invoke()
        }
    }

    private fun createSiteAudit() {
        showLoading()
        ApiClient(this).createSiteAudit() { error, audit ->
            hideLoading()
            if (error != null) {
                errorDialog(error)
            } else {
                runOnUiThread {
                    // If there is no error and no audit, nothing happens after the HUD closes.
                    audit?.let {
                        navigateToAuditDetail(it)
                    }
                }
            }
        }
    }

    /** # Dialogs **/

    private fun startAuditDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.start_facility_audit)
            .setMessage(R.string.start_facility_audit_message)
            .setPositiveButton(R.string.start) { _, _ ->
                createSiteAudit()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()

        dialog.show()
    }

    private fun auditInProgressDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.audit_in_progress)
            .setMessage(R.string.audit_in_progress_message)
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create()

        dialog.show()
    }
}
