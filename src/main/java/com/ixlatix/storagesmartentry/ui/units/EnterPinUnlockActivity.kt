/*
 * Sends the typed PIN with the unit uuid to the server and reports the result. The screen stays
 * open on error and closes after the success dialog.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.errorDialog

/**
 * The manager types the PIN the tenant of an occupied unit received; the server checks it and
 * unlocks the unit ("unitUUID").
 */
class EnterPinUnlockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_pin_unlock)
        val unitUUID = intent.getStringExtra("unitUUID") ?: ""
        val pinText = findViewById<EditText>(R.id.pin_edit_text)
        findViewById<android.view.View>(R.id.unlock_button).setOnClickListener {
            // The PIN is sent as typed, with no local check, and each tap sends a new request.
            ApiClient(this).unlockWithPin(unitUUID, pinText.text.toString()) { error ->
                runOnUiThread {
                    // The result is shown on the UI thread. finish runs from the success dialog's
                    // callback, not straight away.
                    if (error != null) errorDialog(error)
                    else basicDialog(getString(R.string.success), getString(R.string.unlocked)) { finish() }
                }
            }
        }
    }
}
