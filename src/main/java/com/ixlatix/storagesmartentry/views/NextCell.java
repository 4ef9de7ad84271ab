/*
 * A list row holding a label and an underline view, both found once when the holder is built, so
 * binding code can set them directly.
 */
package com.ixlatix.storagesmartentry.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlatix.storagesmartentry.R;

public class NextCell extends RecyclerView.ViewHolder {
    private final TextView textView;
    private final View underline;

    public NextCell(View view) {
        super(view);
        textView = view.findViewById(R.id.text_view);
        underline = view.findViewById(R.id.underline);
    }

    public TextView getTextView() {
        return textView;
    }

    public View getUnderline() {
        return underline;
    }
}
