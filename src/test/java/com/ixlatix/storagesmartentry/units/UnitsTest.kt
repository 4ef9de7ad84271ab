package com.ixlatix.storagesmartentry.units

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.helpers.LoginHelper
import com.ixlatix.storagesmartentry.helpers.SiteHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.stubserver.StubServerRule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Base of the units tests: the stand-in server, signing in as the app does, and waiting for callbacks. */
abstract class UnitsTest {
    @get:Rule val stub = StubServerRule()
    val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        AppDatabase.getAppDatabase(app).close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("smartentry.db")
        SiteHelper.clearSite()
    }

    fun waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // What a background thread posted before making the condition true runs too.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in through LoginHelper, then loads the user's units and locks into Room as the Units tab does. */
    fun signIn(email: String, password: String) {
        var error: SEError? = SEError(-1, "no answer")
        LoginHelper(app).login(email, "", "", password) { e, _ -> error = e }
        waitUntil { error?.code != -1 }
        assertNull(error)
        var loaded = false
        ApiClient(app).getLocksByUser { loaded = true }
        waitUntil { loaded }
    }

    /** Taps the positive button of the dialog on screen (a framework or an AppCompat one). */
    fun confirm() {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    /** The stored device with [mac], read from Room. */
    fun device(mac: String): PersistedNokeDevice {
        var device: PersistedNokeDevice? = null
        DatabaseHelper(app).deviceByMac(mac) { device = it }
        waitUntil { device != null }
        return device!!
    }

    fun stored(list: String, uuid: String): JSONObject = stub.server.state.getJSONArray(list).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.optString("uuid") == uuid }
    }
}
