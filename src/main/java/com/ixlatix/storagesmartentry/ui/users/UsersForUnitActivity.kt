/*
 * Lists the people tied to the unit named by the "unitUUID" extra. After ApiClient.sharesByUser
 * calls back, the screen observes the database's shares for that unit. On each change it takes the
 * unit's user uuid plus the share recipients, fetches those users and replaces the list with
 * "name" over "phone" rows.
 */
package com.ixlatix.storagesmartentry.ui.users

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper

/** Who has access to the unit (extra "unitUUID"): its tenant and the people it is shared with. */
class UsersForUnitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_users_for_unit)
        val unitUUID = intent.getStringExtra("unitUUID") ?: ""
        ApiClient(this).sharesByUser {
            DatabaseHelper(this).observeSharesForUnit(unitUUID) { live ->
                runOnUiThread { live?.observe(this) { shares -> showUsers(unitUUID, shares.orEmpty().map { it.recipientUUID }) } }
            }
        }
    }

    private fun showUsers(unitUUID: String, recipientUUIDs: List<String>) {
        val db = DatabaseHelper(this)
        db.fetchUnitByUUID(unitUUID) { unit ->
            db.usersWithUUIDs(listOfNotNull(unit?.unit?.userUUID) + recipientUUIDs) { users ->
                val rows = users.orEmpty().map { "${it.firstName} ${it.lastName}".trim() + "\n" + it.phone }
                runOnUiThread {
                    findViewById<ListView>(R.id.list_view).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
                }
            }
        }
    }
}
