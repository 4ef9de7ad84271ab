// Stand-in for the Bluetooth side of the lock maker's library (com.ixlatix.nokemobilelibrary): a
// simulated radio. Locks and fobs placed in range are seen while scanning, can be connected (each
// connection opens a new session), run the server's commands ("<type>:<session>"), answer and end
// the session once the commands are done.
// Own code. Every event reaches the listener on the main thread.
package com.ixlatix.nokemobilelibrary;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NokeRadio {
    public interface Listener {
        void onAdvertisement(String mac, String name, int rssi, String version, boolean fob, boolean bootloader);
        void onLost(String mac);
        void onConnected(String mac, String session);
        void onConnectFailed(String mac);
        void onDisconnected(String mac);
        /** "unlocked", "done", or "firmware" (the device restarts in its bootloader). */
        void onResponse(String mac, String response);
        void onCommandRefused(String mac, String message);
    }

    /** A locked device drops the link this long after it unlocked. */
    public static final long RELOCK_MS = 5000;

    private static final class Peripheral {
        String name, version;
        int rssi;
        boolean fob, bootloader;
        String session;
    }

    private static final NokeRadio SHARED = new NokeRadio();
    private final Map<String, Peripheral> inRange = new LinkedHashMap<>();
    private Listener listener;
    private boolean scanning;

    public static NokeRadio shared() { return SHARED; }

    public void setListener(Listener listener) { this.listener = listener; }

    /** Places a lock or fob in range (again), e.g. with a new signal strength. */
    public synchronized void placeInRange(String mac, String name, int rssi, String version, boolean fob) {
        Peripheral p = new Peripheral();
        p.name = name;
        p.rssi = rssi;
        p.version = version;
        p.fob = fob;
        inRange.put(mac, p);
        if (scanning) post(() -> advertise(mac), 0);
    }

    public synchronized void takeOutOfRange(String mac) {
        Peripheral p = inRange.remove(mac);
        if (p == null) return;
        if (p.session != null) post(() -> listener.onDisconnected(mac), 0);
        post(() -> listener.onLost(mac), 0);
    }

    /** Every device in range is seen once intervalMs after the scan starts, later ones as they come. */
    public synchronized void startScan(long intervalMs) {
        scanning = true;
        post(() -> {
            for (String mac : macs()) advertise(mac);
        }, intervalMs);
    }

    public synchronized void stopScan() { scanning = false; }

    public synchronized void connect(String mac) {
        Peripheral p = inRange.get(mac);
        if (p == null || p.bootloader) {
            post(() -> listener.onConnectFailed(mac), 0);
            return;
        }
        p.session = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String session = p.session;
        post(() -> listener.onConnected(mac, session), 0);
    }

    public synchronized void send(String mac, List<String> commands) {
        Peripheral p = inRange.get(mac);
        if (p == null || p.session == null) {
            post(() -> listener.onConnectFailed(mac), 0);
            return;
        }
        String type = null;
        for (String command : commands) {
            if (!command.endsWith(":" + p.session)) {
                post(() -> listener.onCommandRefused(mac, "The device refused the command"), 0);
                return;
            }
            type = command.substring(0, command.lastIndexOf(':'));
        }
        if ("unlock".equals(type) || "unshackle".equals(type)) {
            post(() -> listener.onResponse(mac, "unlocked"), 0);
            post(() -> disconnect(mac), RELOCK_MS);
        } else if ("firmware".equals(type)) {
            p.bootloader = true;
            post(() -> listener.onResponse(mac, "firmware"), 0);
            disconnect(mac);
        } else {
            post(() -> listener.onResponse(mac, "done"), 0);
            disconnect(mac);
        }
    }

    public synchronized void disconnect(String mac) {
        Peripheral p = inRange.get(mac);
        if (p == null || p.session == null) return;
        p.session = null;
        post(() -> listener.onDisconnected(mac), 0);
    }

    private synchronized String[] macs() { return inRange.keySet().toArray(new String[0]); }

    private void advertise(String mac) {
        Peripheral p;
        synchronized (this) {
            p = inRange.get(mac);
            if (!scanning || p == null) return;
        }
        listener.onAdvertisement(mac, p.name, p.rssi, p.version, p.fob, p.bootloader);
    }

    private void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) r.run();
        }, delayMs);
    }
}
