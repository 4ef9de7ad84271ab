/*
 * Bottom sheet showing an existing hold's start and end and offering to end it. The hold and the
 * delegate come through setters. Ending the hold sends a cancel request, closes the sheet at once
 * without waiting for the server, and reports the result through the activity.
 */
package com.ixlatix.storagesmartentry.ui.units;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixlatix.storagesmartentry.R;
import com.ixlatix.storagesmartentry.api.ApiClient;
import com.ixlatix.storagesmartentry.database.entities.SEHold;
import com.ixlatix.storagesmartentry.extensions.ActivityKt;
import com.ixlatix.storagesmartentry.helpers.DateFormatHelper;

import java.util.Date;

import kotlin.Unit;

/**
 * Shows when an existing hold starts and ends, and ends it on request. The delegate hears about
 * the removal once the server has dropped the hold.
 */
public class HoldActionsDialog extends BottomSheetDialogFragment {
    public interface HoldRemovedDelegate {
        void holdRemoved();
    }

    private SEHold hold;
    private HoldRemovedDelegate delegate;

    public SEHold getHold() { return hold; }

    public void setHold(SEHold hold) { this.hold = hold; }

    public void setDelegate(HoldRemovedDelegate delegate) { this.delegate = delegate; }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hold_actions_dialog, container, false);
        // Without a hold, the date labels keep their layout text, but the buttons are still wired.
        if (hold != null) {
            // An indefinite hold shows the indefinite text instead of an end date.
            String end = hold.isIndefinite() ? getString(R.string.hold_indefinite) : dateString(hold.endDate());
            ((TextView) view.findViewById(R.id.hold_start)).setText(getString(R.string.hold_starts, dateString(hold.startDate())));
            ((TextView) view.findViewById(R.id.hold_end)).setText(getString(R.string.hold_ends, end));
        }
        view.findViewById(R.id.end_hold_button).setOnClickListener(v -> endHold());
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        return view;
    }

    private String dateString(Date date) {
        // A missing date shows the unknown string.
        if (date == null) return getString(R.string.unknown);
        return new DateFormatHelper().string(date, DateFormatHelper.DateType.DATE_AND_TIME, true, requireContext());
    }

    private void endHold() {
        // Captured before dismiss, because the reply arrives after the sheet has closed; the
        // callback uses this activity, not the fragment.
        Activity activity = requireActivity();
        // With no hold, no request is sent and the sheet stays open, because dismiss is skipped as
        // well.
        if (hold == null) return;
        new ApiClient(activity).cancelHold(hold.getUuid(), error -> {
            activity.runOnUiThread(() -> {
                if (error != null) {
                    // errorDialog is a Kotlin extension called from Java: the activity goes in as
                    // the first argument, and the last argument is passed as null.
                    ActivityKt.errorDialog(activity, error, null);
                } else if (delegate != null) {
                    delegate.holdRemoved();
                }
            });
            // The callback is a Kotlin function type returning Unit, so the Java lambda must
            // return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        dismiss();
    }
}
