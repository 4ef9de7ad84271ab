/*
 * Lets the user add text to an existing support ticket. The ticket arrives as a parcelable intent
 * extra, and tapping save sends the old content followed by the new text to the server, closing
 * the screen once the call succeeds.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.entities.SESupportTicket
import com.ixlatix.storagesmartentry.extensions.errorDialog
import com.ixlatix.storagesmartentry.models.SEError

class EditSupportTicketActivity : AppCompatActivity() {

    private lateinit var editText: EditText
    private lateinit var saveButton: TextView
    private lateinit var ticket: SESupportTicket

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_support_ticket)

        intent?.let {
            // The launching intent must carry the ticket under "ticket"; if it is absent, the
            // non-null assertion throws.
            ticket = it.getParcelableExtra("ticket")!!

            // Views are looked up before listeners are set, because setListeners reads the
            // lateinit saveButton.
            setViews()
            setListeners()
        }
    }

    private fun setViews() {
        editText = findViewById(R.id.edit_text)
        saveButton = findViewById(R.id.save_button)
    }

    private fun setListeners() {
        saveButton.setOnClickListener {
            saveTapped()
        }
    }

    private fun saveTapped() {
        // New text goes after a blank line: content "A" with "B" typed gives "A\n\nB", and this
        // whole string is what is sent.
        val content = "${ticket.content}\n\n${editText.text}"

        // With nothing typed, the tap does nothing, so no empty addition is sent.
        if (editText.text.toString() != "") {
            val api = ApiClient(this)
            api.editTicket(ticket.id, content) { error: SEError? ->
                if (error != null) {
                    errorDialog(error)
                } else {
                    // finish runs through runOnUiThread, so it lands on the main thread whichever
                    // thread delivers the callback.
                    runOnUiThread {
                        finish()
                    }
                }
            }
        }
    }

}
