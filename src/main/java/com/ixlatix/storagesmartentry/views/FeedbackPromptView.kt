package com.ixlatix.storagesmartentry.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper

/** The Home prompt asking to rate the app or send feedback; either answer hides it for good. */
class FeedbackPromptView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface FeedbackPromptViewDelegate {
        fun rateOnStoreTapped()
        fun provideFeedbackTapped()
    }

    private var delegate: FeedbackPromptViewDelegate? = null

    init {
        View.inflate(context, R.layout.feedback_prompt_view, this)
        findViewById<View>(R.id.prompt_rate).setOnClickListener { answered(); delegate?.rateOnStoreTapped() }
        findViewById<View>(R.id.prompt_feedback).setOnClickListener { answered(); delegate?.provideFeedbackTapped() }
    }

    fun setDelegate(delegate: FeedbackPromptViewDelegate) {
        this.delegate = delegate
    }

    /** 0 asks to rate; any later state asks what could be better. */
    fun setState(state: Int) {
        findViewById<TextView>(R.id.prompt_text).setText(if (state == 0) R.string.rating_prompt else R.string.feedback_prompt)
    }

    private fun answered() {
        SharedPreferencesHelper(context).setInteractedWithPrompt(true)
        visibility = View.GONE
    }
}
