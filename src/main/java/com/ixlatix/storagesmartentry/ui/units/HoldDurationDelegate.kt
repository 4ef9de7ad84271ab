/*
 * Callback that receives the end date picked for a lock, keyed by lock UUID.
 */
package com.ixlatix.storagesmartentry.ui.units

import java.util.Date

interface HoldDurationDelegate {
    fun endDateSelected(lockUUID: String, date: Date)
}
