/*
 * A Button that redraws its label, colour and enabled state from four inputs: connection state,
 * hardware type, command type and an override flag. Each setter stores its value and calls update.
 * Once setButtonTitle has been called, update returns at once, so later changes neither relabel
 * nor recolour the button, nor enable or disable it. Colours are drawn as a newly built rounded
 * GradientDrawable with white text.
 */
package com.ixlatix.storagesmartentry.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixlatix.storagesmartentry.R;
import com.ixlatix.storagesmartentry.database.entities.ConnectionState;
import com.ixlatix.storagesmartentry.database.entities.HardwareType;

/**
 * A lock command button that shows its lock's connection state (a ConnectionState ordinal): out of
 * range, ready, connecting, unlocked. A button given a title keeps that title.
 */
public class ConnectionStateButton extends Button {
    public enum CommandType { Unlock, Reboot, SendTestCommands, Unshackle }

    /**
     * An ordinal into ConnectionState.values(). It is 0 at construction, so a new button shows the
     * first constant's look. A value outside the range throws ArrayIndexOutOfBoundsException in
     * update.
     */
    private int connectionState;
    private HardwareType hardwareType = HardwareType.Unit;
    private CommandType commandType = CommandType.Unlock;
    private boolean overrideEnabled;
    private String buttonTitle;

    public ConnectionStateButton(Context context) {
        super(context);
        // update runs with the defaults: state 0, Unit hardware and the Unlock command.
        update();
    }

    public ConnectionStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    public int getConnectionState() { return connectionState; }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
        update();
    }

    public HardwareType getHardwareType() { return hardwareType; }

    public void setHardwareType(HardwareType hardwareType) {
        this.hardwareType = hardwareType;
        update();
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
        update();
    }

    /** Lets a lock that is out of range be tapped (e.g. to unlock it over the network). */
    public void setOverrideEnabled(boolean overrideEnabled) {
        this.overrideEnabled = overrideEnabled;
        update();
    }

    public void setButtonTitle(String title) {
        buttonTitle = title;
        setText(title);
        // Paints the button blue but leaves its enabled state as it was.
        paint(R.color.csb_blue);
    }

    private void update() {
        if (buttonTitle != null) return;
        ConnectionState state = ConnectionState.values()[connectionState];
        switch (state) {
            case Disconnected:
                setText(R.string.csb_out_of_range);
                paint(R.color.csb_gray);
                break;
            case Discovered:
                setText(actionTitle());
                paint(R.color.csb_blue);
                break;
            // Unlock and Unshackle show "unlocked"; Reboot and SendTestCommands show "done".
            case Unlocked:
                boolean opens = commandType == CommandType.Unlock || commandType == CommandType.Unshackle;
                setText(opens ? R.string.csb_unlocked : R.string.csb_done);
                paint(R.color.csb_green);
                break;
            // Any state not named above shows as connecting, in yellow.
            default:
                setText(R.string.csb_connecting);
                paint(R.color.csb_yellow);
        }
        // Only a discovered lock can be tapped, plus an out-of-range one when override is on. For
        // example, Unlocked with override on is still disabled.
        setEnabled(state == ConnectionState.Discovered || (state == ConnectionState.Disconnected && overrideEnabled));
    }

    private int actionTitle() {
        // Unlock matches no case here and falls through to the hardware switch. Door-like hardware
        // says "open", and everything else says "unlock".
        switch (commandType) {
            case Reboot: return R.string.csb_reboot;
            case SendTestCommands: return R.string.csb_send_test_commands;
            case Unshackle: return R.string.csb_unshackle;
        }
        switch (hardwareType) {
            case Door: case Gate: case ExitGate: case Slidingdoor: case Elevator: return R.string.csb_open;
            default: return R.string.csb_unlock;
        }
    }

    private void paint(int color) {
        GradientDrawable background = new GradientDrawable();
        // An 8 dp radius converted to pixels, for example 24 px at density 3.
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        background.setColor(getContext().getColor(color));
        setBackground(background);
        setTextColor(Color.WHITE);
    }
}
