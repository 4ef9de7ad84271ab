package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.ixlatix.storagesmartentry.adapters.RecyclerViewCell
import com.ixlatix.storagesmartentry.extensions.getOptionalString
import org.json.JSONObject

/** A firmware image to choose (firmware_cell): its version, else its file name. */
class FirmwareCell(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs), RecyclerViewCell<JSONObject> {
    override fun showData(item: JSONObject) {
        text = item.getOptionalString("swVersion") ?: item.optString("file")
    }
}
