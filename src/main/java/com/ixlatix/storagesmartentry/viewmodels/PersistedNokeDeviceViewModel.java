/*
 * Wraps a stored device and a Context and turns the device's fields into display strings, a button
 * visibility and an icon. Most getters pass a field straight through. Voltages, temperature,
 * gateway status and the last-updated date go through formatting helpers. The icon is found by
 * resource name at run time.
 */
package com.ixlatix.storagesmartentry.viewmodels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixlatix.storagesmartentry.database.entities.HardwareType;
import com.ixlatix.storagesmartentry.database.entities.PersistedNokeDevice;
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper;
import com.ixlatix.storagesmartentry.helpers.VoltageFormatHelper;

import java.util.Date;

/** Display values of a stored device. Java, since callers use both getX() and .x. */
public class PersistedNokeDeviceViewModel {
    private final PersistedNokeDevice device;
    private final Context context;

    public PersistedNokeDeviceViewModel(PersistedNokeDevice device, Context context) {
        this.device = device;
        this.context = context;
    }

    public String getName() { return device.name; }

    public String getMac() { return device.mac; }

    public String getType() { return HardwareType.Companion.userFacingValue(device.hwType); }

    public String getInstallLocation() { return device.installLocation; }

    /**
     * A null wired voltage is formatted as 0 instead of being passed on.
     */
    public String getWiredVoltage() { return VoltageFormatHelper.INSTANCE.formatVoltage(device.wiredVoltage == null ? 0 : device.wiredVoltage); }

    public String getBatteryVoltage() { return VoltageFormatHelper.INSTANCE.formatVoltage(device.batteryVoltage); }

    public String getVersion() { return device.fwVersionString; }

    public String getTemperatureString() { return device.temperatureString(context); }

    public String getGatewayStatus() { return device.gatewayStatusString(context); }

    public String getLastUpdated() {
        // The stored date text is parsed first. If it yields no date, an empty string is shown
        // instead of a formatted date.
        Date date = new DateFormatHelper().date(device.lastUpdatedDate, true);
        return date == null ? "" : new DateFormatHelper().string(date, DateFormatHelper.DateType.DATE_AND_TIME, true, context);
    }

    /** Fobs cannot be located. */
    public int getLocateButtonVisibility() { return device.hwType == HardwareType.Fob ? View.GONE : View.VISIBLE; }

    /** The same icons as the unit rows (ClientUnitViewModel), looked up by name. */
    public Drawable getIcon() {
        String name;
        switch (device.hwType) {
            case Door: name = "manual_door_icon"; break;
            // Entry and exit gates share one icon. Any type not listed, such as Unit or Fob, gets
            // the unit icon.
            case Gate: case ExitGate: name = "gate_icon"; break;
            case Alarm: name = "alarm_icon"; break;
            case Elevator: name = "elevator_icon"; break;
            case Repeater: name = "repeater_icon"; break;
            case Padlock: name = "padlock_icon"; break;
            case Slidingdoor: name = "sliding_door_icon"; break;
            default: name = "unit_icon";
        }
        // getIdentifier returns 0 when no drawable has that name, so a missing icon yields null
        // rather than an exception.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
}
