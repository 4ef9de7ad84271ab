/*
 * Room row of the devices table that can also pass through Parcels via its Gson-based parent. It
 * holds one device's identity, hardware and connection state, battery and mesh readings, and
 * offline-unlock data. The derived checks read only these fields, while the methods taking a
 * Context pull in preferences, permissions or stored holds. hold and holdCount hand their result
 * to a callback from DatabaseHelper.holdsForLockUUID rather than returning it.
 */
package com.ixlatix.storagesmartentry.database.entities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.ixlatix.storagesmartentry.database.DatabaseHelper;
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper;
import com.ixlatix.storagesmartentry.helpers.PermissionHelper;
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper;

import java.util.Arrays;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A lock, fob or keypad of the site. Java, since callers use both getX() and .x forms. */
@Entity(tableName = PersistedNokeDevice.TABLE_NAME)
public class PersistedNokeDevice extends GsonParcelable {
    public static final String TABLE_NAME = "devices";

    @PrimaryKey @NonNull public String uuid = "";
    @NonNull public String unitUUID = "";
    @NonNull public String mac = "";
    @NonNull public String name = "";
    @NonNull public ConnectionState connectionState = ConnectionState.Disconnected;
    @NonNull public HardwareState hwState = HardwareState.Locked;
    @NonNull public HardwareType hwType = HardwareType.Unit;
    @NonNull public String hwVersionString = "";
    public String fwVersionString = "";
    public String wpVersion = "";
    @NonNull public String batteryStatus = "";
    /**
     * Defaults to 1 so a new row is not picked up by the DAO's battery = 0 queries.
     */
    public int battery = 1;
    public int batteryVoltage;
    public Integer wiredVoltage;
    public int linkQuality;
    public int linkCost;
    public int radioPower;
    public int nextHopRssi;
    public int temperature;
    /**
     * A value of 1 marks the gateway offline; gatewayStatusString and badGatewayDevices test for
     * exactly 1.
     */
    public int gwDelinquent;
    public String offlineKey;
    public String offlineUnlockCmd;
    public String offlineRebootCmd;
    @NonNull public String offlineExpiration = "";
    public String lastUpdatedDate;
    public long lastUpdateTime;
    public String imageUrl;
    public String syncFlag;
    public int installStep;
    public boolean alarmsOn;
    public boolean frontMotion;
    @NonNull public String installLocation = "";

    @NonNull public HardwareType getHwType() { return hwType; }
    public boolean getAlarmsOn() { return alarmsOn; }
    public void setAlarmsOn(boolean on) { alarmsOn = on; }
    public boolean getFrontMotion() { return frontMotion; }
    public void setFrontMotion(boolean on) { frontMotion = on; }
    @NonNull public String getInstallLocation() { return installLocation; }

    /** Noke One locks have an "A" hardware version (1A, 2A). */
    public boolean isNokeOne() { return hwVersionString.contains("A"); }

    /**
     * Any non-empty flag counts; null and empty both mean nothing to sync.
     */
    public boolean needsSync() { return syncFlag != null && !syncFlag.isEmpty(); }

    public boolean hasOfflineUnlock() { return notEmpty(offlineKey) && notEmpty(offlineUnlockCmd); }

    public boolean hasOfflineReboot() { return notEmpty(offlineRebootCmd); }

    /**
     * If DateFormatHelper yields no date for offlineExpiration, the key reads as not expired.
     */
    public boolean offlineKeyExpired() {
        Date expiration = new DateFormatHelper().date(offlineExpiration, true);
        return expiration != null && expiration.before(new Date());
    }

    @NonNull public String offlineKeyExpirationString(Context context) {
        Date expiration = new DateFormatHelper().date(offlineExpiration, true);
        // The non-empty result starts with a space so it can be appended directly to other text.
        if (expiration == null) return "";
        return " " + new DateFormatHelper().string(expiration, DateFormatHelper.DateType.DATE_AND_TIME, true, context);
    }

    /** Holds are possible on powered entries, for users allowed to force a hold open. */
    public boolean canAddHold(Context context) {
        // Needs both the ForceHoldOpen permission and one of the five listed hardware types; Unit,
        // Fob, Padlock and the other types give false.
        return new PermissionHelper(context).has(PermissionHelper.Permission.ForceHoldOpen)
                && Arrays.asList(HardwareType.Door, HardwareType.Gate, HardwareType.ExitGate, HardwareType.Slidingdoor,
                HardwareType.Elevator).contains(hwType);
    }

    /** Called with this device's first stored hold, or null when it has none. */
    public void hold(Context context, Function1<SEHold, Unit> completion) {
        new DatabaseHelper(context).holdsForLockUUID(uuid, holds ->
                completion.invoke(holds == null || holds.isEmpty() ? null : holds.get(0)));
    }

    /**
     * Passes 0 when the lookup yields null, otherwise the list size.
     */
    public void holdCount(Context context, Function1<Integer, Unit> completion) {
        new DatabaseHelper(context).holdsForLockUUID(uuid, holds -> completion.invoke(holds == null ? 0 : holds.size()));
    }

    @NonNull public UnlockMethod unlockMethod(Context context) {
        String method = new SharedPreferencesHelper(context).getUnlockMethodForMac(mac);
        // The stored text must be an UnlockMethod constant name; any other non-null value makes
        // valueOf throw IllegalArgumentException.
        return method == null ? UnlockMethod.None : UnlockMethod.valueOf(method);
    }

    @NonNull public String temperatureString(Context context) {
        if ("fahrenheit".equals(new SharedPreferencesHelper(context).getTemperatureDisplay())) {
            // Integer arithmetic truncates toward zero: 21°C gives 189 / 5 = 37, plus 32, so 69°F,
            // while 25°C gives exactly 77°F.
            return (temperature * 9 / 5 + 32) + "°F";
        }
        return temperature + "°C";
    }

    /**
     * Any value other than 1, including 0, reads Online.
     */
    @NonNull public String gatewayStatusString(Context context) { return gwDelinquent == 1 ? "Offline" : "Online"; }

    private static boolean notEmpty(String value) { return value != null && !value.isEmpty(); }
}
