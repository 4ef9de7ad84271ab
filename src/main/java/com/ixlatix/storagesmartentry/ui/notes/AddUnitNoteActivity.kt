/*
 * Sends a new note's title and message to the server and closes on success. An error keeps the
 * screen open and shows a dialog.
 */
package com.ixlatix.storagesmartentry.ui.notes

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog

/** Creates a task (report an issue) on the selected site: a title and a description. */
class AddUnitNoteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_unit_note)
        val title: EditText = findViewById(R.id.title_edit_text)
        val message: EditText = findViewById(R.id.message_edit_text)
        findViewById<TextView>(R.id.save_button).setOnClickListener {
            // Either field alone is enough, so a title with a blank message is still sent. When
            // both are blank, a tap does nothing.
            if (title.text.isNotBlank() || message.text.isNotBlank()) {
                ApiClient(this).createNote(title.text.toString(), message.text.toString()) { error ->
                    if (error != null) errorDialog(error) else finish()
                }
            }
        }
    }
}
