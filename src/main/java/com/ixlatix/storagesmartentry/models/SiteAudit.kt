/*
 * A site audit with its status and server creation date, parcelled under the same JSON keys that
 * parse reads.
 */
package com.ixlatix.storagesmartentry.models

import android.content.Context
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper
import org.json.JSONObject
import java.util.Date

enum class SiteAuditStatus(val rawValue: String) {
    InProgress("in_progress"),
    Complete("complete"),
}

/**
 * Any status other than Complete shows the in-progress text.
 */
fun SiteAuditStatus.displayValue(context: Context): String =
    context.getString(if (this == SiteAuditStatus.Complete) R.string.audit_status_complete else R.string.audit_status_in_progress)

class SiteAudit(val uuid: String, val state: SiteAuditStatus, val createdDateString: String) : JsonParcelable() {

    // Parsed from the stored string on each call rather than cached.
    fun createdDate(): Date? = DateFormatHelper().date(createdDateString, true)

    // Writes the state under "status", the key parse reads, so a parcelled audit keeps its state.
    override fun toJson(): JSONObject = JSONObject().put("uuid", uuid).put("status", state.rawValue).put("createdDate", createdDateString)

    companion object {
        /** An unknown status reads as InProgress. */
        fun parse(json: JSONObject) = SiteAudit(json.getString("uuid"),
            SiteAuditStatus.values().firstOrNull { it.rawValue == json.optString("status") } ?: SiteAuditStatus.InProgress,
            json.optString("createdDate"))

        @JvmField
        val CREATOR = jsonCreator(::parse)
    }
}
