/*
 * Holds a list row's connection-state button, looked up once when the holder is built so binding
 * code can drive it.
 */
package com.ixlatix.storagesmartentry.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlatix.storagesmartentry.R;

public class UnlockCell extends RecyclerView.ViewHolder {
    private final ConnectionStateButton button;

    public UnlockCell(View view) {
        super(view);
        button = view.findViewById(R.id.button);
    }

    public ConnectionStateButton getButton() {
        return button;
    }
}
