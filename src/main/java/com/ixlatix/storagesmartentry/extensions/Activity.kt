/*
 * Extension functions on Activity that show alert dialogs for errors, permission requests and the
 * remote unlock flow. Each builds and shows its dialog inside runOnUiThread, so code running on
 * other threads, such as database and API callbacks, can call them. The permission dialogs request
 * permissions only after the user taps OK, using request codes 200, 400 and 300, which the
 * activity's permission-result handling must match. checkLockNoBluetooth looks up the stored
 * device by MAC and then shows either the offline dialog or the remote unlock prompt, which calls
 * the API and reports the result in further dialogs.
 */
package com.ixlatix.storagesmartentry.extensions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.errors.ErrorDetailActivity

fun Activity.errorDialog(error: SEError?, handler: (() -> Unit)? = null) {
    // Shows nothing and never calls the handler when the error or its message is null. The message
    // is read here, before the UI-thread post.
    val message = error?.message ?: return
    runOnUiThread {
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setPositiveButton(R.string.ok) { _, _ -> handler?.invoke() }
            .setMessage(message)
            .create()
        // The details button goes into the negative slot after create(). Tapping it starts
        // ErrorDetailActivity with the whole SEError in the "error" extra.
        if (error.shouldShowDetails()) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.details)) { _, _ ->
                val intent = Intent(this, ErrorDetailActivity::class.java)
                intent.putExtra("error", error)
                startActivity(intent)
            }
        }
        dialog.show()
    }
}

fun Activity.basicDialog(title: String?, message: String?, handler: (() -> Unit)? = null) {
    runOnUiThread {
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ -> handler?.invoke() }
            .create()
        dialog.show()
    }
}

/**
 * This overload adds a negative button. The optional handler comes before the required secondary
 * parameters, so callers that skip it must name the later arguments.
 */
fun Activity.basicDialog(title: String?, message: String?, handler: (() -> Unit)? = null, secondaryButtonTitle: String, secondaryHandler: () -> Unit) {
    runOnUiThread {
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ -> handler?.invoke() }
            .setNegativeButton(secondaryButtonTitle) { _, _ -> secondaryHandler() }
            .create()
        dialog.show()
    }
}


fun Activity.locationAccessRequiredDialog() {
    runOnUiThread {
        val msg =
            "${getString(R.string.app_name)} ${getString(R.string.location_access_message)}"
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Background location is a separate runtime permission only from API 29. From API 30
            // a request that adds it to foreground location is ignored, so only API 29 adds it.
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        // On API 31 and above, Bluetooth scan and connect are runtime permissions. They are added
        // to this same request so one system prompt covers both Bluetooth and location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add("android.permission.BLUETOOTH_SCAN")
            permissions.add("android.permission.BLUETOOTH_CONNECT")
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.location_access_required)
            .setMessage(msg)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Activity.requestPermissions exists only from API 23, hence the M check.
                    // Results come back to the activity under request code 200.
                    requestPermissions(permissions.toTypedArray(), 200)
                }
            }
            .create()
        dialog.show()
    }
}

fun Activity.bluetoothScanRequiredDialog(context: Context) {
    runOnUiThread {
        val msg = "${getString(R.string.app_name)} ${getString(R.string.bluetooth_scan_permission_message)}"
        // The dialog is built with the passed context rather than the receiver Activity. The
        // permission request still goes through the receiver.
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.bluetooth_access_required)
            .setMessage(msg)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"),
                        400
                    )
                }
            }
            .create()
        dialog.show()
    }
}

fun Activity.requestWifiPermissionDialog() {
    runOnUiThread {
        val msg =
            "${getString(R.string.app_name)} is requesting access to wifi to connect to the site's wifi network"
        val permissions =
            arrayOf(Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE)
        val dialog = AlertDialog.Builder(this)
            .setTitle("Wifi Permission")
            .setMessage(msg)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 300 lets the result handler tell this request apart from the
                    // location (200) and Bluetooth (400) requests.
                    requestPermissions(permissions, 300)
                }
            }
            .create()
        dialog.show()
    }
}

fun Activity.locationDeniedDialog() {
    runOnUiThread {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.location_services_disabled)
            .setMessage(R.string.enable_location_services)
            .setPositiveButton(R.string.settings) { _, _ ->
                val intent =
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // Opens this app's system details page, where the user can grant
                        // permissions that were denied. The new-task flag starts Settings in its
                        // own task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        data = Uri.fromParts("package", packageName, null)
                    }
                startActivity(intent)
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
        dialog.show()
    }
}

fun Activity.checkLockNoBluetooth(mac: String) {
    val dbHelper = DatabaseHelper(this)
    // A null device or gwDelinquent other than 1 leads to the remote unlock prompt. For example, a
    // missing device gives remoteUnlockDialog(mac, false). gwDelinquent == 1 shows the offline
    // dialog instead. Both dialogs post to the UI thread themselves, so it does not matter which
    // thread runs this callback.
    dbHelper.deviceByMac(mac) { device: PersistedNokeDevice? ->
        if (device != null && device.gwDelinquent == 1) {
            noBluetoothUnlockDialog()
        } else {
            remoteUnlockDialog(mac, device != null && device.isNokeOne())
        }
    }
}

fun Activity.remoteUnlockDialog(mac: String, isNokeOne: Boolean = false) {
    runOnUiThread {
        // Uses the framework AlertDialog rather than the AppCompat one used by most dialogs here.
        val dialog = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.remote_unlock)
            .setMessage(R.string.remote_unlock_prompt)
            .setPositiveButton(R.string.yes) { _, _ ->
                val apiClient = ApiClient(this)
                // An error from the request goes to errorDialog. On success, only NokeOne devices
                // get the success dialog; other devices get no further dialog.
                apiClient.requestRemoteUnlock(mac) { e ->
                    e?.let{error ->
                        errorDialog(error)
                    } ?: run {
                        if (isNokeOne) {
                            remoteUnlockSuccessDialog()
                        }
                    }
                }
            }
            .setNegativeButton(R.string.no) { _, _ -> }
            .create()
        // The API or database callback can arrive after the activity is finishing or has lost its
        // window. The isFinishing check skips showing the dialog, and the catch logs a failed show
        // instead of letting it crash.
        try {
            if (!isFinishing) {
                dialog.show()
            }
        } catch (e: Exception) {
            Log.e("DIALOG", "Bad Token Exception")
        }
    }
}


fun Activity.remoteUnlockSuccessDialog() {
    runOnUiThread {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.success)
            .setMessage(R.string.remote_unlock_success)
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create()
        dialog.show()
    }
}


fun Activity.noBluetoothUnlockDialog() {
    runOnUiThread {
        val dialog = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.lock_offline)
            .setMessage(R.string.remote_unlock_offline)
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create()
        try {
            if (!isFinishing) {
                dialog.show()
            }
        } catch (e: Exception) {
            Log.e("DIALOG", "Bad Token Exception")
        }
    }
}

/**
 * Uses the runtime class, so a subclass returns its own simple name, for example when used as a
 * log tag.
 */
fun Activity.tag(): String {
    return this.javaClass.simpleName
}
