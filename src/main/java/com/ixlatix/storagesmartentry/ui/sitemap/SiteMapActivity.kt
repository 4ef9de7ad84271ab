/*
 * Renders the current site's first map as inline SVG in a WebView, colouring units by the chosen
 * status. draw chains three database lookups (the site's maps, the unit-layer SVGs, the fill
 * colours) and then loads the built page on the UI thread. The legend dialog reports a new status
 * through statusChanged, which stores it and redraws.
 */
package com.ixlatix.storagesmartentry.ui.sitemap

import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.helpers.SiteMapLayerType

/** The selected site's downloaded map: its SVG layers, each unit (element id = unit uuid) filled by the chosen status. */
class SiteMapActivity : AppCompatActivity(), StatusChangedListener {

    private lateinit var webView: WebView
    private lateinit var legendButton: TextView
    /**
     * Starts at RentalState. draw reads it when fetching colours, and it is handed to each new
     * legend dialog.
     */
    private var statusType = SiteMapStatusType.RentalState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_map)
        webView = findViewById(R.id.web_view)
        legendButton = findViewById(R.id.legend_button)
        legendButton.setOnClickListener {
            SiteMapLegendDialogFragment().apply { statusType = this@SiteMapActivity.statusType; listener = this@SiteMapActivity }
                .show(supportFragmentManager, "legend")
        }
        draw()
    }

    override fun statusChanged(type: SiteMapStatusType) {
        statusType = type
        draw()
    }

    private fun draw() {
        legendButton.text = displayValue(statusType, this)
        val db = DatabaseHelper(this)
        db.fetchMapsForSite(SharedPreferencesHelper(this).siteUUID) { maps ->
            val map = maps.firstOrNull() ?: return@fetchMapsForSite
            db.fetchSVGs(map.mapUUID, SiteMapLayerType.Units) { svgs ->
                db.getFillColors(statusType) { colors ->
                    val style = colors.entries.joinToString("") { "[id=\"${it.key}\"]{fill:#${it.value.removePrefix("#")}}" }
                    val html = "<html><head><style>$style</style></head><body>${svgs.joinToString("") { it.svg }}</body></html>"
                    // WebView calls must be made on the main thread, so the page is loaded inside
                    // runOnUiThread.
                    runOnUiThread { webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }
                }
            }
        }
    }
}
