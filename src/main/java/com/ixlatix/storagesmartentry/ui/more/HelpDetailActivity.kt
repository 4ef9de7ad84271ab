/*
 * Shows one help topic received as a parcelable extra, filling in a title, a black-tinted icon and
 * a description.
 */
package com.ixlatix.storagesmartentry.ui.more

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.models.HelpModel

class HelpDetailActivity: AppCompatActivity() {
    private var helpModel: HelpModel? = null
    private lateinit var title: TextView
    private lateinit var imageView: ImageView
    private lateinit var description: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_detail)
        setViews()
        intent?.let {
            // The key matches the "helpModel" extra put by HelpAndSupportActivity. If the extra is
            // missing, helpModel stays null and all three views get null content.
            helpModel = it.getParcelableExtra("helpModel")
            updateUI()
        }
    }

    private fun setViews() {
        title = findViewById(R.id.title)
        imageView = findViewById(R.id.image_view)
        description = findViewById(R.id.description)
    }

    private fun updateUI() {
        // The alternate title wins when present. The list screen sets one only for the Open Gate
        // topic.
        title.text = helpModel?.alternateTitle ?: helpModel?.title
        imageView.setImageDrawable(helpModel?.let { getDrawable(it) })
        description.text = helpModel?.description
    }

    /**
     * Looks up the drawable by the resource name in iconName. As a side effect, it tints imageView
     * black over the image.
     */
    fun getDrawable(helpModel: HelpModel): Drawable? {
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP)
        return ContextCompat.getDrawable(this, resources.getIdentifier(helpModel.iconName, "drawable", packageName))
    }
}
