package com.ixlatix.storagesmartentry.more

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.ui.more.AboutActivity
import com.ixlatix.storagesmartentry.ui.more.GatewayDetailActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A gateway's details (as GatewaysActivity starts them, after gatewayStats stored the site's gateways), and About. */
@RunWith(RobolectricTestRunner::class)
class GatewayTest : UnitsTest() {

    @Test
    fun gatewayDetailShowsItsStatsAndPhoto() {
        signIn("manager@example.com", "manager123")
        ApiClient(app).gatewayStats { }
        var gateway: SEGateway? = null
        waitUntil {
            DatabaseHelper(app).fetchGatewayByUUID("gw-1") { gateway = it }
            gateway?.imageUrl?.startsWith("http") == true
        }
        val activity = Robolectric.buildActivity(GatewayDetailActivity::class.java, Intent(app, GatewayDetailActivity::class.java).putExtra("gateway", gateway)).setup().get()

        assertEquals("Office gateway", activity.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.description).text.contains("GW0001"))
        waitUntil { activity.findViewById<ImageView>(R.id.image_view).drawable != null }
    }

    @Test
    fun aboutShowsTheAppVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 7.1.2", activity.findViewById<TextView>(R.id.description).text.toString())
    }
}
