package com.ixlatix.storagesmartentry.extensions

import android.app.Activity
import com.ixlatix.storagesmartentry.models.SEError

// Non-extension forms of the Activity.kt dialogs, as some callers write them.

fun errorDialog(activity: Activity, error: SEError?) = activity.errorDialog(error)

fun basicDialog(activity: Activity, title: String, message: String) = activity.basicDialog(title, message)

fun checkLockNoBluetooth(activity: Activity, mac: String) = activity.checkLockNoBluetooth(mac)
