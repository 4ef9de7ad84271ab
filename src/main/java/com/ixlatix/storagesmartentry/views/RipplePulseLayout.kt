/*
 * One ValueAnimator drives the ripple. Each frame it invalidates the layout, and onDraw reads the
 * animator's current fraction to size and fade the circle. The start methods set the repeat count
 * before starting, and stopping cancels the animator and redraws once so the circle goes away.
 */
package com.ixlatix.storagesmartentry.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ixlatix.storagesmartentry.R

/**
 * Draws a circle that grows from the centre and fades, behind the children.
 */
class RipplePulseLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.nokeBlue) }
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2000
        addUpdateListener { invalidate() }
    }

    init {
        // Layout groups skip onDraw by default. Without this call no circle would ever be drawn.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // After cancel or a finished single run the animator is not running, so only the children
        // are drawn.
        if (!animator.isRunning) return
        val fraction = animator.animatedValue as Float
        // Example: fraction 0.25 gives alpha 191 (0.75 × 255, truncated). On a 400×300 view the
        // radius is 0.25 × 300 / 2 = 37.5 px, so the circle grows to the shorter side and fades
        // out by the end.
        paint.alpha = ((1 - fraction) * 255).toInt()
        canvas.drawCircle(width / 2f, height / 2f, fraction * minOf(width, height) / 2f, paint)
    }

    fun startRippleAnimation() {
        // The repeat count is set on every start because both start methods share this one
        // animator.
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
    }

    fun startSingleRippleAnimation() {
        animator.repeatCount = 0
        animator.start()
    }

    fun stopRippleAnimation() {
        animator.cancel()
        // Redraws once after cancelling so the last drawn circle is cleared.
        invalidate()
    }
}
