package com.ixlatix.storagesmartentry.helpers

import java.util.Locale

object VoltageFormatHelper {
    /** Millivolts as volts, e.g. 3120 → "3.12 V". */
    fun formatVoltage(millivolts: Int): String = String.format(Locale.US, "%.2f V", millivolts / 1000.0)
}
