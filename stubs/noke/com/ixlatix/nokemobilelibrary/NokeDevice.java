// Stand-in for the lock maker's Bluetooth library (com.ixlatix.nokemobilelibrary): a lock or fob as
// the phone sees it. Own code; the radio is simulated by NokeRadio.
package com.ixlatix.nokemobilelibrary;

public class NokeDevice {
    // Connection states, in the order of the app's ConnectionState enum
    public static final int DISCONNECTED = 0;
    public static final int DISCOVERED = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int UNLOCKED = 4;

    private final String name;
    private final String mac;
    private int rssi;
    private boolean added;
    private int connectionState = DISCONNECTED;
    private String version = "";
    private boolean fob;
    private String session;

    public NokeDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() { return name; }
    public String getMac() { return mac; }
    public int getRssi() { return rssi; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    public boolean isAdded() { return added; }
    public void setAdded(boolean added) { this.added = added; }
    public int getConnectionState() { return connectionState; }
    public void setConnectionState(int connectionState) { this.connectionState = connectionState; }
    /** Firmware version the device advertises. */
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public boolean isFob() { return fob; }
    public void setFob(boolean fob) { this.fob = fob; }
    /** Session the device gave on connect; the server builds its commands for this session. */
    public String getSession() { return session; }
    public void setSession(String session) { this.session = session; }
}
