// Stand-in for the KProgressHUD library (com.kaopiz:kprogresshud): a modal spinner dialog.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    private val dialog = Dialog(context)
    private val frame = FrameLayout(context)
    private var dimAmount = 0f

    init {
        val pad = (24 * context.resources.displayMetrics.density).toInt()
        frame.setPadding(pad, pad, pad, pad)
        frame.addView(ProgressBar(context))
        dialog.setContentView(frame)
    }

    /**
     * Ignored here; a plain ProgressBar always shows, where the library uses the chosen style's
     * view.
     */
    fun setStyle(style: Style): KProgressHUD = this

    fun setCancellable(cancellable: Boolean): KProgressHUD {
        dialog.setCancelable(cancellable)
        return this
    }

    /**
     * Ignored here; the library sets the spinner's speed.
     */
    fun setAnimationSpeed(scale: Int): KProgressHUD = this

    fun setDimAmount(dimAmount: Float): KProgressHUD {
        this.dimAmount = dimAmount
        return this
    }

    fun setBackgroundColor(color: Int): KProgressHUD {
        frame.background = GradientDrawable().apply { setColor(color); cornerRadius = 16f }
        return this
    }

    fun show(): KProgressHUD {
        dialog.show()
        dialog.window?.setDimAmount(dimAmount)
        return this
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
