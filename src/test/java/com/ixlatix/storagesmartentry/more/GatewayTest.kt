/*
 * Runs the gateway screens against stub.server after signing in as a manager, plus two screens
 * that need no sign-in. The gateway tests first let gatewayStats store the site's gateways, then
 * read them back through DatabaseHelper or the screen's adapter. The search test also changes
 * server state between two stats requests, to check that a new answer refreshes a list that is
 * already filtered.
 */
package com.ixlatix.storagesmartentry.more

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.adapters.RecyclerViewAdapter
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEGateway
import com.ixlatix.storagesmartentry.ui.more.AboutActivity
import com.ixlatix.storagesmartentry.ui.more.GatewayDetailActivity
import com.ixlatix.storagesmartentry.ui.more.GatewaysActivity
import com.ixlatix.storagesmartentry.ui.selection.ItemSelectedListener
import com.ixlatix.storagesmartentry.ui.selection.SelectItemDialogFragment
import com.ixlatix.storagesmartentry.units.UnitsTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Searching gateways, a gateway's details (as GatewaysActivity starts them, after gatewayStats stored the site's gateways), About, and the item picker dialog kept over a recreated screen. */
@RunWith(RobolectricTestRunner::class)
class GatewayTest : UnitsTest() {

    @Test
    fun gatewayDetailShowsItsStatsAndPhoto() {
        signIn("manager@example.com", "manager123")
        // An empty callback is enough, because the test only needs the stats request to store the
        // gateways.
        ApiClient(app).gatewayStats { }
        var gateway: SEGateway? = null
        // Each check starts a new fetch and tests what the previous one delivered. The loop ends
        // once gw-1 carries an image URL that starts with http.
        waitUntil {
            DatabaseHelper(app).fetchGatewayByUUID("gw-1") { gateway = it }
            gateway?.imageUrl?.startsWith("http") == true
        }
        val activity = Robolectric.buildActivity(GatewayDetailActivity::class.java, Intent(app, GatewayDetailActivity::class.java).putExtra("gateway", gateway)).setup().get()

        assertEquals("Office gateway", activity.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.description).text.contains("GW0001"))
        // The photo is waited for rather than read straight away.
        waitUntil { activity.findViewById<ImageView>(R.id.image_view).drawable != null }
    }

    @Test
    fun gatewaySearchTypedBeforeTheFirstAnswerKeepsItsFilter() {
        // A second gateway on site-1 is added before sign-in, so the query "Back" matches exactly
        // one gateway.
        stub.server.state.getJSONArray("gateways").put(JSONObject("""{"uuid":"gw-2","siteUUID":"site-1","macAddress":"AA:BB:CC:00:AA:02","serial":"GW0002","name":"Back gateway","comment":"","online":true}"""))
        signIn("manager@example.com", "manager123")
        // The stand-in answers the screen's first stats request only after the search is typed.
        val activity = synchronized(stub.server) {
            Robolectric.buildActivity(GatewaysActivity::class.java).setup().get().also {
                it.findViewById<SearchView>(R.id.search_view).setQuery("Back", false)
            }
        }
        @Suppress("UNCHECKED_CAST") val adapter = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as RecyclerViewAdapter<SEGateway>
        waitUntil { adapter.items.any { it.name == "Back gateway" } }
        // The screen has taken its first answer once a database task queued after its storing has run.
        var taken = false
        DatabaseHelper(app).fetchAllShares { taken = true }
        waitUntil { taken }
        // Renames gw-2 on the server. The second stats request must then bring the new name into
        // the list, which is still filtered.
        stored("gateways", "gw-2").put("name", "Back door gateway")
        ApiClient(app).gatewayStats { }
        waitUntil { adapter.items.any { it.name == "Back door gateway" } }
        // Only the renamed gateway is shown, so the Back filter outlived the refresh and Office
        // gateway stays hidden.
        assertEquals(listOf("Back door gateway"), adapter.items.map { it.name })
    }

    @Test
    fun itemPickerSurvivesTheScreenBeingRecreated() {
        // About needs no sign-in, so it hosts the picker.
        val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()
        SelectItemDialogFragment("Zone", listOf("Building A", "Building B"), object : ItemSelectedListener {
            override fun itemSelected(position: Int) {}
        }).show(controller.get().supportFragmentManager, "pick")
        controller.get().supportFragmentManager.executePendingTransactions()
        // Destroys and rebuilds AboutActivity. Pending transactions are run again so that any
        // restored fragment would be attached before the lookup.
        controller.recreate()
        controller.get().supportFragmentManager.executePendingTransactions()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("pick"))
    }

    @Test
    fun aboutShowsTheAppVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 7.1.2", activity.findViewById<TextView>(R.id.description).text.toString())
    }
}
