/*
 * Reads an SEError from the launching intent and fills three text views with its message, code and
 * raw server body.
 */
package com.ixlatix.storagesmartentry.ui.errors

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.SEError

/**
 * Shows the SEError passed as extra "error": its message, code and the body the server sent.
 */
class ErrorDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_detail)
        setTitle(R.string.details)
        // If the extra is missing or is not an SEError, error is null: the message and body views
        // get null text, and the code line shows its label followed by "null".
        val error = intent.extras?.get("error") as? SEError
        findViewById<TextView>(R.id.error_message).text = error?.message
        findViewById<TextView>(R.id.error_code).text = "${getString(R.string.error_code)}: ${error?.code}"
        findViewById<TextView>(R.id.error_body).text = error?.jsonReceived
    }
}
