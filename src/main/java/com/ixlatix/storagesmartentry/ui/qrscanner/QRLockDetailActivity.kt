/*
 * Shows one scanned QR lock for editing, filling the form from a QRLock passed in the launching
 * intent's "lock" extra. Device type and zone are picked in SelectItemActivity and the unit in
 * SelectDeviceUnitActivity. Their results come back through onActivityResult, which writes the
 * choice into both the lock and the matching field. The lock object is the shared state: listeners
 * and picker results change it in place. It is saved to the database on back press, or deleted
 * through the discard dialog.
 */
package com.ixlatix.storagesmartentry.ui.qrscanner

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.ui.units.SelectDeviceUnitActivity
import com.ixlatix.storagesmartentry.ui.units.SelectItemActivity
import com.ixlatix.storagesmartentry.viewmodels.QRLockViewModel

class QRLockDetailActivity : AppCompatActivity() {
    private lateinit var macText: EditText
    private lateinit var nameText: EditText
    private lateinit var deviceText: EditText
    private lateinit var unitText: EditText
    private lateinit var zoneText: EditText
    private lateinit var accessSwitch: SwitchCompat
    private lateinit var discardButton: TextView
    private lateinit var isExitSwitch: SwitchCompat

    /**
     * Assigned only from the "lock" extra in onCreate. If that extra is missing, the first read in
     * updateUI throws because the property was never initialised.
     */
    private lateinit var lock: QRLock

    /**
     * Nothing here reassigns this, so the Zone result always copies its starting value 0 into
     * lock.zoneId.
     */
    private var zoneId: Int = 0

    companion object {
        val TAG = QRLockDetailActivity::class.java.simpleName
        /**
         * Request codes passed to startActivityForResult. onActivityResult uses them to tell the
         * item picker's result from the unit picker's.
         */
        val SELECT_ITEM = 10
        val SELECT_UNIT = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qrlock_detail)
        setViews()

        intent?.let {
            if (it.hasExtra("lock")) {
                it.getParcelableExtra<QRLock>("lock")?.let {
                    lock = it
                }
            }
        }
        updateUI()
    }

    override fun onBackPressed() {
        // Edits held in lock (and the typed name) are saved here on back press.
        lock.name = nameText.text.toString()
        DatabaseHelper(this).updateQRLock(lock)
        super.onBackPressed()
    }

    private fun setViews() {
        macText = findViewById(R.id.mac_edit_text)
        nameText = findViewById(R.id.name_edit_text)
        deviceText = findViewById(R.id.device_edit_text)
        unitText = findViewById(R.id.unit_edit_text)
        zoneText = findViewById(R.id.zone_edit_text)
        accessSwitch = findViewById(R.id.access_switch)
        discardButton = findViewById(R.id.discard)
        isExitSwitch = findViewById(R.id.is_exit_switch)

        // TYPE_NULL keeps the soft keyboard from opening, so tapping these fields opens a picker
        // instead of allowing free text.
        deviceText.setInputType(InputType.TYPE_NULL);
        deviceText.setOnClickListener { _ ->
            selectItemTapped("Hardware")
        }

        unitText.setInputType(InputType.TYPE_NULL);
        unitText.setOnClickListener {
            clickEditUnit()
        }

        zoneText.setInputType(InputType.TYPE_NULL);
        zoneText.setOnClickListener { _ ->
            selectItemTapped("Zone")
        }

        discardButton.setOnClickListener { _ ->
            discardTapped()
        }

        // Writes straight into lock. Nothing is stored until onBackPressed saves the whole object.
        isExitSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            lock.isExit = isChecked
        }

    }

    private fun updateUI() {
        macText.setText(lock.mac)
        nameText.setText(lock.name)

        // The view model turns lock.type into a display label, and onActivityResult compares that
        // label against string resources.
        val vm = QRLockViewModel(lock, this)
        deviceText.setText(vm.deviceType)

        unitText.setText(lock.unitName)
        zoneText.setText(lock.zoneName)

        // accessSwitchChecked returns true, so the access switch always starts checked regardless
        // of lock.accessType.
        accessSwitch.isChecked = accessSwitchChecked()

        // The exit toggle can be changed only for locks whose accessType is "site".
        isExitSwitch.isEnabled = (lock.accessType == "site")
        isExitSwitch.isChecked = lock.isExit
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from cancelled or failed pickers are ignored, and the lock keeps its values.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                SELECT_ITEM -> {
                    if (data != null && data.hasExtra("selectType")) {
                        when (data.getStringExtra("selectType")) {
                            "Hardware" -> {
                                if (data.hasExtra("selectedType")) {
                                    val deviceType = data.getStringExtra("selectedType")
                                            ?: ""
                                    debugLog(TAG, "SELECTED TYPE: $deviceType")
                                    lock.type = deviceType

                                    val vm = QRLockViewModel(lock, this)
                                    deviceText.setText(vm.deviceType)

                                    // The listed labels are device kinds that get no site access.
                                    // Choosing one clears and disables the exit toggle and
                                    // unchecks access, while any other label enables exit and
                                    // checks access.
                                    when (vm.deviceType) {
                                        getString(R.string.unit), getString(R.string.padlock), getString(R.string.alarm), getString(R.string.repeater), getString(R.string.temperature), getString(R.string.sample), getString(R.string.demo) -> {
                                            isExitSwitch.isChecked = false
                                            isExitSwitch.isEnabled = false
                                            accessSwitch.isChecked = false
                                        }
                                        else -> {
                                            isExitSwitch.isEnabled = true
                                            accessSwitch.isChecked = true
                                        }
                                    }

                                    // accessType follows the access switch just set above. For
                                    // example, picking the padlock label unchecks the switch, so
                                    // accessType stays "rentable"; an unlisted label checks it,
                                    // giving "site".
                                    lock.accessType = "rentable"
                                    if (accessSwitch.isChecked) {
                                        lock.accessType = "site"
                                    }
                                }
                            }

                            "Zone" -> {
                                // Both extras are required; the picker returns the zone's uuid.
                                if (data.hasExtra("selectedZoneName") && data.hasExtra("selectedZoneUUID")) {
                                    // orEmpty stores "" if the extra holds null. The visible name
                                    // is taken from the extra unchanged.
                                    lock.zoneUUID = data.getStringExtra("selectedZoneUUID").orEmpty()
                                    zoneText.setText(data.getStringExtra("selectedZoneName"))
                                    lock.zoneId = zoneId
                                }
                            }
                        }
                    }
                }
                SELECT_UNIT -> {
                    // The field shows whatever came back, even null. lock.unitName changes only
                    // when the unit is non-null, so the saved value keeps its old name in that
                    // case.
                    if (data != null && data.hasExtra("selectedUnit")) {
                        val unit = data.getStringExtra("selectedUnit")
                        unitText.setText(unit)
                        if (unit != null) {
                            lock.unitName = unit
                        }
                    }
                }

                else -> {
                    debugLog(TAG, "Unhandled request code $requestCode")
                }

            }

        }
    }

    /**
     * The type string goes out as "selectType", and the picker returns it, which is how
     * onActivityResult picks the Hardware or Zone branch.
     */
    fun selectItemTapped(type: String) {
        val intent = Intent(this, SelectItemActivity::class.java)
        intent.putExtra("selectType", type)
        startActivityForResult(intent, SELECT_ITEM)
    }

    fun clickEditUnit() {
        val intent = Intent(this, SelectDeviceUnitActivity::class.java)
        startActivityForResult(intent, SELECT_UNIT)
    }

    private fun discardTapped() {
        val builder = AlertDialog.Builder(this)
        builder
            .setMessage(R.string.discard_unit_confirm)
            .setPositiveButton(R.string.discard,
                DialogInterface.OnClickListener { _, _ ->
                    val db = DatabaseHelper(this)
                    // The lock is deleted and then finish is called without going through
                    // onBackPressed, so the pending edits are not written back first.
                    db.deleteQrLock(lock)
                    finish()
                })
            .setNegativeButton(R.string.cancel,
                DialogInterface.OnClickListener { _, _ ->

                })
        builder.create().show()
    }

    private fun accessSwitchChecked(): Boolean {
        return true
    }
}
