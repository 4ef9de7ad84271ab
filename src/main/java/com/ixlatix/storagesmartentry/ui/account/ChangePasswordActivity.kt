/*
 * Checks on the device that the new password and its confirmation match, and only then sends the
 * current and new passwords to the server. The screen closes on success and stays open with an
 * error dialog on failure.
 */
package com.ixlatix.storagesmartentry.ui.account

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.basicDialog
import com.ixlatix.storagesmartentry.extensions.errorDialog

/** Changes the signed-in user's password: the current one, then the new one twice. */
class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        val current = findViewById<EditText>(R.id.current_password)
        val new = findViewById<EditText>(R.id.new_password)
        val confirm = findViewById<EditText>(R.id.confirm_password)

        findViewById<View>(R.id.save_button).setOnClickListener {
            // Only equality is checked here, so two empty fields pass on to the request.
            if (new.text.toString() != confirm.text.toString()) {
                basicDialog(getString(R.string.error), getString(R.string.passwords_do_not_match))
            } else {
                // Finishes only when no error comes back; otherwise the fields keep their text so
                // the user can retry.
                ApiClient(this).changePassword(current.text.toString(), new.text.toString()) { error ->
                    if (error != null) errorDialog(error) else finish()
                }
            }
        }
    }
}
