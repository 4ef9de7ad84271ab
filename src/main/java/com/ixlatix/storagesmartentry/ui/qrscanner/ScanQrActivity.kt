package com.ixlatix.storagesmartentry.ui.qrscanner

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.ui.more.AddGatewayActivity

/** Reads a QR code's text (typed, where no camera is) and hands it on as the serial of what is scanned. */
class ScanQrActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr)
        val codeText: EditText = findViewById(R.id.code_edit_text)
        findViewById<Button>(R.id.done_button).setOnClickListener {
            val code = codeText.text.toString().trim()
            if (code.isEmpty()) return@setOnClickListener
            if (intent.getStringExtra("scanType") == "gateway") {
                startActivity(Intent(this, AddGatewayActivity::class.java).putExtra("serial", code))
            }
            finish()
        }
    }
}
