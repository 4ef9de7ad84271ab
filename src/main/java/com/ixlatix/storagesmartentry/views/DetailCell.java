/*
 * A list row with a title label and a value field, where two flags decide how the field behaves:
 * editable and editInPlace. Every setup overload ends in the four-argument one. That one stores
 * the key and delegate and resets editInPlace to true. The three-argument overload then puts back
 * the caller's editInPlace, applies the input type and calls setEditable last. setEditable reads
 * editInPlace, so this order has to stay.
 */
package com.ixlatix.storagesmartentry.views;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlatix.storagesmartentry.R;
import com.ixlatix.storagesmartentry.models.DetailObject;
import com.ixlatix.storagesmartentry.models.IndexPath;

/**
 * A title and its value. Editable in place, Done reports saveTapped(key, text); a picker row
 * (editInPlace false) reports editTapped(key) when tapped. Not editable, taps go to the row.
 */
public class DetailCell extends RecyclerView.ViewHolder {
    private final TextView textView;
    private final EditText editText;
    private final ImageView signalStrengthImage;
    private final ImageView accessory;
    private DetailCellDelegate delegate;
    private String key;
    private boolean editInPlace = true;
    private boolean editable;

    public DetailCell(View view) {
        super(view);
        textView = view.findViewById(R.id.text_view);
        editText = view.findViewById(R.id.edit_text);
        signalStrengthImage = view.findViewById(R.id.signal_strength_image);
        accessory = view.findViewById(R.id.accessory);
        // Returning false leaves the action unconsumed, so the field's own Done handling still
        // runs after the delegate is told.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && delegate != null) {
                delegate.saveTapped(key, v.getText().toString());
            }
            return false;
        });
        // Only picker rows react here. For an in-place field a tap just focuses it for typing.
        editText.setOnClickListener(v -> {
            if (!editInPlace && delegate != null) {
                delegate.editTapped(key);
            }
        });
        // A new holder starts with a field that is neither focusable nor clickable until a setup
        // call says otherwise.
        setEditable(false);
    }

    public TextView getTextView() {
        return textView;
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getSignalStrengthImage() {
        return signalStrengthImage;
    }

    public void setup(DetailObject detailObject) {
        setup(detailObject, null);
    }

    public void setup(DetailObject detailObject, DetailCellDelegate delegate) {
        setup(detailObject, delegate, true);
    }

    public void setup(DetailObject detailObject, DetailCellDelegate delegate, boolean editInPlace) {
        // The title is passed as both key and title, so for these rows the delegate hears the
        // shown title.
        setup(detailObject.getTitle(), detailObject.getTitle(), detailObject.getValue(), delegate);
        // This must follow the four-argument setup, which resets editInPlace to true. It must also
        // come before setEditable, which reads it.
        this.editInPlace = editInPlace;
        if (detailObject.getMultiline()) {
            // For multiline rows, wrapping is turned on and the line count is left unbounded, so
            // long text grows the field downward instead of scrolling sideways.
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setHorizontallyScrolling(false);
            editText.setMaxLines(Integer.MAX_VALUE);
        } else {
            editText.setInputType(detailObject.getInputType());
        }
        setEditable(detailObject.getEditable());
    }

    /**
     * key is what the delegate is told on save, in place of the shown title.
     */
    public void setup(String key, String title, String value, DetailCellDelegate delegate) {
        this.key = key;
        this.delegate = delegate;
        // The reset stops a recycled holder from keeping the previous row's picker mode when bound
        // through this overload alone.
        this.editInPlace = true;
        textView.setText(title);
        editText.setText(value);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Example: editable true with editInPlace false gives typing false. The field is then not
        // focusable but still clickable, so a tap reaches the click listener and calls editTapped
        // without opening a keyboard.
        boolean typing = editable && editInPlace;
        editText.setFocusable(typing);
        editText.setFocusableInTouchMode(typing);
        editText.setLongClickable(typing);
        // Clickability follows editable alone, so a non-editable field ignores taps and they fall
        // through to the row.
        editText.setClickable(editable);
    }

    public void setAccessoryType(AccessoryType type, IndexPath indexPath, AccessoryTappedDelegate delegate) {
        AccessoryTypeKt.setAccessory(accessory, type, indexPath, delegate);
    }
}
