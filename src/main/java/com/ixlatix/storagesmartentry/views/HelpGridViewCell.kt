/*
 * A help grid tile that shows a model's title and an icon picked by name from the app's drawables.
 */
package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.HelpModel

class HelpGridViewCell(view: View) : RecyclerView.ViewHolder(view) {
    private val title: TextView = view.findViewById(R.id.title)
    private val imageView: ImageView = view.findViewById(R.id.image_view)

    fun setup(context: Context, model: HelpModel) {
        title.text = model.title
        // getIdentifier looks the drawable up at run time by name, so iconName must match a
        // drawable's file name exactly. It yields 0 when nothing matches.
        imageView.setImageResource(context.resources.getIdentifier(model.iconName, "drawable", context.packageName))
    }
}
