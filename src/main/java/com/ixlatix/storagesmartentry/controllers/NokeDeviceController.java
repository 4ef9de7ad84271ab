/*
 * Links the account's devices to NokeRadio. `devices` maps each MAC to its live NokeDevice, and
 * each radio callback looks the MAC up there; unknown MACs are ignored, except new advertisements
 * during an all-devices scan. A request goes through `run`. If the device already has a session,
 * `run` fetches the commands from the server at once. Otherwise it parks the request in `pending`
 * and connects, and `onConnected` replays it. The server's commands go to `radio.send`, and the
 * device's answers come back through `onResponse` or `onCommandRefused`. Every state change is
 * written to the database through `setState` and `store`. Scans, requests and stores read the
 * context kept by `getInstance`, so that must first be called with a non-null context.
 */
package com.ixlatix.storagesmartentry.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.ixlatix.nokemobilelibrary.NokeDevice;
import com.ixlatix.nokemobilelibrary.NokeRadio;
import com.ixlatix.storagesmartentry.api.ApiClient;
import com.ixlatix.storagesmartentry.database.DatabaseHelper;
import com.ixlatix.storagesmartentry.database.entities.AccessType;
import com.ixlatix.storagesmartentry.database.entities.ConnectionState;
import com.ixlatix.storagesmartentry.database.entities.DeviceType;
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice;
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper;
import com.ixlatix.storagesmartentry.models.SEError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * The one link between the app and the locks and fobs around the phone. It scans, connects, asks
 * the server for the commands of each request (unlock, unshackle, reboot, test, fob setup/sync,
 * firmware), hands them to the device and stores every connection state change, so the lists
 * redraw. Callbacks come on the main thread.
 */
public class NokeDeviceController implements NokeRadio.Listener {
    /**
     * In `connectToDevice`, only Unlock and FirmwareUpdate become a server request. None connects
     * with no request and clears any pending one.
     */
    public enum RequestType { Unlock, FirmwareUpdate, None }

    /**
     * Only one listener is held, and `setDelegate` replaces it. `didError` is the only callback
     * with a default body.
     */
    public interface DeviceControllerDelegate {
        void didDiscover(NokeDevice noke, DeviceType type);
        void didDiscoverNew(NokeDevice noke, DeviceType type);
        void didConnect(NokeDevice noke);
        void didDisconnect(NokeDevice noke);
        void didUnlock(NokeDevice noke);
        void didDismissError();
        default void didError(NokeDevice noke, SEError error) { }
    }

    public interface DeviceErrorDelegate {
        void showBluetoothErrorDialog(String mac);
        void showErrorDialog(String message);
        void showErrorDialog(SEError error);
        void locationAccessNotGranted();
    }

    public interface RssiUpdateDelegate {
        void didUpdateRssi(NokeDevice noke);
    }

    /**
     * `selectImage` gets the images and commands of a firmware request. `firmwareUpdateReady` gets
     * the file from `requestFirmwareDownload` once the device answers "firmware".
     * `nokeReadyForFirmwareUpdate` fires when a known device advertises in bootloader mode during
     * a firmware scan.
     */
    public interface FirmwareUpdateDelegate {
        void firmwareUpdateReady(File file);
        void nokeReadyForFirmwareUpdate(NokeDevice noke);
        void selectImage(NokeDevice noke, List<JSONObject> images, ArrayList<String> commands);
    }

    /**
     * This default interval serves all three scan kinds; only `startScanning(int)` can use
     * another.
     */
    private static final int SCAN_INTERVAL_MS = 1000;
    /**
     * The instance keeps only the application context (see `getInstance`), so the static field
     * holds no Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static NokeDeviceController instance;

    /**
     * Null until `getInstance` gets a non-null context. It is replaced on each such call.
     */
    private Context context;
    private final NokeRadio radio = NokeRadio.shared();
    /**
     * Keyed by MAC. A null MAC throws, since ConcurrentHashMap takes no null keys.
     */
    private final Map<String, NokeDevice> devices = new ConcurrentHashMap<>();
    // What to ask the server for once a device connects
    private final Map<String, Pair<String, JSONObject>> pending = new ConcurrentHashMap<>();
    /**
     * Three separate reasons to keep the radio scanning. The radio stops once none is left, and
     * `stopScanning` clears all three at once.
     */
    private boolean scanning, scanningAll, scanningFirmware;
    /**
     * Set only by a successful download. It is still null if a device answers "firmware" before
     * any download has finished.
     */
    private File firmwareFile;
    private DeviceControllerDelegate delegate;
    private DeviceErrorDelegate errorDelegate;
    private RssiUpdateDelegate rssiDelegate;
    private FirmwareUpdateDelegate firmwareUpdateDelegate;

    /**
     * Creates the singleton on the first call and registers it as the radio's listener. The method
     * is synchronized, so two threads cannot build two instances.
     */
    public static synchronized NokeDeviceController getInstance(Context context) {
        if (instance == null) {
            instance = new NokeDeviceController();
            instance.radio.setListener(instance);
        }
        // A null context keeps the one stored before.
        if (context != null) instance.context = context.getApplicationContext();
        return instance;
    }

    public DeviceControllerDelegate getDelegate() { return delegate; }
    public void setDelegate(DeviceControllerDelegate delegate) { this.delegate = delegate; }
    public DeviceErrorDelegate getErrorDelegate() { return errorDelegate; }
    public void setErrorDelegate(DeviceErrorDelegate errorDelegate) { this.errorDelegate = errorDelegate; }
    public void setRssiDelegate(RssiUpdateDelegate rssiDelegate) { this.rssiDelegate = rssiDelegate; }
    public FirmwareUpdateDelegate getFirmwareUpdateDelegate() { return firmwareUpdateDelegate; }
    public void setFirmwareUpdateDelegate(FirmwareUpdateDelegate delegate) { firmwareUpdateDelegate = delegate; }

    // -- Devices of the account

    public void addDevice(PersistedNokeDevice device) { addDevice(device, false); }

    /** restoreState: the device's row was just rewritten from the server, store its live state again. */
    public void addDevice(PersistedNokeDevice device, boolean restoreState) {
        // An already known MAC, for example one found by an all-devices scan, keeps its live
        // NokeDevice with its session and state.
        NokeDevice noke = devices.get(device.mac);
        if (noke == null) {
            noke = new NokeDevice(device.name, device.mac);
            devices.put(device.mac, noke);
        }
        noke.setAdded(true);
        // Writes the in-memory state back into the freshly rewritten row. For a device created
        // just above, this is whatever state a new NokeDevice starts in.
        if (restoreState) store(noke);
    }

    /**
     * Drops only the in-memory entry. Later callbacks for this MAC are then ignored, unless an
     * all-devices scan adds it again.
     */
    public void removeDevice(String mac) { devices.remove(mac); }

    public NokeDevice getDeviceByMac(String mac) { return devices.get(mac); }

    public void clearDevices() { devices.clear(); }

    // -- Scanning: known devices; all devices (new locks and fobs); devices waiting for firmware

    public void startScanning() { startScanning(SCAN_INTERVAL_MS); }

    /**
     * A flag is set only once the permission check passes, so a denial leaves every flag as it
     * was.
     */
    public void startScanning(int intervalMs) {
        if (scan(intervalMs)) scanning = true;
    }

    public void startScanningForAllDevices() {
        if (scan(SCAN_INTERVAL_MS)) scanningAll = true;
    }

    public void startScanningForFirmwareDevices() {
        if (scan(SCAN_INTERVAL_MS)) scanningFirmware = true;
    }

    /**
     * Stops the radio whichever scans were active.
     */
    public void stopScanning(Context context) {
        scanning = scanningAll = scanningFirmware = false;
        radio.stopScan();
    }

    /**
     * Leaves the radio running while another scan needs it. For example, with `scanning` true this
     * only clears `scanningAll`.
     */
    public void stopScanningForAllDevices() {
        scanningAll = false;
        if (!scanning && !scanningFirmware) radio.stopScan();
    }

    public void stopScanningForFirmwareDevices() {
        scanningFirmware = false;
        if (!scanning && !scanningAll) radio.stopScan();
    }

    /**
     * Without fine location it tells the error delegate and returns false, so the caller sets no
     * flag.
     */
    private boolean scan(int intervalMs) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (errorDelegate != null) errorDelegate.locationAccessNotGranted();
            return false;
        }
        radio.startScan(intervalMs);
        return true;
    }

    // -- Requests

    public void connectToDevice(PersistedNokeDevice device, Context context, RequestType type) {
        // Unlike `request`, this goes ahead even for a DISCONNECTED device. Only an unknown MAC
        // gives the Bluetooth error.
        NokeDevice noke = devices.get(device.mac);
        if (noke == null) bluetoothError(device.mac);
        else connectToDevice(noke, type);
    }

    public void connectToDevice(NokeDevice noke, RequestType type) {
        // FirmwareUpdate maps to "firmware", whose answer goes to `selectImage` instead of the
        // device.
        run(noke, type == RequestType.Unlock ? "unlock" : type == RequestType.FirmwareUpdate ? "firmware" : null, null);
    }

    public void clickUnlock(PersistedNokeDevice device, Context context) { request(device.mac, "unlock", null); }

    /** Emergency override: the reason goes to the server with the unlock. */
    public void clickUnlock(String mac, Context context, String reason) {
        // Sent as the extra {"reason": reason}. A null reason leaves the key out (see `extra`).
        request(mac, "unlock", extra("reason", reason));
    }

    public void clickUnshackle(PersistedNokeDevice device, Context context) { request(device.mac, "unshackle", null); }

    public void clickReboot(PersistedNokeDevice device, Context context) { request(device.mac, "reboot", null); }

    public void clickSendTestCommands(PersistedNokeDevice device, Context context) { request(device.mac, "test", null); }

    /** Sends a controller the setup the server holds for it (after a type change, say). */
    public void clickSync(PersistedNokeDevice device, Context context) { request(device.mac, "sync", null); }

    public void requestFobSetup(NokeDevice noke, Context context, String name) {
        run(noke, "fobSetup", extra("name", name));
    }

    public void requestFobSetup(NokeDevice noke, Context context, String name, String userUUID, String pin) {
        run(noke, "fobSetup", extra("name", name, "userUUID", userUUID, "pin", pin));
    }

    public void requestFobSync(NokeDevice noke, String userUUID, Context context) {
        run(noke, "fobSync", extra("userUUID", userUUID));
    }

    /** Downloads the chosen image, then sends the commands that restart the device for the update. */
    public void requestFirmwareDownload(NokeDevice noke, Context context, ArrayList<String> commands, JSONObject request) {
        // The file name is fixed, so each download overwrites the last image in the cache.
        File file = new File(context.getCacheDir(), "firmware.zip");
        new ApiClient(context).downloadFirmware(request, file, error -> {
            if (error != null) {
                // On failure the dialog is shown, the device is disconnected and `firmwareFile`
                // keeps its earlier value.
                failed(noke, error);
            } else {
                firmwareFile = file;
                // The device's later "firmware" answer hands `firmwareFile` on through
                // `onResponse`.
                radio.send(noke.getMac(), commands);
            }
            return Unit.INSTANCE;
        });
    }

    public void disconnectDevice(NokeDevice noke) { radio.disconnect(noke.getMac()); }

    /**
     * The click actions go through here. A device that is unknown or DISCONNECTED gets the
     * Bluetooth error instead of a connection, so it must at least have been discovered.
     */
    private void request(String mac, String type, JSONObject extra) {
        NokeDevice noke = devices.get(mac);
        if (noke == null || noke.getConnectionState() == NokeDevice.DISCONNECTED) bluetoothError(mac);
        else run(noke, type, extra);
    }

    /**
     * Example: two taps while CONNECTING. The second overwrites `pending` and returns at the
     * CONNECTING check, so a single connection runs the newer request. With a session and a null
     * type, nothing happens.
     */
    private void run(NokeDevice noke, String type, JSONObject extra) {
        if (noke.getSession() != null) {
            if (type != null) requestCommands(noke, type, extra);
            return;
        }
        if (type != null) pending.put(noke.getMac(), new Pair<>(type, extra));
        else pending.remove(noke.getMac());
        if (noke.getConnectionState() == NokeDevice.CONNECTING) return;
        // The state is set before connecting, so the row shows connecting and a repeated call
        // stops at the check above.
        setState(noke, NokeDevice.CONNECTING);
        radio.connect(noke.getMac());
    }

    private void requestCommands(NokeDevice noke, String type, JSONObject extra) {
        // The device session goes to the server with the request. Any error shows a dialog and
        // disconnects through `failed`.
        new ApiClient(context).requestLockCommands(type, noke.getMac(), noke.getSession(), extra, (data, error) -> {
            if (error != null) {
                failed(noke, error);
                return Unit.INSTANCE;
            }
            ArrayList<String> commands = new ArrayList<>();
            JSONArray list = data.optJSONArray("commands");
            // A missing "commands" array gives an empty list. Items that are not strings are
            // turned into their string form by `optString`.
            for (int i = 0; list != null && i < list.length(); i++) commands.add(list.optString(i));
            // Every type except "firmware" is sent straight to the device. For "firmware" with no
            // delegate set, the commands are dropped.
            if (!type.equals("firmware")) {
                radio.send(noke.getMac(), commands);
            } else if (firmwareUpdateDelegate != null) {
                List<JSONObject> images = new ArrayList<>();
                JSONArray array = data.optJSONArray("images");
                // `optJSONObject` yields null for items that are not objects, so `images` can hold
                // nulls.
                for (int i = 0; array != null && i < array.length(); i++) images.add(array.optJSONObject(i));
                firmwareUpdateDelegate.selectImage(noke, images, commands);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Error path for server calls: the error dialog, then the delegate, then the disconnect.
     */
    private void failed(NokeDevice noke, SEError error) {
        if (errorDelegate != null) errorDelegate.showErrorDialog(error);
        if (delegate != null) delegate.didError(noke, error);
        radio.disconnect(noke.getMac());
    }

    private void bluetoothError(String mac) {
        if (errorDelegate != null) errorDelegate.showBluetoothErrorDialog(mac);
    }

    private void setState(NokeDevice noke, int state) {
        // Unchanged states are skipped, so repeated advertisements do not rewrite the row each
        // time.
        if (noke.getConnectionState() == state) return;
        noke.setConnectionState(state);
        store(noke);
    }

    private void store(NokeDevice noke) {
        // The state int indexes ConnectionState, so the NokeDevice state values must follow its
        // order. A value out of range throws ArrayIndexOutOfBoundsException.
        new DatabaseHelper(context).updateDeviceConnectionState(ConnectionState.values()[noke.getConnectionState()], noke.getMac());
    }

    /**
     * Keys and values alternate: `extra("name", n, "pin", p)` gives {"name": n, "pin": p}. An odd
     * count throws ArrayIndexOutOfBoundsException, and a null value leaves its key out. A
     * JSONException from `put` is rethrown as IllegalArgumentException.
     */
    private static JSONObject extra(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) object.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    // -- The radio's events

    @Override
    public void onAdvertisement(String mac, String name, int rssi, String version, boolean fob, boolean bootloader) {
        // Bootloader advertisements serve only firmware scans and never change state. A
        // DISCONNECTED device becomes DISCOVERED; CONNECTED or UNLOCKED stays as it is.
        NokeDevice noke = devices.get(mac);
        if (bootloader) {
            if (scanningFirmware && noke != null && firmwareUpdateDelegate != null) firmwareUpdateDelegate.nokeReadyForFirmwareUpdate(noke);
            return;
        }
        boolean isNew = noke == null;
        if (isNew) {
            if (!scanningAll) return;
            noke = new NokeDevice(name, mac);
            devices.put(mac, noke);
        }
        noke.setRssi(rssi);
        noke.setVersion(version);
        noke.setFob(fob);
        if (noke.getConnectionState() == NokeDevice.DISCONNECTED) setState(noke, NokeDevice.DISCOVERED);
        if (rssiDelegate != null) rssiDelegate.didUpdateRssi(noke);
        if (delegate != null) {
            DeviceType type = fob ? DeviceType.Fob : DeviceType.Lock;
            // A new device gets `didDiscoverNew` before `didDiscover`; a known one gets only
            // `didDiscover`.
            if (isNew) delegate.didDiscoverNew(noke, type);
            delegate.didDiscover(noke, type);
        }
    }

    @Override
    public void onLost(String mac) {
        NokeDevice noke = devices.get(mac);
        // After this, `request` refuses the device until it is advertised again.
        if (noke != null) setState(noke, NokeDevice.DISCONNECTED);
    }

    @Override
    public void onConnected(String mac, String session) {
        NokeDevice noke = devices.get(mac);
        if (noke == null) return;
        // The session is set before `requestCommands` below, which sends it to the server. The
        // pending entry is removed as it is replayed, so it runs once.
        noke.setSession(session);
        setState(noke, NokeDevice.CONNECTED);
        if (delegate != null) delegate.didConnect(noke);
        Pair<String, JSONObject> request = pending.remove(mac);
        if (request != null) requestCommands(noke, request.first, request.second);
    }

    @Override
    public void onConnectFailed(String mac) {
        // The parked request is dropped, so a later connection will not run it.
        pending.remove(mac);
        NokeDevice noke = devices.get(mac);
        if (noke != null) setState(noke, NokeDevice.DISCONNECTED);
        bluetoothError(mac);
    }

    @Override
    public void onDisconnected(String mac) {
        NokeDevice noke = devices.get(mac);
        if (noke == null) return;
        // With no session, the next `run` connects again instead of calling the server.
        // DISCOVERED, not DISCONNECTED, keeps the click actions accepting the device.
        noke.setSession(null);
        setState(noke, NokeDevice.DISCOVERED);
        if (delegate != null) delegate.didDisconnect(noke);
    }

    @Override
    public void onResponse(String mac, String response) {
        NokeDevice noke = devices.get(mac);
        if (noke == null) return;
        // The "firmware" answer hands over the downloaded file and skips `didUnlock`.
        if (response.equals("firmware")) {
            if (firmwareUpdateDelegate != null) firmwareUpdateDelegate.firmwareUpdateReady(firmwareFile);
            return;
        }
        if (response.equals("unlocked")) {
            // An opened site entry (gate, door) lets a tenant unlock Noke Ones remotely. Asked
            // before the state is stored, so the rows that redraw on it see the flag.
            new DatabaseHelper(context).fetchUnitByMac(mac, unit -> {
                // Only units with Site access set the flag, and nothing here clears it.
                if (unit != null && unit.getUnit().getAccessType() == AccessType.Site) new SharedPreferencesHelper(context).setHasOpenedEntry(true);
                return Unit.INSTANCE;
            });
            setState(noke, NokeDevice.UNLOCKED);
        }
        // Fires for every answer except "firmware", not only for "unlocked".
        if (delegate != null) delegate.didUnlock(noke);
    }

    @Override
    public void onCommandRefused(String mac, String message) {
        // The refusal text goes to the error dialog, then the connection is dropped.
        if (errorDelegate != null) errorDelegate.showErrorDialog(message);
        radio.disconnect(mac);
    }
}
