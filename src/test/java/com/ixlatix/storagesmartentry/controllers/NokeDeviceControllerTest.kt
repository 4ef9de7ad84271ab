/*
 * Exercises the NokeDeviceController singleton against the shared simulated NokeRadio and the stub
 * server. Before each test the tenant signs in, the tenant's locks are loaded, and delegates are
 * installed that append every error and every unlocked MAC to lists the tests assert on. Both the
 * controller and the radio are process-wide singletons, so leave() stops scanning, clears devices
 * and takes both locks out of range after each test. Otherwise one test's devices would still be
 * present in the next. Database reads go through callbacks, so the helpers pump the main looper
 * with idleUntil until an answer arrives.
 */
package com.ixlatix.storagesmartentry.controllers

import android.Manifest
import android.os.Looper
import com.ixlatix.nokemobilelibrary.NokeDevice
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.DeviceType
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice
import com.ixlatix.storagesmartentry.helpers.LoginHelper
import com.ixlatix.storagesmartentry.models.SEError
import com.ixlatix.stubserver.StubServerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A tenant's locks in range, unlocked with the server's command; refusals and Bluetooth errors. */
@RunWith(RobolectricTestRunner::class)
class NokeDeviceControllerTest {
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter over getInstance, so every use reaches the same shared controller, whose state
     * outlives a single test.
     */
    private val controller get() = NokeDeviceController.getInstance(app)
    private val radio = NokeRadio.shared()
    /**
     * Holds mixed types: a MAC string from a Bluetooth error, a message string, an SEError, or the
     * literal "location".
     */
    private val errors = mutableListOf<Any>()
    private val unlocked = mutableListOf<String>()

    @Before
    fun signInAsTenant() {
        // Fine location is granted up front because scanning checks it; the permission test
        // revokes it again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var done = false
        // The lock fetch only starts from the login callback, and done is set only when it
        // finishes, so devices are in the database before any test runs. A login error is ignored
        // here.
        LoginHelper(app).login("tenant@example.com", "", "", "tenant123") { _, _ -> ApiClient(app).getLocksByUser { done = true } }
        idleUntil { done }
        // The delegates are installed after sign-in, so anything reported during login and the
        // lock fetch is not recorded.
        controller.errorDelegate = object : NokeDeviceController.DeviceErrorDelegate {
            override fun showBluetoothErrorDialog(mac: String) { errors += mac }
            override fun showErrorDialog(message: String) { errors += message }
            override fun showErrorDialog(error: SEError) { errors += error }
            override fun locationAccessNotGranted() { errors += "location" }
        }
        controller.delegate = object : NokeDeviceController.DeviceControllerDelegate {
            override fun didDiscover(noke: NokeDevice, type: DeviceType) {}
            override fun didDiscoverNew(noke: NokeDevice, type: DeviceType) {}
            override fun didConnect(noke: NokeDevice) {}
            override fun didDisconnect(noke: NokeDevice) {}
            override fun didUnlock(noke: NokeDevice) { unlocked += noke.mac }
            override fun didDismissError() {}
        }
    }

    @After
    fun leave() {
        controller.stopScanning(app)
        controller.clearDevices()
        // Both MACs are removed whether or not the test placed them, so the shared radio starts
        // every test empty.
        listOf(RENTED, VACANT).forEach { radio.takeOutOfRange(it) }
    }

    @Test
    fun rentedLockInRangeIsDiscoveredUnlockedByTheServersCommandAndRelocks() {
        radio.placeInRange(RENTED, "101", -60, "2.1", false)
        controller.startScanning(3000)
        // Advances the main looper clock by the same 3000 ms passed to startScanning, so that scan
        // period elapses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        idleUntil { state(RENTED) == ConnectionState.Discovered }

        controller.clickUnlock(device(RENTED), app)
        idleUntil { RENTED in unlocked }
        assertEquals(ConnectionState.Unlocked, state(RENTED))
        // Besides the local Unlocked state, the server's state must record the
        // unlock.accessed_online_phone_bt event.
        assertTrue(stub.server.state.toString().contains("unlock.accessed_online_phone_bt"))

        // Advancing by NokeRadio.RELOCK_MS lets the simulated lock relock; the stored state must
        // return to Discovered with no error raised.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NokeRadio.RELOCK_MS))
        idleUntil { state(RENTED) == ConnectionState.Discovered }
        assertTrue(errors.isEmpty())
    }

    @Test
    fun unlockOfALockOutsideTheTenantsUnitsIsRefused() {
        // Unit 102 is not the tenant's. Scanning for all devices is what makes its lock appear at
        // all, and the server's refusal must arrive as SEError code 6 with no unlock.
        radio.placeInRange(VACANT, "102", -70, "2.1", false)
        controller.startScanningForAllDevices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        idleUntil { controller.getDeviceByMac(VACANT) != null }

        controller.connectToDevice(controller.getDeviceByMac(VACANT), NokeDeviceController.RequestType.Unlock)
        idleUntil { errors.isNotEmpty() }
        assertEquals(6, (errors.single() as SEError).code)
        assertTrue(unlocked.isEmpty())
    }

    @Test
    fun lockOutOfRangeIsABluetoothErrorForItsMac() {
        // Nothing was placed in range, so the unlock attempt must fail with a Bluetooth error that
        // carries only the lock's MAC.
        controller.clickUnlock(device(RENTED), app)
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(RENTED), errors)
    }

    @Test
    fun scanningWithoutLocationAccessTellsTheErrorDelegate() {
        // Assertions follow without idling, so the missing permission must reach the error
        // delegate synchronously inside startScanning.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        controller.startScanning(3000)
        assertEquals(listOf("location"), errors)
    }

    private fun device(mac: String): PersistedNokeDevice {
        var device: PersistedNokeDevice? = null
        // Loops until the callback delivers a device; a MAC that is never stored ends in
        // idleUntil's timeout.
        DatabaseHelper(app).deviceByMac(mac) { device = it }
        idleUntil { device != null }
        return device!!
    }

    private fun state(mac: String): ConnectionState? {
        var state: ConnectionState? = null
        // A separate done flag is needed because null is a valid answer for the state.
        var done = false
        DatabaseHelper(app).connectionStateByMac(mac) { state = it; done = true }
        idleUntil { done }
        return state
    }

    /**
     * Polls the condition, idling the main looper between checks, and throws AssertionError after
     * 30 seconds.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * RENTED is the lock on the tenant's unit 101; VACANT is the lock on unit 102, which the
         * tenant does not rent.
         */
        const val RENTED = "AA:BB:CC:00:01:01"
        const val VACANT = "AA:BB:CC:00:01:02"
    }
}
