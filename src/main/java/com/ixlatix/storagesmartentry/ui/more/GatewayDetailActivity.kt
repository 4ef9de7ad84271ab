/*
 * Shows a gateway passed in the intent: its name as title, a multi-line block of labelled fields,
 * and the downloaded photo when it has an image URL.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.entities.SEGateway

/** A gateway's details, lock stats and photo (extra "gateway"). */
class GatewayDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_detail)
        // Without the parcelable extra the screen closes at once.
        val gateway = intent.getParcelableExtra<SEGateway>("gateway") ?: return finish()

        findViewById<TextView>(R.id.title).text = gateway.name
        // Each pair becomes "Label: value" on its own line. For example, 4 online locks out of 10
        // read "<Online locks>: 4 / 10", and uptime shows day then month as percentages.
        findViewById<TextView>(R.id.description).text = listOf(
            R.string.serial to gateway.serial,
            R.string.mac_address to gateway.mac,
            R.string.online to getString(if (gateway.online) R.string.yes else R.string.no),
            R.string.online_locks to "${gateway.onlineLocks} / ${gateway.totalLocks}",
            R.string.uptime to "${gateway.dayUptime}% / ${gateway.monthUptime}%",
            R.string.comments to gateway.comment
        ).joinToString("\n") { "${getString(it.first)}: ${it.second}" }

        // A null or empty URL skips the download, and a failed download leaves the image view
        // unchanged.
        gateway.imageUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            ApiClient(this).downloadImage(url) { error, file ->
                if (error == null) findViewById<ImageView>(R.id.image_view).setImageBitmap(BitmapFactory.decodeFile(file.path))
            }
        }
    }
}
