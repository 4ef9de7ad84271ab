/*
 * Reads a date and a time from two pickers, and on Done reports the combined moment to a delegate
 * together with the lock UUID it was given. The caller must set both the delegate and the lock
 * UUID before Done is tapped. If either is null, the choice is dropped without notice. Cancel only
 * dismisses the dialog.
 */
package com.ixlatix.storagesmartentry.ui.units;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.ixlatix.storagesmartentry.R;

import java.util.Calendar;

/**
 * Picks the date and time a hold ends and hands it to the delegate.
 */
public class HoldDurationDialog extends DialogFragment {
    private HoldDurationDelegate delegate;
    private String lockUUID;

    public HoldDurationDelegate getDelegate() { return delegate; }

    public void setDelegate(HoldDurationDelegate delegate) { this.delegate = delegate; }

    public String getLockUUID() { return lockUUID; }

    public void setLockUUID(String lockUUID) { this.lockUUID = lockUUID; }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hold_duration_dialog, container, false);
        DatePicker datePicker = view.findViewById(R.id.date_picker);
        TimePicker timePicker = view.findViewById(R.id.time_picker);
        // Days before today can't be picked, but the time picker has no limit, so an earlier time
        // on today's date is still accepted.
        datePicker.setMinDate(System.currentTimeMillis());
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.done_button).setOnClickListener(v -> {
            Calendar end = Calendar.getInstance();
            // The calendar starts at now in the default time zone and every field down to seconds
            // is overwritten. Milliseconds keep the current value, so the result can be, for
            // example, 14:30:00.517.
            end.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getHour(), timePicker.getMinute(), 0);
            dismiss();
            // The dialog is dismissed first, so the delegate runs after the dialog has begun
            // closing.
            if (delegate != null && lockUUID != null) delegate.endDateSelected(lockUUID, end.getTime());
        });
        return view;
    }
}
