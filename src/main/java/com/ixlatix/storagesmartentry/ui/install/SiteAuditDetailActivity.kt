/*
 * Shows one site audit, passed in the intent, as a cell filling the screen: its creation date, its
 * state text, and a complete mark set from whether the state is Complete.
 */
package com.ixlatix.storagesmartentry.ui.install

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.extensions.toDateTimeString
import com.ixlatix.storagesmartentry.models.SiteAudit
import com.ixlatix.storagesmartentry.models.SiteAuditStatus
import com.ixlatix.storagesmartentry.models.displayValue
import com.ixlatix.storagesmartentry.views.AuditStatusCell

/** One site audit (extra "audit"): its date and status. */
class SiteAuditDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.audit_status_cell_layout)
        // Without the parcelable extra the screen closes at once.
        val audit: SiteAudit = intent.getParcelableExtra("audit") ?: return finish()
        // The cell is bound to the activity's content root, which holds the inflated audit status
        // layout.
        AuditStatusCell(findViewById(android.R.id.content)).apply {
            // When there is no creation date, only the label and colon are shown.
            title.text = getString(R.string.created_date) + ": " + (audit.createdDate()?.toDateTimeString() ?: "")
            subtitle.text = audit.state.displayValue(this@SiteAuditDetailActivity)
            setComplete(this@SiteAuditDetailActivity, audit.state == SiteAuditStatus.Complete)
        }
    }
}
