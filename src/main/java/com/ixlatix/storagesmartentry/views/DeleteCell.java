/*
 * Holds a list row's delete label, looked up once when the holder is built, so binding code can
 * set its text and handle its taps.
 */
package com.ixlatix.storagesmartentry.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlatix.storagesmartentry.R;

public class DeleteCell extends RecyclerView.ViewHolder {
    private final TextView delete;

    public DeleteCell(View view) {
        super(view);
        delete = view.findViewById(R.id.delete);
    }

    public TextView getDelete() {
        return delete;
    }
}
