/*
 * Drives the device screens under Robolectric as a signed-in manager: detail, scanner, add and
 * replace, keypad setup, firmware update and demo mode. Locks are put in range on the shared
 * NokeRadio, and the main looper is idled so scans deliver. Activities started for a result are
 * built by hand, and their results are fed back with receiveResult. Each test then checks the
 * server state held by stub, or the local database, polling with waitUntil because results arrive
 * asynchronously. Every MAC placed in range is recorded, so teardown can remove it after scanning
 * stops and the controller's devices are cleared.
 */
package com.ixlatix.storagesmartentry.devices

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.nokemobilelibrary.NokeRadio
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.NokeDeviceController
import com.ixlatix.storagesmartentry.database.DatabaseHelper
import com.ixlatix.storagesmartentry.database.entities.ConnectionState
import com.ixlatix.storagesmartentry.database.entities.QRLock
import com.ixlatix.storagesmartentry.database.entities.RentalState
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import com.ixlatix.storagesmartentry.ui.MainActivity
import com.ixlatix.storagesmartentry.ui.firmware.UpdateFirmwareActivity
import com.ixlatix.storagesmartentry.ui.install.ReportFailedHardwareActivity
import com.ixlatix.storagesmartentry.ui.more.ScanLockActivity
import com.ixlatix.storagesmartentry.ui.units.AddLockActivity
import com.ixlatix.storagesmartentry.ui.units.DeviceDetailActivity
import com.ixlatix.storagesmartentry.ui.units.SelectDemoModeUnitActivity
import com.ixlatix.storagesmartentry.ui.units.SelectDeviceUnitActivity
import com.ixlatix.storagesmartentry.ui.units.SelectItemActivity
import com.ixlatix.storagesmartentry.ui.units.SetupKeypadActivity
import com.ixlatix.storagesmartentry.units.UnitsTest
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Device detail, scanner, add/replace, keypad, firmware and demo mode against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest : UnitsTest() {
    /**
     * One radio is shared across tests, so anything placed in range has to be taken out again.
     */
    private val radio = NokeRadio.shared()
    /**
     * MACs placed in range during the current test, removed in leaveRange.
     */
    private val inRange = mutableListOf<String>()

    @Before
    fun signInAsManager() {
        signIn("manager@example.com", "manager123")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE)
    }

    @After
    fun leaveRange() {
        // Scanning stops and known devices are dropped before the locks leave range, so the next
        // test sees no leftover discoveries.
        NokeDeviceController.getInstance(app).stopScanning(app)
        NokeDeviceController.getInstance(app).clearDevices()
        inRange.forEach { radio.takeOutOfRange(it) }
    }

    private fun place(mac: String, name: String, version: String) {
        inRange += mac
        radio.placeInRange(mac, name, -60, version, false)
    }

    /**
     * Copies the server's locks array into a list, reflecting the state at the time of the call.
     */
    private fun locks() = stub.server.state.getJSONArray("locks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Advances the main looper by two seconds of simulated time, so scan results posted in that
     * window are handled.
     */
    private fun scan() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun row(list: RecyclerView, position: Int): View {
        // RecyclerView binds only the rows on screen, so this scrolls and retries until a holder
        // exists for the position.
        waitUntil { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun rowWith(list: RecyclerView, text: String): View {
        var found: View? = null
        // Finds the first row holding a view whose text contains the given text, ignoring case, as
        // FIND_VIEWS_WITH_TEXT matches. The search is retried until the adapter has such a row.
        waitUntil { found = (0 until list.adapter!!.itemCount).asSequence().map { row(list, it) }
            .firstOrNull { r -> ArrayList<View>().also { r.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }; found != null }
        return found!!
    }

    private fun detail(): DeviceDetailActivity {
        // Opens the detail screen for controller 101 as a rented unit's controller and returns
        // once its list has an adapter; the last test shows an unstored controller never gets one.
        val intent = Intent(app, DeviceDetailActivity::class.java).putExtra("mac", "AA:BB:CC:00:01:01")
            .putExtra("rentalState", RentalState.Rented.ordinal).putExtra("unitUserUUID", "user-tenant")
        return Robolectric.buildActivity(DeviceDetailActivity::class.java, intent).setup().get().also { a ->
            waitUntil { a.findViewById<RecyclerView>(R.id.recycler_view).adapter != null }
        }
    }

    @Test
    fun deviceDetailShowsTheLockAndRenamesIt() {
        val list = detail().findViewById<RecyclerView>(R.id.recycler_view)
        val name = row(list, 0).findViewById<EditText>(R.id.edit_text)
        // Row 0 holds the editable name.
        assertEquals("101", name.text.toString())

        name.setText("101 North")
        // The Done action commits the rename; the server copy is polled until it matches.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { stored("locks", "lock-101").optString("name") == "101 North" }
    }

    /** A type and a location picked from their lists reach the server (the type with its sync request and alert) and stay on their rows. */
    @Test
    fun typeAndLocationPickedOnDeviceDetailAreStored() {
        val activity = detail()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        for ((title, choice) in listOf(R.string.type to R.string.door, R.string.location to R.string.outdoor)) {
            rowWith(list, activity.getString(title)).findViewById<View>(R.id.edit_text).performClick()
            // The row started the picker for a result; the picker is built from that intent and
            // its result is handed back.
            val pick = shadowOf(activity).nextStartedActivityForResult
            val picker = Robolectric.buildActivity(SelectItemActivity::class.java, pick.intent).setup().get()
            rowWith(picker.findViewById(R.id.recycler_view), activity.getString(choice)).performClick()
            shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            // Only the type change waits for the device-updated alert before the location is
            // picked.
            if (title == R.string.type) waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString() == activity.getString(R.string.device_updated) }
        }
        // Row 1 shows the type as Door and row 3 shows the location as outdoor, matching the
        // stored hwType and installLocation below.
        waitUntil { listOf(1, 3).map { row(list, it).findViewById<EditText>(R.id.edit_text).text.toString() } == listOf("Door", "outdoor") }
        assertEquals(listOf("Door", "outdoor", 1), stored("locks", "lock-101").let { listOf(it.optString("hwType"), it.optString("installLocation"), it.optInt("syncFlag")) })
    }

    @Test
    fun deletingTheControllerRemovesItAndCloses() {
        val activity = detail()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The delete button sits on the last row.
        row(list, list.adapter!!.itemCount - 1).findViewById<View>(R.id.delete).performClick()
        confirm()
        waitUntil { activity.isFinishing }
        assertTrue(locks().none { it.optString("uuid") == "lock-101" })
    }

    @Test
    fun transferMovesTheControllerToTheChosenUnit() {
        val activity = detail()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        rowWith(list, activity.getString(R.string.transfer_unit_controller)).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The unit picker's result is supplied directly rather than by building the picker.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("selectedUnit", "102"))
        confirm()
        // The transfer shows up as a lock with the same MAC under unit-102, with no lock left
        // under the old uuid.
        waitUntil { locks().any { it.optString("mac") == "AA:BB:CC:00:01:01" && it.optString("unitUUID") == "unit-102" } }
        assertTrue(locks().none { it.optString("uuid") == "lock-101" })
    }

    @Test
    fun scannerQueuesANewLockForUpload() {
        place("AA:BB:CC:00:09:01", "New lock", "2E-2.1")
        // Scan mode leads from the found lock to the add screen.
        val scanner = Robolectric.buildActivity(ScanLockActivity::class.java, Intent().putExtra("mode", ScanLockActivity.ScanType.Scan.name)).setup().get()
        scan()
        val list = scanner.findViewById<RecyclerView>(R.id.recycler_view)
        // Only the placed lock is in range, so exactly one row appears.
        waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()

        val next = shadowOf(scanner).nextStartedActivity
        // The type passed on matches the part of the version string before the hyphen: 2E from
        // 2E-2.1.
        assertEquals("2E", next.getStringExtra("type"))
        val add = Robolectric.buildActivity(AddLockActivity::class.java, next).setup().get()
        assertEquals(app.getString(R.string.fill_out_below_add_unit_controller), add.findViewById<TextView>(R.id.instructions_tv).text.toString())
        add.findViewById<EditText>(R.id.name_edit_text).setText("104")
        // Saving queues the lock in the local QR-lock list, which is polled below rather than
        // checking the server.
        add.findViewById<View>(R.id.save_btn).performClick()
        var queued: Array<QRLock>? = null
        // allQrLocks fills queued from its callback, and waitUntil polls that variable.
        DatabaseHelper(app).allQrLocks { queued = it }
        waitUntil { queued?.any { it.mac == "AA:BB:CC:00:09:01" && it.unitName == "104" } == true }
    }

    @Test
    fun replacingAFailedControllerDeletesItAndCreatesTheNewOne() {
        place("AA:BB:CC:00:09:02", "Replacement", "2E-2.1")
        // deviceToRemove makes this a replacement of controller 102.
        val intent = Intent().putExtra("mode", "Add").putExtra("unitName", "102").putExtra("deviceToRemove", device("AA:BB:CC:00:01:02"))
        val controller = Robolectric.buildActivity(ScanLockActivity::class.java, intent)
        // The calling activity is set before setup, because onCreate already runs during setup.
        shadowOf(controller.get()).setCallingActivity(ComponentName(app, MainActivity::class.java))
        val scanner = controller.setup().get()
        scan()
        val list = scanner.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()

        val add = Robolectric.buildActivity(AddLockActivity::class.java, shadowOf(scanner).nextStartedActivity).setup().get()
        add.findViewById<View>(R.id.save_btn).performClick()
        // Saving a replacement first starts the failure report screen for a result.
        val report = shadowOf(add).nextStartedActivityForResult
        val reporter = Robolectric.buildActivity(ReportFailedHardwareActivity::class.java, report.intent).setup().get()
        val reasons = reporter.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 1 selects a reason, and the button on row 2 submits the report.
        row(reasons, 1).performClick()
        row(reasons, 2).findViewById<View>(R.id.button).performClick()
        waitUntil { reporter.isFinishing }
        val failure = stub.server.state.getJSONArray("failedHardwareReports").getJSONObject(0)
        // The report names the removed controller's MAC and the picked reason, fhr-1.
        assertEquals(listOf("AA:BB:CC:00:01:02", "fhr-1"), listOf(failure.getString("mac"), failure.getString("reasonUUID")))
        // The reporter's result code is handed back with no data.
        shadowOf(add).receiveResult(report.intent, shadowOf(reporter).resultCode, null)
        waitUntil { add.isFinishing }
        // After the report, the old controller is gone and the new MAC sits on the same unit.
        assertTrue(locks().none { it.optString("uuid") == "lock-102" })
        assertEquals("unit-102", locks().first { it.optString("mac") == "AA:BB:CC:00:09:02" }.optString("unitUUID"))
    }

    @Test
    fun addingADeviceTheSiteAlreadyHasShowsTheServersError() {
        // 01:03 is already on the site, so the server rejects the create.
        val intent = Intent().putExtra("mac", "AA:BB:CC:00:01:03").putExtra("type", "2E").putExtra("unitName", "105").putExtra("setResult", true)
        val add = Robolectric.buildActivity(AddLockActivity::class.java, intent).setup().get()
        add.findViewById<View>(R.id.save_btn).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("could not be created") == true }
        // The screen stays open on the error.
        assertFalse(add.isFinishing)
    }

    @Test
    fun keypadFoundByTheScannerIsSetUp() {
        // A 4K version takes the scanner to keypad setup instead of the add screen.
        place("AA:BB:CC:00:09:03", "KP-0001", "4K-1.0")
        val scanner = Robolectric.buildActivity(ScanLockActivity::class.java, Intent().putExtra("mode", "Add")).setup().get()
        scan()
        val found = scanner.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { found.childCount == 1 }
        found.getChildAt(0).performClick()

        val setup = Robolectric.buildActivity(SetupKeypadActivity::class.java, shadowOf(scanner).nextStartedActivity).setup().get()
        val list = setup.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 2 is the keypad's name field, and the button on row 8 saves it.
        row(list, 2).findViewById<EditText>(R.id.edit_text).setText("Side Gate")
        row(list, 8).findViewById<View>(R.id.button).performClick()
        // Success shows as MainActivity being started; the new keypad is then the last lock on the
        // server.
        waitUntil { shadowOf(setup).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        val keypad = locks().last()
        assertEquals("KP-0001", keypad.optString("serial"))
        assertEquals("Side Gate", keypad.optString("name"))
    }

    @Test
    fun firmwareUpdateFlashesTheChosenImageAndRecordsItsVersion() {
        // The lock has to be in range and discovered by the controller before the firmware screen
        // opens.
        place("AA:BB:CC:00:01:01", "101", "2E-2.1")
        NokeDeviceController.getInstance(app).startScanning()
        scan()
        val intent = Intent(app, UpdateFirmwareActivity::class.java).putExtra("device", device("AA:BB:CC:00:01:01"))
        val activity = Robolectric.buildActivity(UpdateFirmwareActivity::class.java, intent).setup().get()
        // The image picker is a dialog listing one firmware image.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recycler_view)?.childCount == 1 }
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        // Idles in half-second steps until the update service has been started.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); shadowOf(app).peekNextStartedService() != null }

        // Sends the completed progress broadcast that the DFU service would send for this address.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "AA:BB:CC:00:01:01"))
        waitUntil { activity.findViewById<View>(R.id.action_button).visibility == View.VISIBLE }
        // The action button appears once the update completes, and clicking it records the new
        // version on the server.
        activity.findViewById<View>(R.id.action_button).performClick()
        waitUntil { stored("locks", "lock-101").optString("fwVersionString") == "2.2" }
    }

    @Test
    fun demoModeStartsOnAVacantUnit() {
        val activity = Robolectric.buildActivity(SelectDemoModeUnitActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows load asynchronously; the first row is expected to be unit 102.
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // Picking a unit turns on the demo preference at once and returns to MainActivity.
        assertTrue(SharedPreferencesHelper(app).demoMode)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        var demo = false
        // The unit's demo flag is read from the local database, and the callback result is polled.
        DatabaseHelper(app).fetchUnitByUUID("unit-102") { demo = it?.unit?.demoMode == true }
        waitUntil { demo }
    }

    @Test
    fun aControllerPhotoIsAddedThenDeleted() {
        val activity = detail()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        rowWith(list, activity.getString(R.string.add_photo)).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DeviceDetailActivity.CAPTURE_IMAGE, request.requestCode)
        // Any file works as the captured image; its URI comes back under the uri extra.
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("uri", Uri.fromFile(photo)))
        waitUntil { stored("locks", "lock-101").has("imageUrl") }
        // The delete button on row 0 exists only once the photo is stored, so the test waits for
        // it.
        waitUntil { row(list, 0).findViewById<View>(R.id.delete_button) != null }
        row(list, 0).findViewById<View>(R.id.delete_button).performClick()
        confirm()
        waitUntil { !stored("locks", "lock-101").has("imageUrl") }
    }

    @Test
    fun rebootAndTestCommandsGoToTheControllerInRange() {
        // A reboot command is put on the server's lock, and the locks are refetched so the app
        // holds the command before the screen opens.
        stored("locks", "lock-101").put("offlineRebootCmd", "reboot-101")
        var loaded = false
        ApiClient(app).getLocksByUser { loaded = true }
        waitUntil { loaded }
        place("AA:BB:CC:00:01:01", "101", "2E-2.1")
        NokeDeviceController.getInstance(app).startScanning()
        scan()
        val activity = detail()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Adapter positions of the reboot and test rows, found by their labels.
        val rows = listOf(R.string.csb_reboot, R.string.csb_send_test_commands).map { list.getChildAdapterPosition(rowWith(list, activity.getString(it))) }
        // The lock ends its session after each command, so its button is ready again and a second test goes out.
        for ((at, type) in (rows + rows[1]).zip(listOf("reboot", "test", "test"))) {
            // Clearing lastCommand each round makes the wait see this click's command rather than
            // the previous one.
            stored("locks", "lock-101").remove("lastCommand")
            row(list, at).findViewById<View>(R.id.button).performClick()
            // Each poll scans again so the lock can be found and reconnected.
            waitUntil { scan(); stored("locks", "lock-101").optString("lastCommand") == type }
            // Waits until the lock is back to Discovered and the button is enabled before the next
            // click.
            waitUntil { device("AA:BB:CC:00:01:01").connectionState == ConnectionState.Discovered && row(list, at).findViewById<View>(R.id.button).isEnabled }
        }
    }

    /** Opens the picker behind [field] and brings back the row showing [choice]. */
    private fun <T : Activity> pick(screen: Activity, field: Int, picker: Class<T>, choice: String) {
        screen.findViewById<View>(field).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val list = Robolectric.buildActivity(picker, request.intent).setup().get()
        rowWith(list.findViewById(R.id.recycler_view), choice).performClick()
        shadowOf(screen).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
    }

    /**
     * Builds the add screen for a 2E controller with the given MAC and unit name, with setResult
     * on.
     */
    private fun addLock(mac: String, unitName: String) = Robolectric.buildActivity(AddLockActivity::class.java, Intent()
        .putExtra("mac", mac).putExtra("type", "2E").putExtra("unitName", unitName).putExtra("setResult", true)).setup().get()

    /** The zone and location picked on the add screen reach the server with the new controller. */
    @Test
    fun addedControllerKeepsThePickedZoneAndLocation() {
        val add = addLock("AA:BB:CC:00:09:04", "106")
        // Building B is the zone picked here; its uuid, zone-2, is expected on the unit.
        pick(add, R.id.zone_edit_text, SelectItemActivity::class.java, "Building B")
        pick(add, R.id.location_edit_text, SelectItemActivity::class.java, add.getString(R.string.outdoor))
        add.findViewById<View>(R.id.save_btn).performClick()
        waitUntil { add.isFinishing }
        val lock = locks().first { it.optString("mac") == "AA:BB:CC:00:09:04" }
        // The zone is stored on the unit rather than the lock, so the first zoneUUID of the lock's
        // unit is checked.
        assertEquals(listOf("outdoor", "zone-2"), listOf(lock.optString("installLocation"), stored("units", lock.optString("unitUUID")).getJSONArray("zoneUUIDs").optString(0)))
    }

    /** A unit picked on the add screen, not the one it was opened for, gets the new controller. */
    @Test
    fun addedControllerGoesToThePickedUnit() {
        val add = addLock("AA:BB:CC:00:09:05", "105")
        // The unit picked here overrides 105, the unit the screen was opened for.
        pick(add, R.id.unit_edit_text, SelectDeviceUnitActivity::class.java, "102")
        add.findViewById<View>(R.id.save_btn).performClick()
        waitUntil { add.isFinishing }
        assertEquals("unit-102", locks().first { it.optString("mac") == "AA:BB:CC:00:09:05" }.optString("unitUUID"))
    }

    /** The gate-name picker that a gate type opens still names the controller after a rotation. */
    @Test
    fun gateNamePickerOutlivesARotation() {
        val controller = Robolectric.buildActivity(AddLockActivity::class.java, Intent().putExtra("mac", "AA:BB:CC:00:09:06").putExtra("type", "2E")).setup()
        pick(controller.get(), R.id.device_edit_text, SelectItemActivity::class.java, app.getString(R.string.gate))
        // Pending transactions run so the name picker fragment exists before the activity is
        // recreated.
        controller.get().supportFragmentManager.executePendingTransactions()
        // After recreate, the restored fragment is found by its tag, and its Done button still has
        // to reach the new activity.
        val add = controller.recreate().get()
        add.supportFragmentManager.findFragmentByTag("name picker")!!.requireView().findViewById<View>(R.id.done_button).performClick()
        // The suggested name is the entry-gate label followed by 1.
        assertEquals(app.getString(R.string.entry_gate) + " 1", add.findViewById<EditText>(R.id.name_edit_text).text.toString())
    }

    @Test
    fun keypadTheSiteAlreadyHasShowsTheErrorWithoutTheSpinner() {
        // This MAC and serial belong to a keypad the site already has.
        val intent = Intent().putExtra("mac", "AA:BB:CC:00:00:01").putExtra("serial", "KP-0002").putExtra("hwVersion", "4K")
        val setup = Robolectric.buildActivity(SetupKeypadActivity::class.java, intent).setup().get()
        val list = setup.findViewById<RecyclerView>(R.id.recycler_view)
        row(list, 2).findViewById<EditText>(R.id.edit_text).setText("Side Gate")
        row(list, 8).findViewById<View>(R.id.button).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("already exists") == true }
        // Exactly one dialog is showing, so the progress spinner was dismissed when the error
        // appeared.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun closedFirmwareScreenTakesNoMoreDfuProgress() {
        val intent = Intent(app, UpdateFirmwareActivity::class.java).putExtra("device", device("AA:BB:CC:00:01:01"))
        val controller = Robolectric.buildActivity(UpdateFirmwareActivity::class.java, intent).setup()
        val progress = controller.get().findViewById<TextView>(R.id.progress_tv)
        val shown = progress.text.toString()
        // The screen is destroyed first, and a progress broadcast sent afterwards must not reach
        // it.
        controller.pause().stop().destroy()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DATA, 42).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "AA:BB:CC:00:01:01"))
        shadowOf(Looper.getMainLooper()).idle()
        // The text still shows what it showed before destroy.
        assertEquals(shown, progress.text.toString())
    }

    /** A controller that is not stored here yet leaves its detail screen empty once the refresh answers. */
    @Test
    fun deviceDetailOfAnUnstoredControllerWaitsForIt() {
        // A MAC with no stored controller.
        val intent = Intent(app, DeviceDetailActivity::class.java).putExtra("mac", "AA:BB:CC:00:09:07")
        val activity = Robolectric.buildActivity(DeviceDetailActivity::class.java, intent).setup().get()
        var answered = false
        // Waits for a lock-info refresh to answer; the list still has no adapter after it.
        ApiClient(app).getLockInfo { answered = true }
        waitUntil { answered }
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter)
    }
}
