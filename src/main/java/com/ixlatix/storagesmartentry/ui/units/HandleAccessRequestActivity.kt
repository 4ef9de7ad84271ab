package com.ixlatix.storagesmartentry.ui.units

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.extensions.errorDialog

/**
 * Opened from a manager's access request push ("unitUUID", "message"). The tenant shares the unit
 * with the facility managers, or declines and nothing is sent.
 */
class HandleAccessRequestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handle_access_request)
        val unitUUID = intent.getStringExtra("unitUUID")
        findViewById<TextView>(R.id.message).text = intent.getStringExtra("message")
        findViewById<TextView>(R.id.decline_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.approve_button).setOnClickListener {
            if (unitUUID == null) return@setOnClickListener finish()
            ApiClient(this).shareWithManager(listOf(unitUUID)) { error ->
                runOnUiThread {
                    if (error != null) errorDialog(error) else finish()
                }
            }
        }
    }
}
