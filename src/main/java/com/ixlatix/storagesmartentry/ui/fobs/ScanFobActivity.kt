/*
 * Scans for a Bluetooth fob through the shared NokeDeviceController and then either names and sets
 * it up, or syncs it to the user it is already assigned to. The activity registers itself as the
 * controller's delegate in onStart and as its error delegate in onResume. Callbacks such as
 * didDiscover, didConnect, didDisconnect and didUnlock move setupState forward from Discover
 * through Setup and Sync to Done. On discovery the server is first asked whether the fob's
 * firmware is out of date; if it is, the fob is handed to UpdateFirmwareActivity through the
 * companion's selectedDevice. When the fob unlocks, the screen disconnects it and returns to
 * MainActivity with the back stack cleared.
 */
package com.ixlatix.storagesmartentry.ui.fobs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.extensions.checkLockNoBluetooth
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines
import com.ixlatix.storagesmartentry.helpers.PermissionHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.firmware.UpdateFirmwareActivity
import com.ixlatix.storagesmartentry.views.RipplePulseLayout

import java.util.Locale

import org.json.JSONObject

class ScanFobActivity : AppCompatActivity(), NokeDeviceController.DeviceControllerDelegate,
    NokeDeviceController.DeviceErrorDelegate {

    /**
     * Parsed by name from the "mode" extra. ManagerSync looks up the fob's user by MAC and syncs
     * it, while the other modes connect straight away and ask for a fob name.
     */
    enum class FobScanType {
        Tenant,
        ManagerAdd,
        ManagerSync
    }

    /**
     * Only the Setup state makes didConnect request setup and makes didDisconnect show the
     * reconnect dialog.
     */
    enum class SetupState {
        Discover,
        Name,
        Setup,
        Sync,
        Done
    }

    companion object {
        /**
         * Held in the companion so it outlives this instance; updateFirmware stores the discovered
         * fob here just before it starts the firmware screen.
         */
        var selectedDevice: NokeDevice? = null
        private const val UPDATE_FIRMWARE = 132
    }

    private var setupState: SetupState = SetupState.Discover
    private lateinit var pulseLayout: RipplePulseLayout
    private lateinit var nameLayout: LinearLayout
    private lateinit var scanLayout: RelativeLayout
    private lateinit var nextBtn: ImageView
    private lateinit var pulseText: TextView
    private lateinit var instructionsText: TextView
    private lateinit var nameField: EditText
    private lateinit var helpText: TextView
    /**
     * Kept so the dialog can be dismissed when the lost fob is discovered again.
     */
    private var disconnectDialog: AlertDialog? = null
    private val FOB_USER_REQUEST_CODE = 700
    /**
     * Empty means a name-only setup. It is filled from the intent in ManagerAdd mode, or by
     * didFindUser in sync mode.
     */
    private var userUUID = ""
    private var userPin = ""
    /**
     * The single fob this screen works with. While it is set, didDiscover ignores other fobs and
     * treats a matching MAC as a reconnect.
     */
    private var connectedNoke: NokeDevice? = null

    private var fobFinished = false

    private var scanType = FobScanType.Tenant


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        debugLog("FOB", "ON CREATE")
        setContentView(R.layout.activity_scan_fob)

        pulseLayout = findViewById(R.id.ripplepulse)
        nameLayout = findViewById(R.id.nameView)
        scanLayout = findViewById(R.id.scanView)

        nextBtn = findViewById(R.id.next)
        instructionsText = findViewById(R.id.instructions_text)
        pulseText = findViewById(R.id.pulse_text)
        nameField = findViewById(R.id.name_edit_text)
        helpText = findViewById(R.id.help_text)

        helpText.setOnClickListener {
            clickHelp()
        }

        nextBtn.setOnClickListener {
            clickNext()
        }

        findViewById<RelativeLayout>(R.id.scanView).visibility = View.VISIBLE
        nameLayout.visibility = View.GONE

        // The extra must be one of the enum names exactly. A missing extra becomes the string
        // "null", which valueOf rejects with an exception.
        scanType = FobScanType.valueOf(intent.getStringExtra("mode").toString())



        if (!PermissionHelper(this).isClient() && scanType == FobScanType.ManagerAdd) {
            userUUID = intent.getStringExtra("tenantUUID") ?: ""
            userPin = intent.getStringExtra("pin").toString()
        }

        pulseLayout.startRippleAnimation()

    }

    override fun onResume() {
        super.onResume()
        // The error delegate is set on every resume, while the device delegate is set in onStart
        // and cleared in onDestroy.
        NokeDeviceController.getInstance(this).setErrorDelegate(this)
    }

    override fun onStart() {
        super.onStart()
        NokeDeviceController.getInstance(this).setDelegate(this)
        NokeDeviceController.getInstance(this).startScanningForAllDevices()
        debugLog("FOB", "Set delegate, scanning for fobs")
    }

    override fun onDestroy() {
        super.onDestroy()
        NokeDeviceController.getInstance(this).stopScanning(this)
        NokeDeviceController.getInstance(this).setDelegate(null)
    }


    override fun didDiscover(noke: NokeDevice, type: DeviceType) {
        // Only the first fob found while nothing is held is taken. Scanning stops at once so no
        // other fob replaces it.
        if (type == DeviceType.Fob && connectedNoke == null) {
            connectedNoke = noke

            NokeDeviceController.getInstance(this).stopScanning(this)

            val version = noke.getVersion()

            // The version check answers asynchronously, so all view changes below are posted to
            // the UI thread.
            checkFobNeedsUpdate(version) { needsUpdate ->
                runOnUiThread {
                    if (needsUpdate) {
                        updateFirmware(noke)
                        return@runOnUiThread
                    }
                    // Sync mode does not connect yet. The fob is connected later, when the scan
                    // restarted by onStart rediscovers it and the reconnect branch runs.
                    if (scanType == FobScanType.ManagerSync) {
                        ApiClient(this).getUser(noke.mac) { user, error ->
                            if (user != null) {
                                didFindUser(noke, user)
                            } else if (error != null) {
                                showErrorDialog(error)
                            }
                        }
                        return@runOnUiThread
                    }
                    // The connection is opened now, but setup waits until clickNext moves the
                    // state to Setup.
                    NokeDeviceController.getInstance(this)
                        .connectToDevice(noke, NokeDeviceController.RequestType.None)
                    findViewById<RelativeLayout>(R.id.scanView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.nameView).visibility = View.VISIBLE

                }
            }


        } else if (connectedNoke != null && connectedNoke!!.mac == noke.mac) {
            // The fob we were working with showed up again: reconnect to it

            runOnUiThread {
                disconnectDialog?.dismiss()
            }

            // Scanning stops again because showDisconnectDialog restarted it to find this fob.
            NokeDeviceController.getInstance(this).stopScanning(this)
            debugLog("FOBFW", "I THINK THIS IS THE CULPRIT")

            NokeDeviceController.getInstance(this)
                .connectToDevice(noke, NokeDeviceController.RequestType.None)
        }


    }


    /**
     * The getString calls throw a JSONException if a field is absent. The UUID falls back to the
     * numeric id when "uuid" is missing or only spaces. For example, uuid " " with id 42 gives
     * "42", while id 0 gives "0" and is rejected below.
     */
    fun didFindUser(noke: NokeDevice, data: JSONObject) {
        val intent = Intent(this, FobUserActivity::class.java);
        intent.putExtra("firstName", data.getString("firstName"))
        intent.putExtra("lastName", data.getString("lastName"))
        intent.putExtra("phone", data.getString("phone"))
        userUUID =
            if (data.getOptionalString("uuid") != null && data.getOptionalString("uuid")
                    ?.replace(" ", "") != ""
            ) data.getString("uuid") else data.getInt("id").toString()

        if (userUUID == "" || userUUID == "0") {
            showErrorDialog("This fob has not been assigned to a tenant. Please add the fob to a tenant account or try a different fob")
            return
        }
        intent.putExtra("uuid", userUUID)
        // The fob is reconnected by the scan that onStart restarts on return.
        startActivityForResult(intent, FOB_USER_REQUEST_CODE)
    }

    /**
     * Only a RESULT_OK reply with this request code replaces the pin. A cancelled reply leaves the
     * previous pin.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FOB_USER_REQUEST_CODE && resultCode == RESULT_OK) userPin = data?.getStringExtra("pin") ?: ""
    }

    /**
     * Runs on every connect in sync mode, so each reconnect sends the sync request again for the
     * held fob.
     */
    private fun siteManagerSync() {
        runOnUiThread {
            showSyncUI()
            connectedNoke?.let {
                NokeDeviceController.getInstance(this)
                    .requestFobSync(it, userUUID, this)
            }
        }
    }

    /**
     * The two-second delay keeps the DONE text visible before the fob is disconnected and the
     * screen leaves.
     */
    override fun didUnlock(noke: NokeDevice) {
        setupState = SetupState.Done
        fobFinished = true
        runOnUiThread {
            pulseLayout.stopRippleAnimation()
            instructionsText.visibility = View.INVISIBLE
            pulseText.text = getString(R.string.done_caps)

            Handler().postDelayed({
                NokeDeviceController.getInstance(this).disconnectDevice(noke)
                navigateBack()
            }, 2000)
        }

    }


    /**
     * CLEAR_TOP returns to an existing MainActivity and drops the screens above it.
     */
    private fun navigateBack() {
        connectedNoke?.let { NokeDeviceController.getInstance(this).disconnectDevice(it) }
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()

    }


    /**
     * Sync mode needs no name, so every connect goes straight to syncing.
     */
    override fun didConnect(noke: NokeDevice) {
        if (scanType == FobScanType.ManagerSync) {
            siteManagerSync()
            return
        }
        // The MAC check ignores connects from other devices. A reconnect after a drop in the Setup
        // state retries setup here.
        if (setupState == SetupState.Setup && connectedNoke?.mac == noke.mac) {
            connectedNoke?.let { requestSetup(it) }
        }
    }

    override fun didDisconnect(noke: NokeDevice) {
        if (setupState == SetupState.Setup && connectedNoke != null && noke.mac == connectedNoke?.mac) {
            showDisconnectDialog()
        }
    }

    /**
     * Scanning restarts so that the dropped fob can be found again and reconnected by
     * didDiscover's matching-MAC branch.
     */
    private fun showDisconnectDialog() {
        NokeDeviceController.getInstance(this).setDelegate(this)
        NokeDeviceController.getInstance(this).startScanningForAllDevices()

        runOnUiThread {
            disconnectDialog = AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.fob_disconnected)
                .setNegativeButton(R.string.ok) { _, _ -> }
                .create()

            disconnectDialog?.show()
        }
    }

    /**
     * The state moves to Sync before the request, so a disconnect during the sync no longer opens
     * the reconnect dialog.
     */
    private fun requestSetup(noke: NokeDevice) {
        setupState = SetupState.Sync

        if (userUUID == "") {
            NokeDeviceController.getInstance(this)
                .requestFobSetup(noke, this, nameField.text.toString())
        } else {
            NokeDeviceController.getInstance(this)
                .requestFobSetup(noke, this, nameField.text.toString(), userUUID, userPin)
        }
    }

    override fun didDismissError() {
        navigateBack()
    }

    /**
     * The state is set to Setup first: if the fob has already dropped, its later reconnect reaches
     * didConnect in Setup and setup runs from there. A name of only spaces, such as "  ", strips
     * to "" and is refused. Nothing happens when no fob is held.
     */
    private fun clickNext() {
        hideKeyboard(this)
        setupState = SetupState.Setup
        connectedNoke?.let { noke ->
            if (noke.getConnectionState() == NokeDevice.DISCONNECTED) {
                showDisconnectDialog()
                showSyncUI()
            } else {
                if (nameField.text.toString().replace(" ", "") == "") {
                    fobNameRequiredDialog()
                } else {
                    requestSetup(noke)
                    showSyncUI()
                }
            }
        }
    }

    /**
     * Reuses the scan view with its text switched to syncing and hides the name form.
     */
    private fun showSyncUI() {
        instructionsText.text = getString(R.string.sync_fob_wait)
        pulseText.text = getString(R.string.syncing).uppercase(Locale.ROOT)
        findViewById<RelativeLayout>(R.id.scanView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.nameView).visibility = View.GONE
    }

    private fun clickHelp() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(FlavorDefines.supportURL)
            )
        )
    }

    /**
     * With no focused view, the new View is created and thrown away and the keyboard is left as it
     * is.
     */
    private fun hideKeyboard(activity: Activity) {
        if (activity.getCurrentFocus() == null) {
            View(activity)
        } else {
            activity.getCurrentFocus()?.let { hideKeyboard(it) }
        }
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun showBluetoothErrorDialog(mac: String) {
        checkLockNoBluetooth(this, mac)
    }

    /**
     * A dialog shown after the window has gone throws; the isFinishing check and the catch keep
     * that from crashing the screen.
     */
    override fun showErrorDialog(message: String) {
        runOnUiThread {
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNegativeButton(R.string.ok) { _, _ -> }
                .create()

            try {
                if (!this.isFinishing) {
                    dialog.show()
                }
            } catch (e: Exception) {
                Log.e("DIALOG", "Bad Token Exception")
            }

        }
    }

    /**
     * Errors carried as SEError go to the shared errorDialog extension instead of this screen's
     * own dialog.
     */
    override fun showErrorDialog(error: SEError) {
        errorDialog(this, error)

    }

    /**
     * Required by the delegate interface; this screen takes no action.
     */
    override fun locationAccessNotGranted() {

    }

    /**
     * Required by the delegate interface; discovery is handled only in didDiscover.
     */
    override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {

    }

    /**
     * The completion receives the server's verdict for this version string and may be called off
     * the UI thread.
     */
    private fun checkFobNeedsUpdate(fobFwVersion: String, completion: (needsUpdate: Boolean) -> Unit) {
        ApiClient(this).fobVersionCheck(fobFwVersion, completion)
    }

    /**
     * Clearing connectedNoke means that after the update the fob counts as newly discovered, so it
     * goes through the version check again.
     */
    private fun updateFirmware(noke: NokeDevice) {
        val intent = Intent(this, UpdateFirmwareActivity::class.java)
        connectedNoke = null
        selectedDevice = noke
        startActivityForResult(intent, UPDATE_FIRMWARE)
    }

    /**
     * Only closes itself; the state stays Setup, so pressing next again retries with the edited
     * name.
     */
    private fun fobNameRequiredDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.fob_name_required)
            .setPositiveButton(R.string.ok) { _, _ ->
            }
            .create()
        dialog.show()

    }


}
