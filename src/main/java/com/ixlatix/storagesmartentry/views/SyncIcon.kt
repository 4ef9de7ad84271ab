package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Marks a unit row whose controller needs a sync; the row only shows or hides it.
 */
class SyncIcon(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
