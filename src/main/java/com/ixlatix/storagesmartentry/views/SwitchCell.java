package com.ixlatix.storagesmartentry.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlatix.storagesmartentry.R;
import com.ixlatix.storagesmartentry.models.IndexPath;

/**
 * Java, so that delegates may declare the index either IndexPath or IndexPath?.
 */
public class SwitchCell extends RecyclerView.ViewHolder {
    public interface SwitchCellDelegate {
        void switchValueChanged(String key, boolean value, IndexPath index);
    }

    private final TextView textView;
    private final SwitchCompat cellSwitch;
    private final ImageView accessory;

    public SwitchCell(View view) {
        super(view);
        textView = view.findViewById(R.id.text_view);
        cellSwitch = view.findViewById(R.id.cell_switch);
        accessory = view.findViewById(R.id.accessory);
    }

    public TextView getTextView() {
        return textView;
    }

    public SwitchCompat getCellSwitch() {
        return cellSwitch;
    }

    /**
     * Drops the previous listener first, so showing the stored value is not reported as a change.
     */
    public void setup(boolean on) {
        cellSwitch.setOnCheckedChangeListener(null);
        cellSwitch.setChecked(on);
    }

    /**
     * Without an index the change reports row = this cell's adapter position, in section 0.
     */
    public void setDelegate(SwitchCellDelegate delegate, String key) {
        cellSwitch.setOnCheckedChangeListener((button, on) ->
                delegate.switchValueChanged(key, on, new IndexPath(0, getBindingAdapterPosition())));
    }

    public void setDelegate(SwitchCellDelegate delegate, String key, IndexPath index) {
        cellSwitch.setOnCheckedChangeListener((button, on) -> delegate.switchValueChanged(key, on, index));
    }

    public void setAccessoryType(AccessoryType type, IndexPath indexPath, AccessoryTappedDelegate delegate) {
        AccessoryTypeKt.setAccessory(accessory, type, indexPath, delegate);
    }
}
