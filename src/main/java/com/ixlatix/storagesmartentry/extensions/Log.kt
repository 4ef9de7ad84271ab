/*
 * Sends message to Android's debug log under tag, via Log.d.
 */
package com.ixlatix.storagesmartentry.extensions

import android.util.Log

fun debugLog(tag: String, message: String) {
    Log.d(tag, message)
}
