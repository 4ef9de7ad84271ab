/*
 * Screen that registers a gateway whose serial arrives in the launching intent. setViews reads the
 * "serial" and "setResult" extras and shows the serial. Save stays disabled until both name and
 * comments contain something other than spaces. Save sends name, serial and comments to
 * ApiClient.createGateway. An error shows a dialog and leaves the screen open; success either
 * returns RESULT_OK to the caller or closes this screen and opens MainActivity.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.debugLog
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.extensions.getColorHelper
import com.ixlatix.storagesmartentry.ui.MainActivity

class AddGatewayActivity : AppCompatActivity() {
    private lateinit var serial: TextView
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var commentsText: EditText
    private lateinit var nameText: EditText

    /**
     * Read from the "setResult" extra, defaulting to false; decides whether a successful save
     * reports back to the caller or starts MainActivity.
     */
    private var setResult: Boolean = false
    private lateinit var serialNumber: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_gateway)
        setViews()
        // Runs after setViews because it uses the lateinit saveButton. Until the first edit, Save
        // stays disabled whatever the fields hold, since checkEnableSave only runs from the
        // watcher.
        toggleSaveEnabled(false)
        setListeners()
    }

    private fun setViews() {
        serial = findViewById(R.id.serial)
        saveButton = findViewById(R.id.save_button)
        cancelButton = findViewById(R.id.cancel_button)
        commentsText = findViewById(R.id.comments_text)
        nameText = findViewById(R.id.name_text)
        intent?.let {
            serialNumber = "${it.getStringExtra("serial")}"
            serial.text = serialNumber
            setResult = it.getBooleanExtra("setResult", false)
        }
    }

    private fun setListeners() {
        // One watcher serves both fields, and checkEnableSave re-reads both, so editing either one
        // re-evaluates the whole condition.
        val checkSaveListener = CheckSaveListener()
        nameText.addTextChangedListener(checkSaveListener)
        commentsText.addTextChangedListener(checkSaveListener)
        saveButton.setOnClickListener {
            saveTapped()
        }
        cancelButton.setOnClickListener {
            cancelTapped()
        }
    }

    private fun saveTapped() {
        val client = ApiClient(this)
        // Both outcomes post their UI work through runOnUiThread, so dialogs and finish run on the
        // main thread whatever thread the callback arrives on.
        client.createGateway(nameText.text.toString(), serialNumber, commentsText.text.toString()) { error, uuid ->
            error?.let {
                runOnUiThread {
                    errorDialog(it)
                }
                // Returning here skips both finish paths, so the user stays on the form after
                // seeing the error.
                return@createGateway
            }

            runOnUiThread {
                if (setResult) {
                    debugLog("KPAD", "set result is true, finishing activity")
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    // Without the flag, this screen closes and MainActivity is started fresh from
                    // this context.
                    finish()
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        }
    }

    private fun cancelTapped() {
        finish()
    }

    private fun checkEnableSave() {
        // Only space characters are removed: "   " fails the check, while a tab or newline still
        // counts as content.
        val nameCheck = nameText.text.toString().replace(" ", "") != ""
        val commentsCheck = commentsText.text.toString().replace(" ", "") != ""

        val fullCheck = nameCheck && commentsCheck
        toggleSaveEnabled(fullCheck)
    }

    private fun toggleSaveEnabled(enabled: Boolean) {
        saveButton.isEnabled = enabled
        if (enabled) {
            // SRC_ATOP tints the existing background drawable rather than replacing it, so its
            // shape is kept while the colour signals the enabled state.
            saveButton.background.setColorFilter(getColorHelper(this, R.color.nokeBlue), PorterDuff.Mode.SRC_ATOP)
            saveButton.setTextColor(getColorHelper(this, R.color.whiteColor))
        } else {
            saveButton.background.setColorFilter(getColorHelper(this, R.color.lighterGray), PorterDuff.Mode.SRC_ATOP)
            saveButton.setTextColor(getColorHelper(this, R.color.black))
        }
    }

    private inner class CheckSaveListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Only this callback acts; it runs after every change to either field.
         */
        override fun afterTextChanged(s: Editable) {
            checkEnableSave()
        }
    }
}
