/*
 * Callback that reports the start and end dates selected for the lock identified by lockUUID.
 */
package com.ixlatix.storagesmartentry.ui.units

import java.util.Date

interface ScheduleHoldDelegate {
    fun datesSelected(lockUUID: String, startDate: Date, endDate: Date)
}
