/*
 * Runs ApiClient calls against the stub server from StubServerRule and checks either the SEError
 * each call reports or the rows it leaves in the local database. Every callback-based call goes
 * through await, which turns the asynchronous answer into a return value by pumping the main
 * looper. Calls that need a token must come after signIn, which logs in through LoginHelper and
 * fails the test at once if an error comes back. The database singleton is shared by all these
 * paths, so closeDatabase tears it down after each test; otherwise rows and the closed instance
 * would carry over into the next test.
 */
package com.ixlatix.storagesmartentry.api

import android.content.Context
import android.os.Looper
import com.ixlatix.storagesmartentry.database.AppDatabase
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.SEShare
import com.ixlatix.storagesmartentry.database.entities.SEUnitandDevices
import com.ixlatix.storagesmartentry.helpers.LoginHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.stubserver.StubServerRule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * JUnit applies the rule around each test, so each test talks to the server held in stub.
     */
    @get:Rule val stub = StubServerRule()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new ApiClient and no client object is kept between calls.
     */
    private val api get() = ApiClient(context)

    /** Runs [start] and idles the main looper until its callback (main thread or not) answers. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // The box starts out holding the test instance itself as a sentinel, and the loop compares
        // by identity. A callback that answers null still replaces it, so "answered with null" and
        // "not answered yet" stay distinct.
        val box = AtomicReference<Any?>(this)
        start { box.set(it) }
        // Fifteen-second deadline; when it passes, check throws IllegalStateException with "no
        // answer".
        val end = System.currentTimeMillis() + 15_000
        while (box.get() === this) {
            check(System.currentTimeMillis() < end) { "no answer" }
            // Idling runs the tasks posted to the main looper, so callbacks delivered on the main
            // thread can fire; the short sleep gives background threads time to post their answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // An unchecked cast: T is whatever type the callback passed to box.set.
        return box.get() as T
    }

    @After
    fun closeDatabase() {
        // The database is closed first, and then its private static "instance" field is set to
        // null through reflection. Without that, the next test would get the closed instance back;
        // deleting smartentry.db also stops rows leaking between tests.
        AppDatabase.getAppDatabase(context).close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        context.deleteDatabase("smartentry.db")
    }

    /**
     * The two middle login arguments are empty strings, and the assertion requires the login
     * callback's error to be null.
     */
    private fun signIn(email: String, password: String) =
        assertNull(await<SEError?> { done -> LoginHelper(context).login(email, "", "", password) { e, _ -> done(e) } })

    private fun units() = await<List<SEUnitandDevices>> { DatabaseHelper(context).fetchAllUnits(it) }

    @Test
    fun wrongPasswordGivesTheServersError() {
        // The !! makes the test fail with a NullPointerException if the wrong password somehow
        // produces no error; the stub's answer is expected to carry code 7 and its message.
        val error = await<SEError?> { done -> api.login("tenant@example.com", null, null, "nope", null) { e, _ -> done(e) } }!!
        assertEquals(7, error.code)
        assertEquals("Invalid email or password", error.message)
    }

    @Test
    fun callWithoutTokenIsRefused() {
        // No signIn has run, so there is no token, and the refusal surfaces as an SEError whose
        // code is the HTTP status 401.
        assertEquals(401, await<SEError?> { done -> api.getZones { e, _ -> done(e) } }?.code)
    }

    @Test
    fun getLocksByUserStoresTheTenantsUnitsAndDevices() {
        signIn("tenant@example.com", "tenant123")
        await<Unit> { done -> api.getLocksByUser { done(Unit) } }
        // Maps each unit name to its device MACs; associate keeps the last entry if two units
        // share a name.
        val units = units().associate { it.unit.name to it.devices.map { d -> d.device.mac } }
        assertEquals(mapOf("101" to listOf("AA:BB:CC:00:01:01"), "103" to listOf("AA:BB:CC:00:01:03"), "Front Gate" to listOf("AA:BB:CC:00:00:01")), units)
    }

    @Test
    fun managerGetsTheSelectedSitesUnitsOnly() {
        signIn("manager@example.com", "manager123")
        await<Unit> { done -> api.getLocksByUser { done(Unit) } }
        // Unlike the tenant, the manager also sees unit 102, for four names in total.
        assertEquals(setOf("101", "102", "103", "Front Gate"), units().map { it.unit.name }.toSet())
    }

    @Test
    fun sharesReceivedAndGivenAreStored() {
        // A lambda, so every call reads the shares table again, returning (uuid, recipientUUID)
        // pairs.
        val shares = { await<List<SEShare>> { DatabaseHelper(context).fetchAllShares(it) }.map { it.uuid to it.recipientUUID } }
        signIn("tenant2@example.com", "tenant123")
        await<Unit> { done -> api.sharesForUser { done(Unit) } }
        assertEquals(listOf("share-1" to "user-tenant2"), shares())
        // The shares are wiped between the two sign-ins. The second assertion can only pass if
        // sharesByUser stores the same share again from the giver's side.
        DatabaseHelper(context).clearData()
        signIn("tenant@example.com", "tenant123")
        await<Unit> { done -> api.sharesByUser { done(Unit) } }
        assertEquals(listOf("share-1" to "user-tenant2"), shares())
    }

    @Test
    fun resetPasswordForAnAccountInTwoCompaniesListsThem() {
        // Error code 103 comes back together with the raw body. The body's data.CompanyUUIDs
        // object is keyed by company, and both companies must be listed.
        val (error, body) = await<Pair<SEError?, String?>> { done -> api.resetPassword("shared@example.com", null, null) { e, b -> done(e to b) } }
        assertEquals(103, error?.code)
        assertEquals(setOf("company-1", "company-2"), JSONObject(body!!).getJSONObject("data").getJSONObject("CompanyUUIDs").keys().asSequence().toSet())
    }

    @Test
    fun createLocksNamesTheLocksThatFailed() {
        signIn("manager@example.com", "manager123")
        // The first lock reuses the MAC the tenant tests show on unit 101; the second uses a new
        // MAC with a unit name and access type. Error 133 is expected, and the body's failedLocks
        // list must name the reused MAC first.
        val locks = JSONArray().put(JSONObject().put("mac", "AA:BB:CC:00:01:01").put("name", "dup"))
            .put(JSONObject().put("mac", "AA:BB:CC:00:09:09").put("name", "104").put("unitName", "104").put("accessType", "rentable"))
        val error = await<SEError?> { done -> api.createLocks(locks) { done(it) } }!!
        assertEquals(133, error.code)
        assertEquals("AA:BB:CC:00:01:01", JSONObject(error.jsonReceived).getJSONObject("data").getJSONArray("failedLocks").getJSONObject(0).getString("mac"))
    }
}
