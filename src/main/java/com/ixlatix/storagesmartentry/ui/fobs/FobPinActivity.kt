/*
 * Collects the PIN for a tenant and passes it, with the tenant's UUID, to the fob scanner in
 * ManagerAdd mode.
 */
package com.ixlatix.storagesmartentry.ui.fobs

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.chaos.view.PinView
import com.ixlatix.storagesmartentry.R

/** The PIN sent to the tenant (extra "tenantUUID") is entered here, then the fob is added for them. */
class FobPinActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fob_pin)
        val pinView = findViewById<PinView>(R.id.pin_view)
        // The PIN is forwarded exactly as typed, without any length check. The activity finishes
        // so that Back from the scanner skips this screen.
        findViewById<Button>(R.id.next_btn).setOnClickListener {
            val intent = Intent(this, ScanFobActivity::class.java)
            intent.putExtra("mode", ScanFobActivity.FobScanType.ManagerAdd.name)
            // Comes from the intent that opened this screen; it is null if that intent had no such
            // extra.
            intent.putExtra("tenantUUID", getIntent().getStringExtra("tenantUUID"))
            intent.putExtra("pin", pinView.text.toString())
            startActivity(intent)
            finish()
        }
    }
}
