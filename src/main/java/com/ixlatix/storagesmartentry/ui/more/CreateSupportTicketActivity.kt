/*
 * Sends the typed text as a new support ticket and closes when the server accepts it. An error
 * shows a dialog and leaves the text in place for another try.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog

/** Sends a new support ticket; closes once the server has it. */
class CreateSupportTicketActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_support_ticket)
        val editText = findViewById<EditText>(R.id.edit_text)
        findViewById<View>(R.id.save_button).setOnClickListener {
            // Blank text sends nothing and shows no message.
            if (editText.text.isNotBlank()) {
                ApiClient(this).createTicket(editText.text.toString()) { error ->
                    if (error != null) errorDialog(error) else finish()
                }
            }
        }
    }
}
