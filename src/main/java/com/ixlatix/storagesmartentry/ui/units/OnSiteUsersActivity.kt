/*
 * Shows the users that DatabaseHelper.usersOnSite returns, as title cells with no click handling.
 * The adapter starts empty, with a "no items found" header for users. The callback's list replaces
 * the items through runOnUiThread, because a RecyclerView adapter must be changed on the main
 * thread.
 */
package com.ixlatix.storagesmartentry.ui.units

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEUser

/**
 * Lists the users the server reports at the selected site.
 */
class OnSiteUsersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit)
        val adapter = RecyclerViewAdapter<SEUser>(listOf(), null, R.layout.title_cell)
        adapter.headerString = getString(R.string.no_items_found, getString(R.string.users))
        findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        DatabaseHelper(this).usersOnSite { users -> runOnUiThread { adapter.setItems(users) } }
    }
}
