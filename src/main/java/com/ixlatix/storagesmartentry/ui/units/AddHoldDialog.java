/*
 * Bottom sheet offering three hold choices and a cancel button, and every button closes it. The
 * delegate and the lock uuid must be set through the setters before a button is tapped, because a
 * choice is forwarded to that delegate together with that uuid.
 */
package com.ixlatix.storagesmartentry.ui.units;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixlatix.storagesmartentry.R;

/**
 * Offers the three ways to hold a lock open: now, until a time, or on a schedule. The choice goes
 * to the delegate with the lock's uuid.
 */
public class AddHoldDialog extends BottomSheetDialogFragment {
    private AddHoldDelegate delegate;
    private String lockUUID;

    public AddHoldDelegate getDelegate() { return delegate; }

    public void setDelegate(AddHoldDelegate delegate) { this.delegate = delegate; }

    public String getLockUUID() { return lockUUID; }

    public void setLockUUID(String lockUUID) { this.lockUUID = lockUUID; }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_hold_dialog, container, false);
        view.findViewById(R.id.hold_open_button).setOnClickListener(v -> choose(0));
        view.findViewById(R.id.set_time_button).setOnClickListener(v -> choose(1));
        view.findViewById(R.id.schedule_button).setOnClickListener(v -> choose(2));
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * Dismisses first, so the sheet closes even when nothing is forwarded. If the delegate or the
     * uuid was never set, the choice is dropped. Option 0 is hold open, 1 is set time, and any
     * other value is the schedule.
     */
    private void choose(int option) {
        dismiss();
        if (delegate == null || lockUUID == null) return;
        if (option == 0) delegate.holdOpenTapped(lockUUID);
        else if (option == 1) delegate.setTimeTapped(lockUUID);
        else delegate.setScheduleTapped(lockUUID);
    }
}
