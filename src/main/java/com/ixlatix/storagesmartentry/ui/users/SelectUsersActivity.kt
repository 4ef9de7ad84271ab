/*
 * Loads users from the database into a multiple-choice list, and on Done returns the uuids of the
 * checked rows as "uuids". The uuids are kept in the ListView's tag in the same order as the
 * labels, so the check on row i selects tag item i.
 */
package com.ixlatix.storagesmartentry.ui.users

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.DatabaseHelper

/** Picks users from the database; returns RESULT_OK with their "uuids". */
class SelectUsersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_users)
        val listView = findViewById<ListView>(R.id.list_view)
        DatabaseHelper(this).fetchUsers { users ->
            runOnUiThread {
                listView.tag = users.map { it.uuid }
                listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                    users.map { "${it.firstName} ${it.lastName}".trim().ifEmpty { it.phone } })
            }
        }
        findViewById<Button>(R.id.done_btn).setOnClickListener {
            // If Done is tapped before the users load, the tag is missing and an empty list is
            // returned.
            val uuids = (listView.tag as? List<*>).orEmpty().filterIndexed { i, _ -> listView.isItemChecked(i) }.map { it.toString() }
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("uuids", ArrayList(uuids)))
            finish()
        }
    }
}
